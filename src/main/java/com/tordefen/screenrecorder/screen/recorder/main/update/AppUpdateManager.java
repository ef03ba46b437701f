/*
 * Decides whether to offer an app update and shows the update dialog. checkUpdate parses update
 * JSON from a data pipe on a background thread into this singleton's fields; showUpdateIfNeeded
 * later compares the parsed version code with the installed one and, depending on the forced and
 * silent flags and the last show time, shows a dialog whose buttons report events, open the
 * download and notify an optional listener. showUpdateIfNeeded returns false until a parse has
 * stored a nonzero version code, so checkUpdate must run and finish first.
 */
package com.tordefen.screenrecorder.screen.recorder.main.update;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.playup.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.GooglePlayLauncher;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateManager {
    private final static String TAG = "AppVersionUpdateManager";
    /**
     * Starts true and is cleared only when the update JSON fails to parse; nothing here sets it
     * back, so after one bad payload no dialog is offered for the rest of the process.
     */
    private boolean shouldShow = true;
    private String versionName;
    private int versionCode;
    private String updateText;
    private boolean forceUpdate;

    private UpdateListener listener;

    /**
     * Set from trigger in showUpdateIfNeeded and sent with every reported event; a trigger other
     * than 0, 1 or 2 keeps the previous tag, or null if none was set.
     */
    private String triggerTag;
    private int trigger;
    private boolean silent;
    private static AppUpdateManager instance = null;
    private String downloadUrl;

    public static AppUpdateManager getInstance() {
        if (instance == null) {
            synchronized (AppUpdateManager.class) {
                if (instance == null) {
                    instance = new AppUpdateManager();
                }
            }
        }
        return instance;
    }


    /**
     * Keeps parses from overlapping; a call made while one runs is dropped, not queued, and the
     * flag clears only after parseUpdateInfo returns.
     */
    private boolean checking = false;

    public void checkUpdate() {
        if (!checking) {
            checking = true;
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {
                    parseUpdateInfo();
                    checking = false;
                }
            });
        }
    }

    private void parseUpdateInfo() {
        String result = DataPipeManager.getInstance().getPipeData(2);

        // Empty pipe content returns before any field changes, so values from an earlier parse
        // stay in effect.
        if (TextUtils.isEmpty(result)) {
            Logger.info(TAG, "app update is empty.");
            return;
        }

        // Only logged; parsing continues without a connection.
        if (!NetworkUtils.isNetworkConnected(DuRecorderApplication.getAppContext())) {
            Logger.info(TAG, "network is not available.");
        }


        try {
            JSONObject json = new JSONObject(result);
            // All five keys are required; a missing or mistyped one throws before any field is
            // assigned, so a failed parse keeps earlier values and only clears shouldShow.
            int versionCode = json.getInt("version_code");
            String versionName = json.getString("version");
            String updateText = json.getString("update_text");
            boolean forceUpdate = json.getBoolean("update_forced");
            String url = json.getString("download_url");
            AppUpdateManager.this.versionName = versionName;
            AppUpdateManager.this.updateText = updateText;
            AppUpdateManager.this.forceUpdate = forceUpdate;
            this.downloadUrl = url;
            this.versionCode = versionCode;

            Logger.info(TAG, "version:" + this.versionName +
                    "\n version code:" + this.versionCode +
                    "\n update text:" + this.updateText +
                    "\n force update:" + this.forceUpdate +
                    "\n download_url:" + this.downloadUrl);

        } catch (JSONException e) {
            shouldShow = false;
        }
    }

    public boolean showUpdateIfNeeded(final Context context, int trigger, boolean silent) {
        // versionCode stays 0 until a successful parse, and is used here as the ready signal.
        if (versionCode == 0) {
            Logger.info(TAG, "The parse is not finish");
            return false;
        }

        this.trigger = trigger;
        if (this.trigger == 1 || this.trigger == 0) {
            triggerTag = "auto";
        } else if (this.trigger == 2) {
            triggerTag = "settings";
        }

        this.silent = silent;

        Logger.info(TAG, "mShow:" + this.shouldShow + "  mVersionCode:" + this.versionCode);
        // Offers an update only when the remote code is strictly higher, e.g. remote 120 over
        // installed 119 qualifies, 119 over 119 does not. The new-user setting becomes true
        // whenever a newer version exists, even when the dialog is then skipped, and false
        // otherwise.
        if (shouldShow && this.versionCode > PackageUtils.getVersionCode(DuRecorderApplication.getAppContext())) {
            AppSettings.setNewUser(true);
            // Forced updates ignore both silent and the last show time.
            if (forceUpdate) {
                showUpdateDialog(context, versionName, updateText, forceUpdate);
                return true;
            } else {
                long lastShowTime = AppSettings.getUpdateDialogShowTime();
                long curr = System.currentTimeMillis();
                if (this.silent) {
                    // Silent non-forced updates show at most once per calendar day, compared
                    // against the stored show time; non-silent ones always show.
                    if (!TimeUtil.isSameDay(lastShowTime, curr)) {
                        showUpdateDialog(context, versionName, updateText, forceUpdate);
                        return true;
                    }
                } else {
                    showUpdateDialog(context, versionName, updateText, forceUpdate);
                    return true;
                }
            }

        } else {
            AppSettings.setNewUser(false);
        }

        return false;
    }


    /**
     * Fills a shared dialog layout with the version name in the title and the update text as the
     * message. Both buttons pass forceUpdate to the listener; cancelling by back or an outside
     * touch calls onLater but, unlike the later button, reports no event.
     */
    private void showUpdateDialog(final Context context, String versionName, String updateText, final boolean forceUpdate) {
        View view = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_common_task_dialog_conteont, null);
        TextView title = view.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title);

        title.setTextColor(context.getResources().getColor(com.tordefen.screenrecorder.editor.R.color.durec_colorPrimary));
        TextView message = view.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message);
        ImageView bg = view.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon);

        title.setText(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_update_title, versionName));
        message.setText(updateText);
        bg.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_smile);


        CustomDialog.Builder updateDialog = new CustomDialog.Builder(context)
                .setTitle3((String) null)
                .setCustomView(view)
                .setCancelable(true)
                .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportUpdateEvent("update_click");
                        openDownload(context);

                        if (listener != null) {
                            listener.onUpdate(forceUpdate);
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(com.tordefen.screenrecorder.editor.R.string.durec_update_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportUpdateEvent("later_click");

                        if (listener != null) {
                            listener.onLater(forceUpdate);
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null) {
                            listener.onLater(forceUpdate);
                        }
                    }
                });

        // The show time stored next is what the silent once-per-day check reads; it and the
        // "update_visit" event are recorded as soon as display is requested.
        DialogActivity.show(context, updateDialog, true, false, null, "应用升级");
        AppSettings.setUpdateDialogShowTime(System.currentTimeMillis());
        reportUpdateEvent("update_visit");
    }

    /**
     * A download URL on the play.google.com host opens that store listing via its "id" query
     * parameter; any other host opens through PackageUtils.openUrlQuietly. A Play Store launch
     * failure is swallowed with no fallback to the URL, and a Play link without an id only logs.
     */
    private void openDownload(Context context) {
        if (downloadUrl != null && !TextUtils.isEmpty(downloadUrl)) {
            Uri uri = Uri.parse(downloadUrl);
            if (TextUtils.equals(uri.getHost(), "play.google.com")) {
                String gp_id = uri.getQueryParameter("id");
                if (!TextUtils.isEmpty(gp_id)) {
                    try {
                        GooglePlayLauncher.openGooglePlay(context, gp_id, "update");
                    } catch (GooglePlayLauncher.PlayStoreException e) {
                    }
                } else {
                    Logger.info(TAG, "GP package name is empty!");
                }
            } else {
                PackageUtils.openUrlQuietly(context, downloadUrl);
            }
        } else {
            Logger.info(TAG, "download url is empty!");
        }
    }

    private AppUpdateManager() {
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Every event shares the "settings_details" category and carries the current trigger tag as
     * its third argument.
     */
    private void reportUpdateEvent(String action) {
        ReportHelper.getInstance().reportEvent("settings_details", action, triggerTag);
    }

    public interface UpdateListener {
        void onUpdate(boolean forceUpdate);

        void onLater(boolean forceUpdate);
    }
}
