/*
 * Settings screen for a YouTube live chat robot. It shows switches for the robot and its
 * subscribe, donation, welcome and custom-reply messages, two interval sliders and sample chat
 * lines. onCreate reads stored preferences into a baseline RobotSettings and a working copy, binds
 * the views, then fetches the server copy, which overwrites both objects and the preferences.
 * Clicks and slider releases change only the working copy; on stop, if it differs from the
 * baseline, it is sent to the server and saved locally on success. Turning the robot on first goes
 * through a confirm dialog and a moderator request.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.CenteredImageSpan;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.ChatRobotHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config.RobotSettingsModel;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.settings.RobotSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

/**
 * Implements OnClickListener so that one onClick handles every row container registered from
 * switchContainerIds.
 */
public class MessageRobotActivity extends AffinityActivity implements View.OnClickListener {
    private static final String TAG = "mssgrbtcy";

    private DuSwitchButton messageRobotSwitch;
    private ScrollView mainScrollView;
    private View loadingView;

    // send msg container
    private ViewGroup sendMsgContainer;
    /**
     * Spinner shown in place of the main switch while the moderator request runs.
     */
    private ProgressBar enableLoadingBar;

    // subscribe msg switch
    private DuSwitchButton subscribeMsgSwitch;

    // donation msg switch
    private DuSwitchButton donationMsgSwitch;

    // welcome msg switch
    private DuSwitchButton welcomeMsgSwitch;
    /**
     * Holds the welcome interval slider; it is visible only while welcome messages are on.
     */
    private ViewGroup welcomeMsgDurationContainer;
    private TextView welcomeMsgCurrentValue;
    private SeekBar welcomeMsgDurationSeekBar;

    // custom reply switch
    private DuSwitchButton customReplySwitch;
    /**
     * Its bottom margin is set by setLastItemMargin, depending on whether the custom reply section
     * below it is shown.
     */
    private ViewGroup customReplySwitchContainer;
    /**
     * Custom reply interval and content section, visible only while custom reply is on.
     */
    private ViewGroup customReplyContainer;
    private TextView customReplyCurrentValue;
    private SeekBar customReplyDurationSeekBar;

    private TextView exampleMsgOne;
    private TextView exampleMsgTwo;
    private TextView exampleMsgThree;

    private TextView customReplyContentSubtitle;
    /**
     * Last reply text read from preferences or returned by the reply editor.
     */
    private String customReplyText;
    /**
     * Loaded in onCreate before bindSettings can need it for an empty reply text.
     */
    private String defaultCustomContent;

    private View welcomeMsgDivideLine;
    private TextView welcomeMsgSubtitle;

    /**
     * Baseline settings: first the stored preferences, then the server copy. bindSettings displays
     * it at load time, and isSettingsChanged compares the working copy against it.
     */
    private RobotSettings currentSettings;
    /**
     * Working copy changed by every click, slider release and reply edit; it starts from
     * currentSettings and is what gets pushed on stop.
     */
    private RobotSettings editedSettings;
    /**
     * True from opening the reply editor until the next onStop, so leaving this screen for that
     * editor does not push settings.
     */
    private boolean awaitingReplyResult;
    /**
     * Row containers take the clicks, not the switches. The switches are made non-clickable in
     * initViews, so a tap anywhere on a row reaches onClick.
     */
    private int[] switchContainerIds = {
            R.id.message_robot_switch_container,
            R.id.subscribe_msg_switch_container,
            R.id.donation_msg_switch_container,
            R.id.welcome_msg_switch_container,
            R.id.custom_reply_switch_container,
            R.id.custom_reply_content_container};

    /**
     * Opens the screen with no extras; all state is read from preferences in onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MessageRobotActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    public String getActivityAlias2() {
        return "MessageRobotActivity";
    }

    /**
     * Asks the server for the stored robot settings. The loading overlay shown in onCreate is
     * hidden on success, on failure and on a null result.
     */
    private void loadRemoteSettings() {
        ChatRobotHelper.fetchRobotSettings(new ChatRobotHelper.RobotSettingsCallback() {
            @Override
            public void onSuccess(RobotSettingsModel.RobotSettingsData remote) {
                Logger.info(TAG, "get remote info success.");
                // The callback can arrive after the user has left, and touching views is then
                // skipped.
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                if (remote == null) {
                    hideLoading();
                    return;
                }

                // Both objects receive the same server values. Edits made on screen before the
                // reply arrives are replaced in these fields, and the server values become the new
                // baseline.
                applyRemoteInfo(remote, currentSettings);
                applyRemoteInfo(remote, editedSettings);
                // Persists the server values, including the reply text, which is held in the
                // moderator channel id field.
                saveSettings(true, editedSettings);
                // Rebinds from the baseline; the working copy got the same values, so the screen
                // matches both.
                bindSettings(currentSettings);
                hideLoading();
            }

            @Override
            public void onFailure(String message) {
                Logger.info(TAG, "get remote info failed.");
                hideLoading();
            }
        });
    }

