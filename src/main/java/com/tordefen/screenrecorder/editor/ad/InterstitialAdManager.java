/*
 * Shows one full-screen interstitial per show() call. It tries Facebook Audience Network first and
 * falls back to AdMob, or the other way round, when a network fails, is disabled or has reached
 * its daily cap. The two request flags make sure each network is tried at most once per cycle, and
 * every path ends in adClosed, which notifies the listener. A blocking loading dialog covers the
 * wait until an ad loads or the cycle ends. Per-unit show counters and caps are kept in a private
 * preference file, and the counters reset when the day of the month changes.
 */
package com.tordefen.screenrecorder.editor.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.peldeto.android.helper.ViewHelper;
import com.renretra.core.RenreTraPrefManager;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class InterstitialAdManager {

    private Context context;

    private InterstitialAd admobInterstitialAd;
    private String admobUnitId;
    private OnAdInterstitialListener listener;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;
    private String fanUnitId;
    /**
     * Enable flags must be set, along with both unit ids, before show(). Both default to false, in
     * which case show() closes immediately.
     */
    private boolean isEnableFan = false;
    private boolean isEnableAdmob = false;
    /**
     * Mark that a network has already been tried in the current show() cycle. They are cleared by
     * show() before loading and by adClosed afterwards.
     */
    private boolean isAdmobRequest = false;
    private boolean isFacebookRequest = false;

    private Dialog loadDialog;
    /**
     * Reset on each AdMob load and set when the user clicks the AdMob ad, so callers can read it
     * after the close callback.
     */
    private boolean isAdmobAdClick;
    /**
     * Holds "last_day", the per-unit "count_<unitId>" counters and the "max_show_admob" and
     * "max_show_fan" caps.
     */
    private SharedPreferences interSharedPreferences;

    public InterstitialAdManager(Context context, OnAdInterstitialListener listener) {
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

        this.context = context;
        interSharedPreferences = context.getSharedPreferences("inter_sharepref", Context.MODE_PRIVATE);

        resetDay();

        this.listener = listener;

        // The listener is assigned before this check so that, for a restricted user, the immediate
        // close notification reaches it.
        if (RenreTraPrefManager.with(context).isRestricted()) {
            adClosed();
        }
    }

    /**
     * Hops to Facebook when AdMob is disabled or capped, and gives up if AdMob was already tried.
     * For example, with FAN disabled and AdMob capped: loadFaceBook calls loadAdmob, which sets
     * isAdmobRequest and calls loadFaceBook again, which calls loadAdmob once more. That call sees
     * the flag already set and closes, so the back-and-forth always ends.
     */
    private void loadAdmob() {

        if (isAdmobRequest) {
            cancelLoadingDialog();
            adClosed();
            return;
        }

        if (!isEnableAdmob || isMaxShowAdmob()) {
            isAdmobRequest = true;
            loadFaceBook();
            return;
        }

        isAdmobAdClick = false;
        isAdmobRequest = true;
        // The counter is bumped before the request goes out, so a load that later fails still
        // counts toward the daily cap.
        countShowAdmob(getShowCountAdmob() + 1);
        admobInterstitialAd = new InterstitialAd(context);

        admobInterstitialAd.setAdUnitId(admobUnitId);

        admobInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                adClosed();
            }

            @Override
            public void onAdClicked() {
                isAdmobAdClick = true;
            }

            @Override
            public void onAdLoaded() {
                cancelLoadingDialog();
                try {
                    // Any exception while showing ends the cycle through adClosed, so the caller
                    // is not left waiting for a close that never comes.
                    admobInterstitialAd.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    adClosed();
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                // Falls back to FAN only if it is enabled, under its cap and not yet tried in this
                // cycle. Otherwise the cycle ends.
                if (isEnableFan && !isMaxShowFan() && !isFacebookRequest) {
                    loadFaceBook();
                } else {
                    cancelLoadingDialog();
                    adClosed();
                }
            }
        });

        AdRequest request = new AdRequest.Builder().build();
        admobInterstitialAd.loadAd(request);

    }

    /**
     * Mirrors loadAdmob with the roles swapped. It returns immediately if FAN was already tried,
     * defers to AdMob when FAN is disabled or capped, and otherwise counts the request and loads.
     */
    private void loadFaceBook() {

        if (isFacebookRequest) {
            cancelLoadingDialog();
            adClosed();
            return;
        }

        if (!isEnableFan || isMaxShowFan()) {
            loadAdmob();
            return;
        }
        isFacebookRequest = true;
        countShowFan(getShowCountFan() + 1);
        facebookInterstitialAd = new com.facebook.ads.InterstitialAd(context, fanUnitId);

        facebookInterstitialAd.setAdListener(new AbstractAdListener() {

            @Override
            public void onInterstitialDismissed(Ad ad) {
                adClosed();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                cancelLoadingDialog();
                try {
                    facebookInterstitialAd.show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    adClosed();
                }
            }


            @Override
            public void onError(Ad ad, AdError adError) {
                // Falls back to AdMob under the same three conditions that the AdMob failure path
                // checks for FAN.
                if (isEnableAdmob && !isMaxShowAdmob() && !isAdmobRequest) {
                    loadAdmob();
                } else {
                    cancelLoadingDialog();
                    adClosed();
                }
            }

        });

        facebookInterstitialAd.loadAd();
    }

    public int getLastDay() {
        return interSharedPreferences.getInt("last_day", -1);
    }

    public void countShowAdmob(int count) {
        // Counters are keyed by the current unit id, so a different id starts its own count. The
        // ids must be set before show() for the counts to land under the right key.
        interSharedPreferences.edit().putInt("count_" + admobUnitId, count).apply();
    }

    public int getShowCountAdmob() {
        return interSharedPreferences.getInt("count_" + admobUnitId, 0);
    }

    public int getShowCountFan() {
        return interSharedPreferences.getInt("count_" + fanUnitId, 0);
    }

    public void countShowFan(int count) {
        interSharedPreferences.edit().putInt("count_" + fanUnitId, count).apply();
    }

    public void setMaxShowCountAdmob(int count) {
        interSharedPreferences.edit().putInt("max_show_admob", count).apply();
    }

    public void setMaxShowCountFan(int count) {
        interSharedPreferences.edit().putInt("max_show_fan", count).apply();
    }

    // Show counters restart whenever the day of the month changes
    public void resetDay() {
        // Only the day of the month is stored. If "last_day" is 14 and today is the 15th, the
        // stored day becomes 15 and both counters go back to 0.
        int currentDay = Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
        if (getLastDay() != currentDay) {
            interSharedPreferences.edit().putInt("last_day", currentDay).apply();
            countShowAdmob(0);
            countShowFan(0);
        }
    }

    public boolean isMaxShowAdmob() {
        // If no cap has been stored the limit is 99. A stored cap of 3 makes the fourth request of
        // the day fail this check, because the count of 3 is at least 3.
        return getShowCountAdmob() >= interSharedPreferences.getInt("max_show_admob", 99);
    }

    public boolean isMaxShowFan() {
        return getShowCountFan() >= interSharedPreferences.getInt("max_show_fan", 99);
    }

    public void setAdmobUnitId(String admobUnitId) {
        this.admobUnitId = admobUnitId;
    }

    public void setFanUnitId(String fanUnitId) {
        this.fanUnitId = fanUnitId;
    }

    public void setEnableFan(boolean enableFan) {
        isEnableFan = enableFan;
    }

    public void setEnableAdmob(boolean enableAdmob) {
        isEnableAdmob = enableAdmob;
    }

    // Facebook is tried first; each network falls back to the other on failure
    public void show() {
        // Each guard ends the cycle at once with a close notification. Both flags are cleared
        // before loadFaceBook so state left over from an earlier cycle cannot short-circuit this
        // one.
        if (!isEnableAdmob && !isEnableFan) {
            adClosed();
        } else if (isMaxShowAdmob() && isMaxShowFan()) {
            adClosed();
        } else if (!isConnected(context)) {
            adClosed();
        } else {
            createDialogLoading();
            isAdmobRequest = false;
            isFacebookRequest = false;
            loadFaceBook();
        }
    }

    public boolean isAdmobAdClick() {
        return isAdmobAdClick;
    }

    /**
     * The only place the listener is notified. Clearing both flags here lets the next show() start
     * a fresh cycle.
     */
    private void adClosed() {
        isFacebookRequest = false;
        isAdmobRequest = false;
        if (listener != null) {
            listener.onAdClosed();
        }
    }


    private void createDialogLoading() {
        // The dialog is not cancelable by back press or outside touch. It ends only through the
        // close button or the ad callbacks that call cancelLoadingDialog.
        loadDialog = new Dialog(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        try {
            loadDialog.getWindow().setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        View loadingView = LayoutInflater.from(context).inflate(ViewHelper.getLayout(context, "view_ad_loading"), null, false);
        loadDialog.setContentView(loadingView);

        final ImageView ivCloseDialog = loadingView.findViewById(ViewHelper.getId(context, "iv_close_dialog"));
        // Closing by hand ends the cycle and then detaches the ad listeners, so an ad that
        // finishes loading later no longer reaches this manager's show calls.
        ivCloseDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelLoadingDialog();
                adClosed();
                releaseListener();
            }
        });

        // The close button is made visible 4000 ms after the dialog is built. The Handler is bound
        // to the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ivCloseDialog.setVisibility(View.VISIBLE);
            }
        }, 4000);

        cancelLoadingDialog();
        try {
            loadDialog.getWindow().setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        loadDialog.setCanceledOnTouchOutside(false);
        loadDialog.setCancelable(false);
        loadDialog.show();
    }

    private void cancelLoadingDialog() {
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    /**
     * Both ad objects may be null if the cycle ended before that network was tried. The FAN ad is
     * also destroyed after its listener is removed, and any exception is only logged.
     */
    private void releaseListener() {
        try {
            if (admobInterstitialAd != null) {
                admobInterstitialAd.setAdListener(null);
            }

            if (facebookInterstitialAd != null) {
                facebookInterstitialAd.setAdListener(null);
                facebookInterstitialAd.destroy();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Returns false when there is no active network, in which case getActiveNetworkInfo returns
     * null.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected());
    }

    public interface OnAdInterstitialListener {
        void onAdClosed();
    }

}
