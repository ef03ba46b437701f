/*
 * Static, stateless helpers for Athena screens: sharing a code through ShareDialog, checking for
 * the YouTube app and opening its store page or the live room, and opening the personal page.
 * Others format times, cent amounts and revive-card counts, drive the soft keyboard, match the
 * app's language and name the network type. openLivePage falls back to showDownloadYoutubeDialog,
 * whose button leads to openYoutubeInStore.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next.NextActivityResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.AthenaLiveActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.personal.AthenaPersonalActivity;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.GooglePlayLauncher;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

public class AthenaUtils {
    public static void shareAthenaCode(Context context, final String code, final ShareDialog.ShareDialogListener listener) {
        // A null context or code throws NullPointerException before any dialog is built.
        Objects.requireNonNull(context);
        Objects.requireNonNull(code);
        // The code goes into the link as given, and the link follows the localized share text
        // after a single space.
        String unOptimizeUrl = String.format("http://donate.example/wap/qa/share/code.html?code=%s",
                code);
        final String message = context.getString(R.string.durec_athena_get_extra_lives_share_text,
                context.getString(R.string.app_name)) + " " + unOptimizeUrl;
        ShareDialog dialog = new ShareDialog(context);
        dialog.share(3, message, listener);
        dialog.show();
    }

    public static boolean isYoutubeInstalled(Context context) {
        return PackageUtils.isPackageInstalled(context, "com.google.android.youtube");
    }

    /**
     * The positive button opens the store listing and then dismisses the dialog. The dialog is
     * cancelable, so it can close without opening the store.
     */
    public static void showDownloadYoutubeDialog(final Context context) {
        View customView = LayoutInflater.from(context)
                .inflate(R.layout.durec_athena_download_youtube_dialog, null);
        CustomDialog dialog = new CustomDialog.Builder(context)
                .setTitle((String) null)
                .setCancelable(true)
                .setCustomView(customView)
                .setPositiveButton(R.string.durec_download_youtube, (dialog1, which) -> {
                    openYoutubeInStore(context);
                    dialog1.dismiss();
                }).build();
        dialog.styleButton(DialogInterface.BUTTON_POSITIVE);
        dialog.show();
    }

    public static void openYoutubeInStore(Context context) {
        // A PlayStoreException is swallowed, so when the store cannot be opened nothing happens
        // and the caller gets no signal.
        try {
            GooglePlayLauncher.openGooglePlay(context, "com.google.android.youtube", "athena");
        } catch (GooglePlayLauncher.PlayStoreException ignored) {
        }
    }

    public static void openPersonalPage(Context context) {
        context.startActivity(new Intent(context, AthenaPersonalActivity.class));
    }

    /**
     * Without the YouTube app only the download dialog appears and activityInfo is not read.
     * Otherwise the live activity receives the video id and stream size as extras.
     */
    public static void openLivePage(Context context, NextActivityResponse.NextActivityInfo activityInfo) {
        if (!isYoutubeInstalled(context)) {
            showDownloadYoutubeDialog(context);
        } else {
            Intent intent = new Intent(context, AthenaLiveActivity.class);
            intent.putExtra("videoId", activityInfo.videoId);
            intent.putExtra("videoWidth", activityInfo.streamWidth);
            intent.putExtra("videoHeight", activityInfo.streamHeight);
            context.startActivity(intent);
        }
    }

    public static String formatTime(long time) {
        // time is taken as epoch milliseconds and shown on a 24-hour clock in the default time
        // zone, so 90 minutes after midnight there gives 01:30.
        return new SimpleDateFormat("HH:mm").format(time);
    }

    public static String formatDollarAmount(Context context, long cents) {
        return context.getString(R.string.durec_common_dollar_fmt, formatAmount(cents));
    }

    /**
     * Divides by 100 and prints at most two decimals, with trailing zeros dropped and the default
     * locale's separator. For example, 12345 gives 123.45, 1230 gives 12.3 and 200 gives 2.
     */
    public static String formatAmount(long cents) {
        DecimalFormat format = new DecimalFormat("#.##");
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(cents / 100.0);
    }

    public static String formatReviveCards(Context context, int reviveCardCount) {
        return context.getString(R.string.athena_revive_cards, reviveCardCount);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, 0);
        }
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The view only reaches the InputMethodManager here; toggleSoftInput is not tied to it.
     */
    public static void toggleKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(0, 0);
        }
    }

    /**
     * A null context or list gives false. Otherwise the durec_current_language string must equal
     * one entry exactly, case included, so an empty list also gives false.
     */
    public static boolean isCurrentLanguageIn(Context context, List<String> languages) {
        if (context == null || languages == null) {
            return false;
        }
        String lang = context.getString(R.string.durec_current_language);
        for (String language : languages) {
            if (TextUtils.equals(lang, language)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A code not listed below, 4 included, leaves the result as an empty string.
     */
    public static String getNetworkType(Context context) {
        int networkType = NetworkUtils.getNetworkType(context.getApplicationContext());
        String networkName = "";
        switch (networkType) {
            case -1:
                networkName = "none";
                break;
            case 1:
                networkName = "wifi";
                break;
            case 2:
                networkName = "2g";
                break;
            case 3:
                networkName = "3g";
                break;
            case 5:
                networkName = "4g";
                break;
            default:
                break;
        }
        return networkName;
    }
}
