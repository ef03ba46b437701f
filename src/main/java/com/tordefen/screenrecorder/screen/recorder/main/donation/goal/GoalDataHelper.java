/*
 * Keeps two goal progress records, a local donation total and a network subscriber count, and
 * pushes both to GoalListeners whenever either changes. start registers with DonationPoller and
 * DonationInfoSource, and stop unregisters and clears both records. Their work, donation events
 * and poll results are all posted to one HandlerThread, so the records are only read and written
 * there. A one-off fetch, made when the network record is created, can seed its baseline.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import android.os.Handler;
import android.os.HandlerThread;

import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoListener;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoSource;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.SubscribeCountResponse;
import com.tordefen.screenrecorder.screen.recorder.utils.FormatUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class GoalDataHelper implements DonationInfoListener, DonationPoller.PollListener {
    private static GoalDataHelper instance = new GoalDataHelper();
    /**
     * Null before start and after stop; a startAmount of -1 means no count has arrived yet.
     */
    private GoalData networkData;
    /**
     * Null before start and after stop; its amount strings carry a leading '$'.
     */
    private GoalData localData;
    private Set<GoalListener> listeners = Collections.newSetFromMap(
            new ConcurrentHashMap<GoalListener, Boolean>());
    /**
     * start and stop flip this at once, before their posted work runs, so events already queued on
     * the handler see the new state and are dropped after stop.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    private final HandlerThread thread = new HandlerThread("goal_data_helper_update_thread");
    private final Handler handler;
    private GoalDataHelper() {
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static GoalDataHelper getInstance() {
        return instance;
    }

    public void start() {
        // compareAndSet makes repeated start calls post the setup only once; stop's matching check
        // lets a later start run it again.
        if (started.compareAndSet(false, true)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    networkData = new NetworkGoalData();
                    DonationPoller.getInstance().addListener(GoalDataHelper.this);
                    localData = new LocalGoalData();
                    DonationInfoSource.getInstance().addListener(GoalDataHelper.this);
                    notifyListeners();
                }
            });
        }
    }

    public void stop() {
        if (started.compareAndSet(true, false)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    localData = null;
                    networkData = null;
                    DonationInfoSource.getInstance().removeListener(GoalDataHelper.this);
                    DonationPoller.getInstance().removeListener(GoalDataHelper.this);
                    notifyListeners();
                }
            });
        }
    }

    @Override
    public void onDonationInfo(DonationInfo info) {
        final DonationInfo finalInfo = info;
        // Posting moves the update onto the handler thread, where every other read and write of
        // the records happens.
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyEvent(finalInfo);

            }
        });
    }

    @Override
    public void onAmount(int amount) {
        final int finalAmount = amount;
        handler.post(new Runnable() {
            @Override
            public void run() {
                applyAmount(finalAmount);
            }
        });
    }

    @Override
    public void onError() {

    }

    private void applyEvent(DonationInfo info) {
        if (!started.get()) {
            return;
        }
        // Type 1 adds one to the subscriber count through applyAmount, the same path as a polled
        // count. It is ignored until a first count has set startAmount.
        if (info.getType() == 1) {
            if ( networkData == null || networkData.startAmount == -1) {
                return;
            }
            int amount = Integer.valueOf(networkData.currentAmount) + 1;
            applyAmount(amount);
        } else if (info.getType() == 0) {
            if (localData == null) {
                return;
            }
            float targetAmount = localData.startAmount + LiveToolsPreferences.getDonationGoalAmount();
            // With the initial "$0", a goal preference of 20 and a donation of 2.5: substring(1)
            // drops the '$' to give 0, so current becomes 2.5 and target 0 + 20 = 20. Percent is
            // then (2.5 - 0) * 100 / 20 = 12.5, truncated to 12.
            float currentAmount = Float.valueOf(localData.currentAmount.substring(1)) + info.getAmount();
            localData.currentAmount = '$' + FormatUtils.formatTwoDecimals(currentAmount);
            localData.targetAmount ='$' + FormatUtils.formatTwoDecimals(targetAmount);
            // Clamped to 0..100, so a total beyond the target still shows a full bar.
            localData.percent = (int)Math.max(0, Math.min(100,
                    (currentAmount - localData.startAmount) * 100 / (targetAmount - localData.startAmount)));
        } else {
            Logger.throwIllegalState("bad info " + info.toString());
        }
        notifyListeners();
    }

    private void applyAmount(int amount) {
        if (!started.get() || networkData == null) {
            return;
        }
        // The first count seen after start becomes the baseline, so progress counts only
        // subscribers gained from then on. Example: a first count of 100 with a sub goal of 50
        // gives a target of 150, and a later count of 120 gives (120 - 100) * 100 / (150 - 100) =
        // 40 percent.
        if (networkData.startAmount == -1) {
            networkData.startAmount = amount;
        }
        int targetAmount = (int)(networkData.startAmount + LiveToolsPreferences.getSubGoalAmount());
        // Setting targetAmount here also makes a pending fetchGoal result skip itself, because
        // that result applies only while targetAmount is null.
        networkData.currentAmount = "" + amount;
        networkData.targetAmount = String.valueOf(targetAmount);
        networkData.percent = (int)Math.max(0, Math.min(100,
                (amount - networkData.startAmount) * 100 / (targetAmount - networkData.startAmount)));
        notifyListeners();
    }

    public boolean isStarted() {
        return started.get();
    }

    public void addListener(GoalListener listener) {
        listeners.add(listener);
    }

    public void removeListener(GoalListener listener) {
        listeners.remove(listener);
    }

    /**
     * Both records are passed each time, and either may be null. All callers in this class run on
     * the handler thread, so listeners are called there.
     */
    private void notifyListeners() {
        for (GoalListener listener : listeners) {
            listener.onGoalChanged(localData, networkData);
        }
    }

    public interface GoalListener {
        void onGoalChanged(GoalData local, GoalData network);
    }

    public static class GoalData {
        public int type;
        public String currentAmount;
        public String targetAmount;
        public int percent;
        float startAmount;
    }

    private class LocalGoalData extends GoalData {
        LocalGoalData() {
            startAmount = 0;
            type = 0;
            currentAmount = "$0";
            targetAmount = "$" + FormatUtils.formatTwoDecimals(LiveToolsPreferences.getDonationGoalAmount());
            percent = 0;
        }
    }

    private class NetworkGoalData extends GoalData {
        NetworkGoalData() {
            // -1 means no baseline yet; the first count to arrive, from either the poller or
            // fetchGoal, replaces it.
            startAmount = -1;
            type = 1;
            currentAmount = "0";
            targetAmount = null;
            percent = 0;
            fetchGoal();
        }

        private void fetchGoal() {
            String accountName = LiveToolsPreferences.getChannelId();
            ApiClient.getService(DonateApi.class).getSubscribeCount(accountName)
                    .enqueue(new Callback<SubscribeCountResponse>() {
                @Override
                public void onResponse(Call<SubscribeCountResponse> call, Response<SubscribeCountResponse> response) {
                    final SubscribeCountResponse body = response.body();
                    // Checked on the network callback thread, so nothing is posted when a count
                    // was already applied or the response is unusable; onFailure ignores failed
                    // requests.
                    if (targetAmount != null || body == null || body.hasSubscribers() == false) {
                        return;
                    }
                    if (!started.get()) {
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the handler thread, because a polled count may have
                            // set targetAmount between the response and this post running.
                            if (targetAmount != null) {
                                return;
                            }
                            startAmount = body.data.count;
                            currentAmount = "" + (int)startAmount;
                            targetAmount = String.valueOf((int)startAmount + LiveToolsPreferences.getSubGoalAmount());
                            percent = 0;
                            notifyListeners();
                        }
                    });

                }

                @Override
                public void onFailure(Call<SubscribeCountResponse> call, Throwable t) {
                }
            });
        }
    }
}
