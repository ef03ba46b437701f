/*
 * Polls the subscriber count for the configured channel every 8 seconds and passes each result to
 * the registered listeners. The singleton is created eagerly, and its constructor starts the
 * Timer, so polling begins when the class first loads and keeps running. Each tick is skipped
 * while no listener is registered. Otherwise it sends an asynchronous Retrofit request whose
 * callback calls either onAmount with the count or onError on every listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.SubscribeCountResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DonationPoller {
    private static DonationPoller instance = new DonationPoller();
    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed from any thread while a
     * callback is iterating the set, without a ConcurrentModificationException.
     */
    private Set<PollListener> pollListeners = Collections.newSetFromMap(
            new ConcurrentHashMap<PollListener, Boolean>());
    private final Timer timer;
    private DonationPoller() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (pollListeners.size() == 0) {
                    return;
                }
                // The channel id is read again on each tick, so a changed preference applies from
                // the next poll.
                String accountName = LiveToolsPreferences.getChannelId();
                ApiClient.getService(DonateApi.class).getSubscribeCount(accountName)
                    .enqueue(new Callback<SubscribeCountResponse>() {
                @Override
                public void onResponse(Call<SubscribeCountResponse> call, Response<SubscribeCountResponse> response) {
                    SubscribeCountResponse body = response.body();
                    // A missing body, which Retrofit gives for an unsuccessful HTTP response, and
                    // a false hasSubscribers are both reported as errors.
                    if (body == null || body.hasSubscribers() == false) {
                        notifyError();
                    } else {
                        notifyAmount(body.data.count);
                    }
                }

                @Override
                public void onFailure(Call<SubscribeCountResponse> call, Throwable t) {
                    notifyError();
                }
            });
            }
        }, 0, 8000);
    }

    public static DonationPoller getInstance() {
        return instance;
    }

    private void notifyAmount(int amount) {
        for (PollListener listener : pollListeners) {
            listener.onAmount(amount);
        }
    }

    private void notifyError() {
        for (PollListener listener : pollListeners) {
            listener.onError();
        }
    }

    public void addListener(PollListener listener) {
        pollListeners.add(listener);
    }

    public void removeListener(PollListener listener) {
        pollListeners.remove(listener);
    }

    public interface PollListener {
        void onAmount(int amount);
        void onError();
    }
}