    /**
     * Copies the eight server fields onto one settings object; a null on either side does nothing.
     */
    private void applyRemoteInfo(RobotSettingsModel.RobotSettingsData remote, RobotSettings settings) {
        if (settings == null || remote == null) {
            return;
        }

        settings.setEnabled(remote.isEnabled());
        settings.setCustomEnabled(remote.isCustomEnabled());
        settings.setAutoReplyEnabled(remote.isAutoReplyEnabled());
        settings.setScheduleEnabled(remote.isScheduleEnabled());
        settings.setScheduleInterval(remote.getScheduleInterval());
        settings.setModeratorEnabled(remote.isModeratorEnabled());
        settings.setModeratorInterval(remote.getModeratorInterval());
        settings.setModeratorChannelId(remote.getModeratorChannelId());
    }

    /**
     * Pushes one settings object into every switch, section visibility, the reply subtitle and
     * both sliders. Intervals are stored in milliseconds and are rounded to minutes first, so
     * 600000 ms gives 10 min and slider progress 5.
     */
    private void bindSettings(RobotSettings settings) {
        if (settings == null || isFinishing() || isDestroyed()) {
            return;
        }

        setSendMsgVisible(settings.getEnabled());
        setCustomReplyVisible(settings.getModeratorEnabled());
        setWelcomeDurationVisible(settings.getScheduleEnabled());

        messageRobotSwitch.setChecked(settings.getEnabled());
        subscribeMsgSwitch.setChecked(settings.getCustomEnabled());
        donationMsgSwitch.setChecked(settings.getAutoReplyEnabled());
        welcomeMsgSwitch.setChecked(settings.getScheduleEnabled());

        customReplySwitch.setChecked(settings.getModeratorEnabled());
        // The divider is shown only while the welcome section is off; see
        // setWelcomeDividerVisible.
        setWelcomeDividerVisible(settings.getScheduleEnabled());
        setCustomReplyText(settings.getModeratorChannelId());

        int customReplyMinutes = millisToMinutes(settings.getModeratorInterval());
        setCustomReplyDurationUi(customReplyMinutes);

        int welcomeMinute = millisToMinutes(settings.getScheduleInterval());
        setWelcomeDurationUi(welcomeMinute);

        setLastItemMargin(settings.getModeratorEnabled());
    }

    /**
     * Reads every robot preference into the baseline and builds the working copy from it, so the
     * two start equal. The reply text is also kept in customReplyText.
     */
    private void loadLocalSettings() {
        boolean enabled = LiveToolsPreferences.isMessageRobotEnabled();
        boolean customEnabled = LiveToolsPreferences.isRobotSendSubscribeMsg();
        boolean autoReplyEnable = LiveToolsPreferences.isRobotSendRewardMsg();
        boolean scheduleEnabled = LiveToolsPreferences.isRobotSendWelcomeMsg();
        boolean moderatorEnabled = LiveToolsPreferences.isRobotSendCustomReplyMsg();
        long scheduleInterval = LiveToolsPreferences.getRobotWelcomeDuration();
        long moderatorInterval = LiveToolsPreferences.getRobotCustomReplyDuration();
        customReplyText = LiveToolsPreferences.getRobotCustomReplyContent();

        currentSettings = new RobotSettings(enabled,
                customEnabled, autoReplyEnable,
                scheduleEnabled, scheduleInterval,
                moderatorEnabled, moderatorInterval, customReplyText);
        // Built from currentSettings with the copy constructor; isSettingsChanged relies on equals
        // between the two objects.
        editedSettings = new RobotSettings(currentSettings);
    }

