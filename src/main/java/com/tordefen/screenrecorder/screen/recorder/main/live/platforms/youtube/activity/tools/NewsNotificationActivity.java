/*
 * Lets the user turn the new-message notification for YouTube live on or off, and choose how many
 * seconds each notification stays on screen. onCreate inflates the layout, then runs showPanel and
 * dismissPanel in that order. showPanel sets the title and the back button. dismissPanel sizes a
 * preview, fills it with a sample donation, and binds the switch and the duration slider to
 * LiveToolsPreferences. The switch, the reminder-enabled preference and the visibility of the
 * duration row stay in step through toggleNewsNotification. Each change is saved at once and
 * reported through LiveToolsReporter.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationInfoView;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class NewsNotificationActivity extends AffinityActivity implements View.OnClickListener{

        /**
         * Its checked state is changed only from toggleNewsNotification, never by a tap on the
         * switch itself.
         */
        private DuSwitchButton switchButton;
        /**
         * Row holding the duration slider; visible only while the reminder preference is enabled.
         */
        private View displayDurationContainer;


        public static void start(Context context) {
            context.startActivity(new Intent(context, NewsNotificationActivity.class));
        }

        @Override
        protected String validateAlias() {
            return "youtube";
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before showPanel and dismissPanel, because both look up views from this
            // layout.
            this.setContentView(R.layout.durec_news_notification_activity);
            this.showPanel();
            this.dismissPanel();
        }

        private void showPanel() {
            ((TextView) this.findViewById(R.id.durec_title)).setText(R.string.new_info_notification);
            this.findViewById(R.id.durec_back).setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewsNotificationActivity.this.finish();
                }
            }));
        }

        /**
         * Sizes and fills the preview first, then binds the switch row, then sets up the duration
         * slider.
         */
        private void dismissPanel() {
            adjustPreviewSize();
            findViewById(R.id.news_notification_switch_container).setOnClickListener(this);
            switchButton = findViewById(R.id.news_notification_switch);
            // The switch is made non-clickable so its own tap is never handled. The container's
            // click listener does the toggle, which also saves the preference and updates the
            // duration row.
            switchButton.setClickable(false);
            switchButton.setChecked(LiveToolsPreferences.isReminderEnabled());
            initDurationSetting();
        }

        /**
         * Fits a 16:9 preview into the screen width minus the container's side margins. For
         * example, a 1080 px screen with 24 px margins on each side gives a width of 1032 and a
         * height of 1032 * 9 / 16 = 580 after integer division.
         */
        private void adjustPreviewSize() {
            View previewContainer = findViewById(R.id.preview_container);
            int width = DeviceUtils.getScreenWidth(this);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();
            width = width - layoutParams.leftMargin - layoutParams.rightMargin;
            // The preview keeps a 16:9 aspect ratio
            int height = width * 9 / 16;
            layoutParams.width = width;
            layoutParams.height = height;
            // The sample donation is drawn as soon as the preview has been sized.
            showDonationInfo();
        }

        /**
         * Builds a fixed sample donation for the preview only; it is never sent or stored.
         */
        private DonationInfo createDonationInfo() {
            DonationInfo donationInfo = new DonationInfo();
            donationInfo.setName("viewer77");
            donationInfo.setAmount(7777f);
            donationInfo.setType(0);
            return donationInfo;
        }

        private void showDonationInfo() {
            DonationInfoView donationInfoView = this.findViewById(R.id.donation_info_view);
            donationInfoView.setVisibility(View.VISIBLE);
            donationInfoView.bindDonation(createDonationInfo());
            donationInfoView.setScreenOrientation(2);
            donationInfoView.setScale(0.8F);
            // Requests a redraw after the donation, orientation and scale have all been set on the
            // view.
            donationInfoView.postInvalidate();
        }

        @SuppressLint("SetTextI18n")
        private void initDurationSetting() {
            displayDurationContainer = findViewById(R.id.display_duration_container);
            // The starting visibility follows the saved preference, matching the switch state set
            // just before.
            displayDurationContainer.setVisibility(LiveToolsPreferences.isReminderEnabled() ? View.VISIBLE : View.GONE);
            final TextView valueView = findViewById(R.id.current_value);
            SeekBar seekbar = findViewById(R.id.display_duration_seekbar);
            // Progress 0..9 maps to a display duration of 1..10 seconds
            seekbar.setMax(9);
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Slider progress is zero-based, so progress 4 shows "5s".
                    valueView.setText(progress + 1 + "s");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saves only when the finger lifts, so one drag writes and reports once rather
                    // than at every step. Releasing at progress 9 stores 10 seconds.
                    int progress = seekBar.getProgress() + 1;
                    LiveToolsPreferences.setDisplayDuration(progress);
                    LiveToolsReporter.reportNewMessageSetTime(progress);
                }
            });
            // The stored duration is in seconds, from 1 to 10, so setProgress(progress - 1)
            // reverses the +1 mapping.
            int progress = LiveToolsPreferences.getDisplayDuration();

            seekbar.setProgress(progress - 1);
            // Sets the label directly because setProgress does not fire onProgressChanged when
            // progress is unchanged. A stored value of 1 maps to progress 0, the slider's starting
            // value, so no callback would fill the label.
            valueView.setText(progress + "s");
        }


        @Override
        public String getActivityAlias2() {
            return "NewsNotificationActivity";
        }

        @Override
        public void onClick(View view) {
            // Only the switch container is registered with this listener, in dismissPanel.
            if (view.getId() == R.id.news_notification_switch_container) {
                toggleNewsNotification();
            }
        }

        /**
         * Flips whatever state the switch currently shows. The new value then drives the switch,
         * the saved preference, the duration row's visibility and the report, in that order.
         */
        private void toggleNewsNotification() {
            boolean checked = !switchButton.getCheckStatus();
            switchButton.setChecked(checked);
            LiveToolsPreferences.setReminderEnabled(checked);
            displayDurationContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
            LiveToolsReporter.reportNewMessageToggle("youtube_live_new_msg", checked, false);
        }
    }
