/*
 * Shows the Athena personal settings screen with a notification switch and a sign-out row. The
 * switch starts from the stored AthenaSettings flag and changes are written back through
 * AthenaSettings.setSanEnabled; turning it off goes through a confirmation dialog first. Sign-out
 * uses the same dialog helper, then logs out of YouTube, resets the platform selection and
 * broadcasts a logout event before closing the screen.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.personal;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaSettings;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

public class AthenaPersonalSettingActivity extends BaseActivity {

    private DuSwitchButton notifySwitch;

    @Override
    public String getActivityAlias() {
        return "athena_personal_setting";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_activity_athena_setting);

        initToolbar();
        notifySwitch = findViewById(R.id.athena_setting_notify_switcher);
        notifySwitch.setChecked(AthenaSettings.isSanEnabled());
        // The reported value !isChecked is the state the tap would switch to; the lambda returns
        // true when the switch is on, after opening the dialog, and false otherwise.
        notifySwitch.setClickInterceptor(isChecked -> {
            AthenaEventReporter.clickSettingNotice(!isChecked);
            if (isChecked) {
                // Turning notifications off needs confirmation first
                showConfirmDialog(R.drawable.durec_emoji_dialog_warn, R.string.durec_close_answer_notify_warnning, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming sets the switch off and stores false directly, passing the
                        // switch as the first argument in the same form the change listener below
                        // uses.
                        notifySwitch.setChecked(false);
                        AthenaSettings.setSanEnabled(notifySwitch, false);
                        dialog.dismiss();
                    }
                });
                return true;
            }
            return false;
        });
        // The method reference fits because setSanEnabled takes the button and the new checked
        // state, so other state changes are saved as they happen.
        notifySwitch.setOnCheckedChangeListener(AthenaSettings::setSanEnabled);
        // Taps anywhere on the notification row are forwarded to the switch, so they get the same
        // handling as a direct tap.
        findViewById(R.id.athena_setting_notify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifySwitch.performClick();
            }
        });

        findViewById(R.id.athena_setting_signout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(R.drawable.durec_emoji_dialog_warn, R.string.durec_log_out_prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }

    private  void initToolbar() {
        TextView titleView = findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_common_setting);
        View backView = findViewById(R.id.durec_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void logout() {
        // The YouTube sign-out and the platform reset are requested before the LIVE_LOGOUT local
        // broadcast goes out to receivers in this process.
        YouTubeLoginManager.getInstance(getApplicationContext()).logout(true);
        PlatformSelector.reset(getApplicationContext());
        Intent broadIntent = new Intent("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadIntent);
        finish();
    }

    /**
     * Builds a dialog with no title panel or close button, only an icon and a message; the given
     * listener runs on confirm and must dismiss the dialog itself, while cancel and a tap outside
     * just dismiss it.
     */
    private void showConfirmDialog(int iconRes, int messageRes, DialogInterface.OnClickListener onClickListener) {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitlePanelVisible(false);
        customDialog.setCloseButtonVisible(false);
        View customView = LayoutInflater.from(this).inflate(R.layout.durec_dialog_emoji, null);
        ((ImageView) customView.findViewById(R.id.emoji_icon)).setImageResource(iconRes);
        customView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) customView.findViewById(R.id.emoji_message)).setText(messageRes);
        customDialog.setCustomView(customView);
        customDialog.setPositiveButton(R.string.durec_common_confirm, onClickListener);
        customDialog.setNegativeButton(R.string.durec_common_cancel, null);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.show();
    }
}