    /**
     * Writes the switch states and both intervals to preferences. withContent decides whether the
     * reply text is written too: the server load passes true, and a successful push passes false
     * because onActivityResult already stored the text when it was edited.
     */
    private void saveSettings(boolean withContent, RobotSettings settings) {
        if (settings == null) {
            return;
        }

        LiveToolsPreferences.setMessageRobotEnabled(settings.getEnabled());
        LiveToolsPreferences.setRobotSendSubscribeMsg(settings.getCustomEnabled());
        LiveToolsPreferences.setRobotSendRewardMsg(settings.getAutoReplyEnabled());
        LiveToolsPreferences.setRobotSendWelcomeMsg(settings.getScheduleEnabled());
        LiveToolsPreferences.setRobotSendCustomReplyMsg(settings.getModeratorEnabled());

        LiveToolsPreferences.setRobotWelcomeDuration(settings.getScheduleInterval());
        LiveToolsPreferences.setRobotCustomReplyDuration(settings.getModeratorInterval());
        if (withContent) {
            LiveToolsPreferences.setRobotCustomReplyContent(settings.getModeratorChannelId());
        }
    }

    /**
     * Converts slider minutes to milliseconds; zero or negative gives 0. The product is int
     * arithmetic, which covers the 5..30 range the sliders produce: 30 gives 1800000.
     */
    private long minutesToMillis(int minutes) {
        if (minutes <= 0) {
            return 0L;
        }

        return minutes * 60 * 1000;
    }

    /**
     * Rounds to the nearest minute rather than truncating. 450000 ms is 7.5, plus 0.5 gives 8.0,
     * cast to 8; 449999 ms gives 7. Zero or negative gives 0.
     */
    private int millisToMinutes(long millis) {
        if (millis <= 0) {
            return 0;
        }

        long minus = (long) (1.0f * millis / (60 * 1000) + 0.5f);
        return (int) minus;
    }

    /**
     * Both loading helpers change visibility only when it differs and do nothing while loadingView
     * is still null.
     */
    private void showLoading() {
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Depends on RobotSettings.equals; both fields are set in onCreate before any caller runs.
     */
    private boolean isSettingsChanged() {
        return !currentSettings.equals(editedSettings);
    }

    /**
     * Order matters. Local settings and the default reply text must exist before initViews,
     * because initViews calls bindSettings, which reads currentSettings and may show
     * defaultCustomContent. loadingView is found in initViews, so showLoading follows it, and the
     * remote load comes last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_message_robot_activity);
        loadLocalSettings();
        defaultCustomContent = getResources().getString(R.string.durec_robot_default_custom_content);
        initTitleBar();
        initViews();
        showLoading();
        loadRemoteSettings();
    }

    /**
     * Finds all views, wires clicks and sliders, and binds the baseline. initDurationSeekBars must
     * run before bindSettings, because the slider setters return early while their views are still
     * null.
     */
    private void initViews() {
        adjustPreviewSize();

        mainScrollView = findViewById(R.id.main_scroll_view);
        loadingView = findViewById(R.id.loading_view);

        sendMsgContainer = findViewById(R.id.send_msg_container);
        customReplyContainer = findViewById(R.id.custom_reply_container);
        customReplySwitchContainer = findViewById(R.id.custom_reply_switch_container);
        welcomeMsgDurationContainer = findViewById(R.id.welcome_msg_response_duration_container);

        // message robot switch
        messageRobotSwitch = findViewById(R.id.message_robot_switch);
        // Non-clickable so that the touch reaches the parent row container and onClick decides
        // whether the state changes.
        messageRobotSwitch.setClickable(false);

        // subscribe msg switch
        subscribeMsgSwitch = findViewById(R.id.subscribe_msg_switch);
        subscribeMsgSwitch.setClickable(false);

        // donation msg switch
        donationMsgSwitch = findViewById(R.id.donation_msg_switch);
        donationMsgSwitch.setClickable(false);

        // welcome msg switch
        welcomeMsgSwitch = findViewById(R.id.welcome_msg_switch);
        welcomeMsgSwitch.setClickable(false);

        // custom reply switch
        customReplySwitch = findViewById(R.id.custom_reply_switch);
        customReplySwitch.setClickable(false);

        welcomeMsgDivideLine = findViewById(R.id.welcome_msg_divide_line);
        customReplyContentSubtitle = findViewById(R.id.custom_reply_content_subtitle);
        welcomeMsgSubtitle = findViewById(R.id.welcome_msg_subtitle);

        enableLoadingBar = findViewById(R.id.message_robot_enable_loading);

        // Every id in switchContainerIds must exist in this layout, or findViewById returns null
        // here.
        for (int id : switchContainerIds) {
            View container = findViewById(id);
            container.setOnClickListener(this);
        }

        initDurationSeekBars();
        initExampleMessages();

        bindSettings(currentSettings);
    }

    private void initTitleBar() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_message_robot);

        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(view -> onBackPressed());
    }

    /**
     * Sizes the preview box to the screen width minus its horizontal margins, at 16:9. On a 1080
     * px screen with 24 px margins on each side, the width is 1032 and the height is 1032*9/16 =
     * 580 with integer division. The params object is changed in place during onCreate, before the
     * first layout.
     */
    private void adjustPreviewSize() {
        View previewContainer = findViewById(R.id.preview_container);
        final int screenWidth = DeviceUtils.getScreenWidth(this);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();
        final int previewWidth = screenWidth - params.leftMargin - params.rightMargin;
        final int previewHeight = previewWidth * 9 / 16;
        params.width = previewWidth;
        params.height = previewHeight;
    }

    /**
     * Progress is offset by 5 because progress 0..25 maps to 5..30 minutes, so 20 min becomes
     * progress 15. The label is set here as well as by the listener.
     */
    private void setWelcomeDurationUi(int minutes) {
        if (welcomeMsgCurrentValue == null || welcomeMsgDurationSeekBar == null) {
            return;
        }

        welcomeMsgDurationSeekBar.setProgress(minutes - 5);
        welcomeMsgCurrentValue.setText(minutes + "min");
    }

    /**
     * Same mapping as the welcome slider: progress is minutes minus 5, so 30 min gives progress
     * 25, the maximum.
     */
    private void setCustomReplyDurationUi(int minutes) {
        if (customReplyCurrentValue == null || customReplyDurationSeekBar == null) {
            return;
        }

        customReplyDurationSeekBar.setProgress(minutes - 5);
        customReplyCurrentValue.setText(minutes + "min");
    }

    /**
     * When custom reply is on, its content section sits below this row, so the row needs no bottom
     * margin. When it is off, this row is last and gets the margin from the dimension resource.
     */
    private void setLastItemMargin(boolean customReplyOn) {
        int marginBottom = customReplyOn ? 0 : getResources()
                .getDimensionPixelOffset(R.dimen.durec_message_robot_last_item_margin_bottom);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) customReplySwitchContainer.getLayoutParams();
        params.bottomMargin = marginBottom;
        customReplySwitchContainer.setLayoutParams(params);
    }

    /**
     * Each slider updates its minute label while dragging but writes to the working copy only when
     * the finger lifts. Progress set from bindSettings also updates the label through
     * onProgressChanged but leaves the settings untouched.
     */
    private void initDurationSeekBars() {
        welcomeMsgCurrentValue = findViewById(R.id.welcome_msg_response_current_value);
        welcomeMsgDurationSeekBar = findViewById(R.id.welcome_msg_response_duration_seekbar);
        // progress 0..25 maps to 5..30 minutes
        welcomeMsgDurationSeekBar.setMax(25);
        welcomeMsgDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                welcomeMsgCurrentValue.setText(5 + progress + "min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 10 becomes 15 minutes, stored as 900000 ms.
                editedSettings.setScheduleInterval(minutesToMillis(seekBar.getProgress() + 5));
            }
        });

        customReplyCurrentValue = findViewById(R.id.custom_reply_current_value);
        customReplyDurationSeekBar = findViewById(R.id.custom_reply_duration_seekbar);
        customReplyDurationSeekBar.setMax(25);
        customReplyDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                customReplyCurrentValue.setText(5 + progress + "min");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same conversion for the custom reply interval: progress 0 stores 5 minutes,
                // 300000 ms.
                editedSettings.setModeratorInterval(minutesToMillis(seekBar.getProgress() + 5));
            }
        });
    }

    /**
     * Fills the three static preview lines; only the third uses the robot name and the icon
     * prefix.
     */
    private void initExampleMessages() {
        exampleMsgOne = findViewById(R.id.example_msg_one);
        exampleMsgTwo = findViewById(R.id.example_msg_two);
        exampleMsgThree = findViewById(R.id.example_msg_three);

        String appName = getResources().getString(R.string.durec_message_robot_name);
        exampleMsgOne.setText(buildExampleMessage("Milkman", "wish my luck friend :)", false));
        exampleMsgTwo.setText(buildExampleMessage("Ashe", "watch ur back!!!", false));
        exampleMsgThree.setText(buildExampleMessage(appName, "Ashe just donated $10!", true));
    }

    /**
     * An empty or null reply text shows the default content string, which is the same text
     * fillDefaultCustomContent sends to the server.
     */
    private void setCustomReplyText(String content) {
        if (TextUtils.isEmpty(content)) {
            customReplyContentSubtitle.setText(defaultCustomContent);
        } else {
            customReplyContentSubtitle.setText(content);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the switch's space, so the spinner takes its place without
     * shifting the row.
     */
    private void setEnableLoading(boolean enable) {
        if (enable) {
            messageRobotSwitch.setVisibility(View.INVISIBLE);
            enableLoadingBar.setVisibility(View.VISIBLE);
        } else {
            messageRobotSwitch.setVisibility(View.VISIBLE);
            enableLoadingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each row toggles its flag in the working copy, mirrors it on the switch and reports the new
     * value; nothing reaches the server until onStop. The main row differs: turning it on must
     * pass the confirm dialog, while turning it off applies at once.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.message_robot_switch_container) {
            // The intended state is reported before the dialog, so an on report does not mean the
            // robot was enabled.
            final boolean on = !editedSettings.getEnabled();
            LiveToolsReporter.reportMessageRobotEnableToggle(on);
            if (on) {
                showPanel();
            } else {
                setMessageRobotEnabled(false);
            }
        } else if (view.getId() == R.id.subscribe_msg_switch_container) {
            boolean subscribeEnabled = !editedSettings.getCustomEnabled();
            editedSettings.setCustomEnabled(subscribeEnabled);
            subscribeMsgSwitch.setChecked(editedSettings.getCustomEnabled());
            LiveToolsReporter.reportSubscribeMessageToggle(editedSettings.getCustomEnabled());
        } else if (view.getId() == R.id.donation_msg_switch_container) {
            boolean donationEnabled = !editedSettings.getAutoReplyEnabled();
            editedSettings.setAutoReplyEnabled(donationEnabled);
            donationMsgSwitch.setChecked(editedSettings.getAutoReplyEnabled());
            LiveToolsReporter.reportDonationMessageToggle(editedSettings.getAutoReplyEnabled());
        } else if (view.getId() == R.id.welcome_msg_switch_container) {
            boolean welcomeEnabled = !editedSettings.getScheduleEnabled();
            editedSettings.setScheduleEnabled(welcomeEnabled);
            welcomeMsgSwitch.setChecked(editedSettings.getScheduleEnabled());
            setWelcomeDurationVisible(editedSettings.getScheduleEnabled());
            setWelcomeDividerVisible(editedSettings.getScheduleEnabled());
            // Scrolls only when a section has just been revealed, so the new section comes into
            // view.
            if (editedSettings.getScheduleEnabled()) {
                scrollToBottom();
            }

            LiveToolsReporter.reportWelcomeMessageToggle(editedSettings.getScheduleEnabled());
        } else if (view.getId() == R.id.custom_reply_switch_container) {
            boolean customReplyEnabled = !editedSettings.getModeratorEnabled();
            editedSettings.setModeratorEnabled(customReplyEnabled);
            customReplySwitch.setChecked(editedSettings.getModeratorEnabled());
            setCustomReplyVisible(editedSettings.getModeratorEnabled());
            setLastItemMargin(editedSettings.getModeratorEnabled());
            if (editedSettings.getModeratorEnabled()) {
                scrollToBottom();
            }
            LiveToolsReporter.reportCustomMessageToggle(editedSettings.getModeratorEnabled());
        } else if (view.getId() == R.id.custom_reply_content_container) {
            // Set before launching, so the onStop caused by the editor covering this screen skips
            // the push. The result comes back through onActivityResult with request code 256.
            awaitingReplyResult = true;
            // Reads the stored text rather than the working copy, so the editor opens with the
            // last saved reply.
            customReplyText = LiveToolsPreferences.getRobotCustomReplyContent();
            CustomReplyEditActivity.start(this, customReplyText, 256);
        }
    }

    /**
     * Posted so the scroll runs after the layout pass that includes the newly visible section;
     * scrolling at once would use the old content height.
     */
    private void scrollToBottom() {
        mainScrollView.post(() -> {
            mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
        });
    }

    /**
     * Updates the flag, the switch and the section visibility together; nothing is reported or
     * pushed here.
     */
    private void setMessageRobotEnabled(boolean enabled) {
        editedSettings.setEnabled(enabled);
        messageRobotSwitch.setChecked(enabled);
        setSendMsgVisible(enabled);
    }

    private void setSendMsgVisible(boolean visible) {
        sendMsgContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCustomReplyVisible(boolean visible) {
        customReplyContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setWelcomeDurationVisible(boolean visible) {
        welcomeMsgDurationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Inverse of its argument: the divider is visible while welcome messages are off and hidden
     * while the duration row is shown.
     */
    private void setWelcomeDividerVisible(boolean visible) {
        welcomeMsgDivideLine.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds "name : message" with the name in the comment user color. With highlight, the text
     * starts with the placeholder "icon " and an image span covers its first four characters, 0 to
     * 4, leaving the space as a gap before the name.
     */
    private SpannableStringBuilder buildExampleMessage(String name, String message, boolean highlight) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString start = new SpannableString(name);

        if (highlight) {
            builder.append("icon ");
            int length = "icon ".length() - 1;
            CenteredImageSpan imgSpan = new CenteredImageSpan(MessageRobotActivity.this,
                    R.drawable.durec_robot_message_icon, ImageSpan.ALIGN_BASELINE);
            builder.setSpan(imgSpan, 0, length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        start.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.durec_live_comment_user_name_color)),
                0, start.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(start).append(" : ").append(message);
        return builder;
    }

    /**
     * Only request 256 with RESULT_OK is handled. The new text goes to the subtitle, the working
     * copy and the preferences at once; a canceled editor leaves everything unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 256) {
            customReplyText = data.getStringExtra("reply_extra_text");
            setCustomReplyText(customReplyText);
            setCustomReplyContent(editedSettings, customReplyText);
            LiveToolsPreferences.setRobotCustomReplyContent(customReplyText);
        }
    }

    /**
     * Writes the moderator channel id field directly, which is where the reply text is held.
     * Nothing happens when the settings or their moderator part is null.
     */
    private void setCustomReplyContent(RobotSettings settings, String content) {
        if (settings == null || settings.moderator == null) {
            return;
        }

        settings.moderator.channelId = content;
    }

    /**
     * Builds the confirm dialog once and keeps it in confirmDialog for later taps. OK checks the
     * network, then shows the spinner in place of the switch and requests a moderator id; cancel
     * only dismisses and reports. The switch itself changes only inside the request callback.
     */
    protected void showPanel() {
        LiveToolsReporter.reportRobotPermissionShow();
        if (confirmDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
            ((ImageView) contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_share_guide_dialog_img);
            contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
            ((TextView) contentView.findViewById(R.id.emoji_message)).setText(R.string.durec_enable_message_robot_confirm_tip);

            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            confirmDialog = builder.setTitle((String) null)
                    .setCustomView(contentView)
                    .setCancelable(true)
                    .setPositiveButton(R.string.durec_common_ok, (dialog, which) -> {
                        LiveToolsReporter.reportRobotPermissionOkClick();
                        dialog.dismiss();
                        // With no network the request is never made and the switch stays off.
                        if (!NetworkUtils.isNetworkAvailable(this, true)) {
                            ToastUtils.show(R.string.durec_network_error);
                            LiveToolsReporter.reportEnableMessageRobotFail("net work is not available");
                        } else {
                            setEnableLoading(true);
                            ChatRobotHelper.fetchModeratorId(new ChatRobotHelper.ChatIdCallback() {
                                @Override
                                public void onError(int errorCode) {
                                    Logger.info(TAG, "add moderator failed!");
                                    // Code 2 selects its own toast and report reason; any other
                                    // code gets the generic moderator failure. In both cases the
                                    // spinner is removed and the robot flag is left as it was.
                                    if (errorCode == 2) {
                                        ToastUtils.show(R.string.durec_robot_set_moderator_failed_live_not_enable);
                                        LiveToolsReporter.reportEnableMessageRobotFail("live streaming not enable");
                                    } else {
                                        ToastUtils.show(R.string.durec_robot_set_moderator_failed);
                                        LiveToolsReporter.reportEnableMessageRobotFail("authorize moderator failed");
                                    }
                                    setEnableLoading(false);
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    setEnableLoading(false);
                                    setMessageRobotEnabled(true);
                                    LiveToolsReporter.reportEnableMessageRobotSuccess();
                                }
                            });
                        }
                    }).setNegativeButton(R.string.durec_common_cancel, (dialog, which) -> {
                        dialog.dismiss();
                        LiveToolsReporter.reportEnableMessageRobotFail("cancel authorize moderator");
                    }).build();
        }

        // Keeps a second tap from calling show on a dialog that is already on screen.
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    /**
     * Runs on every onStart. A cached channel name is used directly; otherwise the channel is
     * fetched, and "Streamer" is used when none comes back or the fetch fails.
     */
    private void loadWelcomeMessage() {
        String token = YoutubeSettings.getInstance().getChannelName();
        if (token == null) {
            LiveAuthHelper.fetchChannel(new LiveAuthHelper.AuthCallback() {
                @Override
                public void onChannelLoaded(LiveAuthHelper.ChannelInfo channelInfo) {
                    setWelcomeMessage(channelInfo.getChannelTitle());
                }

                @Override
                public void onEmpty() {
                    setWelcomeMessage("Streamer");
                }

                @Override
                public void onFailure(Exception exception) {
                    setWelcomeMessage("Streamer");
                }
            });
        } else {
            setWelcomeMessage(token);
        }
    }

    /**
     * Fills the welcome hint string with the streamer name and the bracketed donation link.
     */
    private void setWelcomeMessage(String streamer) {
        String donationLink = buildDonationLink();
        String message = getResources().getString(R.string.durec_welcome_message_hint, streamer, donationLink);
        welcomeMsgSubtitle.setText(message);
    }

    /**
     * Wraps the link resource in angle brackets for the hint text.
     */
    private String buildDonationLink() {
        return "<" + getResources().getString(R.string.donation_link) + ">";
    }

    /**
     * Sends the given settings to the server. The baseline's enabled value is captured when the
     * callback is created, so a failure restores that preference to its value before this push,
     * since onBackPressed may already have written the edited value.
     */
    private void pushSettings(RobotSettings settings) {
        Logger.info(TAG, "applyMessageRobotSettings");
        ChatRobotHelper.updateRobotSettings(settings, new ChatRobotHelper.RobotUpdateCallback() {
            boolean enabled = currentSettings.enabled;

            @Override
            public void onSuccess() {
                // Saves the working copy without the reply text, which was already stored when it
                // was edited.
                saveSettings(false, editedSettings);
                Logger.info(TAG, "applyMessageRobotSettings success");
            }

            @Override
            public void onFailure(String errorMessage) {
                LiveToolsPreferences.setMessageRobotEnabled(enabled);
                // Local broadcast of this action string; it reaches only receivers inside this app
                // that registered for it.
                Intent intent = new Intent("action_message_robot_settings_failed");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                ToastUtils.show(R.string.durec_message_robot_info_save_failed);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadWelcomeMessage();
    }

    /**
     * Used just before a push: an empty reply text is replaced with the default content, so the
     * server receives the same text the subtitle shows.
     */
    private void fillDefaultCustomContent(RobotSettings settings) {
        if (settings == null || settings.moderator == null) {
            return;
        }

        if (TextUtils.isEmpty(settings.moderator.channelId)) {
            Logger.info(TAG, "set default content " + defaultCustomContent);
            settings.setModeratorChannelId(defaultCustomContent);
        }
    }

    /**
     * Stores the edited enabled flag right away. The full push happens later in onStop, and
     * pushSettings restores the old value if that push fails.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LiveToolsPreferences.setMessageRobotEnabled(editedSettings.getEnabled());
    }

    /**
     * Every stop, including leaving for the reply editor or pressing back, goes through
     * saveChangesIfNeeded.
     */
    @Override
    protected void onStop() {
        super.onStop();
        saveChangesIfNeeded();
    }

    /**
     * Pushes only when the working copy differs from the baseline and no reply edit is pending. A
     * pending flag is cleared without pushing, so the next stop after returning from the editor
     * pushes the collected changes, including the new text.
     */
    private void saveChangesIfNeeded() {
        if (isSettingsChanged() && !awaitingReplyResult) {
            Logger.info(TAG, "update change setting.");
            fillDefaultCustomContent(editedSettings);
            pushSettings(editedSettings);
        } else if (awaitingReplyResult) {
            awaitingReplyResult = false;
        }
    }

    /**
     * Created lazily by showPanel and reused afterwards; it stays null until the main switch is
     * first tapped on.
     */
    private CustomDialog confirmDialog;
}
