/*
 * Runs the screen where a user names and starts a multicast live stream and picks the Facebook
 * target it goes to: a page, a group or a privacy level. onCreate builds a MultiCastConfig and a
 * FacebookLiveSession, hands the config to LiveStreamManager, then restores the saved group list
 * and target from FbLiveSettings. Starting passes both objects to a MultiCastStarter through
 * LiveStreamManager.prepare, and liveStartCallback turns the manager's results back into UI state.
 * Target choices made in TargetDialog update the session and are saved at once, while the group
 * list is saved only in onDestroy. Leaving without going live resets the platform selection.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.ConnectionQuality;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettingActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbTargetJson;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog.TargetDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager.FacebookLiveAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.stream.MultiCastConfig;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.multicast.stream.MultiCastStarter;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.livetarget.SubTarget;
import com.tordefen.screenrecorder.screen.recorder.utils.CostStats;
import com.tordefen.screenrecorder.screen.recorder.utils.GlideCacheKey;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MultiCastCreateLiveActivity extends AffinityActivity implements View.OnClickListener {
    private EditText streamNameInput;
    private ImageView accountPhoto;
    private TextView promptText;
    private TextView startButton;
    private View liveSettingsButton;
    private View closeButton;
    private View loadingView;
    private RelativeLayout targetContainer;
    private ImageView targetIcon;
    private CardView targetAvatarContainer;
    private TextView targetText;
    /**
     * Length of the name field after the last edit, used to spot the change from empty to
     * non-empty.
     */
    private int lastNameLength = 0;
    /**
     * True after a failed start, so the start button reads retry and a press is logged as a retry.
     */
    private boolean startFailed = false;

    private View youtubeToggle;
    private View twitchToggle;
    private View facebookToggle;

    private FacebookLiveSession facebookLiveManager;
    private FacebookLiveSettings facebookHelper;
    /**
     * Page and privacy choices for TargetDialog, replaced whenever the dialog reports loaded
     * pages.
     */
    private List<SubTarget> targetChoices;
    /**
     * Group list shown in TargetDialog; once getTargetList has run, index 0 holds the add-group
     * entry and real groups follow it.
     */
    private List<SubTarget> groupTargets;
    private ChatCallback accountIconListener;
    private MultiCastConfig multiCastConfig;

    /**
     * Title used for the most recent start, taken from the input or, if that is empty, from its
     * hint.
     */
    private String liveName;

    /**
     * Opens this screen from any context; FLAG_ACTIVITY_NEW_TASK lets a non-activity context
     * launch it, and the PendingIntent is sent at once with request code 2.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MultiCastCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            // ignore
        }
    }

    /**
     * Every later step first checks this, because the screen only makes sense while multicast is
     * the chosen platform.
     */
    private static boolean isMultiCastSelected() {
        return PlatformSelector.getSelected() == PlatformSelector.PlatformType.MULTICAST;
    }

    @Override
    protected String validateAlias() {
        return "multicast";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.durec_multi_create_live_layout);

        // The config is registered with LiveStreamManager before anything else, so onStart's
        // bindStatus and the later prepare both see this activity's config.
        multiCastConfig = new MultiCastConfig();
        facebookLiveManager = new FacebookLiveSession();
        LiveStreamManager.getInstance(this).setLiveInfo(multiCastConfig);

        youtubeToggle = findViewById(R.id.enable_youtube);
        // YouTube starts selected only if a non-empty value is stored under key 1, and Twitch
        // under key 4; Facebook always starts selected.
        youtubeToggle.setSelected(!TextUtils.isEmpty(LiveToolsPreferences.getUnavailableValue(1)));

        twitchToggle = findViewById(R.id.enable_twitch);
        twitchToggle.setSelected(!TextUtils.isEmpty(LiveToolsPreferences.getUnavailableValue(4)));

        facebookToggle = findViewById(R.id.enable_facebook);
        facebookToggle.setSelected(true);

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A YouTube or Twitch press is refused with a toast while its stored value is
                // empty, so those toggles cannot change until that value exists; the Facebook
                // toggle always flips.
                if (v == youtubeToggle) {
                    if (TextUtils.isEmpty(LiveToolsPreferences.getUnavailableValue(1))) {
                        ToastUtils.show("必须先使用youtube开一次直播");
                        return;
                    }
                } else if (v == twitchToggle) {
                    if (TextUtils.isEmpty(LiveToolsPreferences.getUnavailableValue(4))) {
                        ToastUtils.show("必须先使用twitch开一次直播");
                        return;
                    }
                }
                // Flips the toggle's selected state.
                boolean isSelected = v.isSelected() ? false : true;
                v.setSelected(isSelected);
            }
        };

        youtubeToggle.setOnClickListener(click);
        twitchToggle.setOnClickListener(click);
        facebookToggle.setOnClickListener(click);

        // The toggles are set up before this check, but the rest of the views and listeners are
        // only built when multicast is selected; otherwise the screen closes here.
        if (!isMultiCastSelected()) {
            Logger.info("mccla", "Current platform is not multicast, quit!");
            finish();
            return;
        }

        facebookHelper = new FacebookLiveSettings(this);
        streamNameInput = findViewById(R.id.live_stream_name);
        accountPhoto = findViewById(R.id.live_account_photo);
        startButton = findViewById(R.id.live_start_button);
        liveSettingsButton = findViewById(R.id.live_settings);
        closeButton = findViewById(R.id.live_close);
        promptText = findViewById(R.id.live_stream_prompt);
        loadingView = findViewById(R.id.loading_view);
        targetContainer = findViewById(R.id.live_stream_target_container);
        targetIcon = findViewById(R.id.live_stream_target_icon);
        targetAvatarContainer = findViewById(R.id.live_stream_target_avatar_container);
        targetText = findViewById(R.id.live_stream_target);

        startButton.setOnClickListener(this);
        liveSettingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        targetContainer.setOnClickListener(this);
        // Order matters: getTargetList creates groupTargets with its add-group entry,
        // loadSavedGroups appends to that list, and restoreTarget then checks a saved group
        // against it.
        getTargetList();
        loadSavedGroups();
        restoreTarget();
        // The hint doubles as the default title, because startLiveStream falls back to it when the
        // field is empty.
        streamNameInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        streamNameInput.setOnClickListener(this);
        streamNameInput.addTextChangedListener(new TextWatcher() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Strips angle brackets; if anything was removed, the cleaned text is written back
                // and the caret is moved to the end. The setText call re-enters this watcher, but
                // the text is clean by then, so it does not loop.
                String newName = removeIllegalChars(s.toString());
                if (!TextUtils.equals(newName, s.toString())) {
                    ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip,
                            "< >"));
                    streamNameInput.setText(newName);
                    streamNameInput.setSelection(streamNameInput.length());
                }
                // Logs a title event each time the field goes from empty to non-empty: typing "a"
                // into an empty field logs once, and clearing it and typing again logs again.
                if (lastNameLength == 0 && streamNameInput.length() != 0) {
                    LiveEventLogger.logTitle("Facebook");
                }
                lastNameLength = streamNameInput.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignore
            }
        });
        // The logout broadcast closes the screen; it is unregistered in onDestroy.
        registerLogoutReceiver();

        // Receives an account photo URL: an empty URL shows the default large icon, and any other
        // URL is loaded with a cache signature keyed on that URL. It is added in onStart and
        // removed in onStop.
        accountIconListener = new ChatCallback() {
            @Override
            public void onMessage(String url) {
                if (accountPhoto != null) {

                    if (TextUtils.isEmpty(url)) {
                        accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
                    } else {
                        ImageLoader.with(MultiCastCreateLiveActivity.this)
                                .load(url)
                                .signature(new GlideCacheKey(url))
                                .placeholder(R.drawable.durec_live_default_icon_big)
                                .error(R.drawable.durec_live_default_icon_big)
                                .into(accountPhoto);
                    }
                }
            }
        };
    }

    /**
     * Rebuilds the target label, avatar and session from the saved target JSON. A page sets the
     * session account, a saved group sets the session user, a privacy string sets neither, and
     * anything else falls back to EVERYONE.
     */
    private void restoreTarget() {
        String json = FbLiveSettings.getInstance().getTarget();
        Object targetLocal = FbTargetJson.parseTarget(json);
        if (targetLocal instanceof FacebookAccount) {
            FacebookAccount targetPage = (FacebookAccount) targetLocal;
            Logger.info("mccla", "targetLocal is page = " + targetPage.toString());
            targetText.setText(targetPage.name);
            targetAvatarContainer.setVisibility(View.VISIBLE);
            loadTargetIcon(targetPage.avatarUrl);
            facebookLiveManager.setAccount(targetPage);
            facebookLiveManager.setUser((FacebookLiveUser) null);
        } else if (targetLocal instanceof FacebookLiveUser) {
            FacebookLiveUser targetGroup = (FacebookLiveUser) targetLocal;
            Logger.info("mccla", "targetLocal is group = " + targetGroup.toString());
            // A saved group is kept only if its id is non-empty and matches a FacebookLiveUser in
            // groupTargets; otherwise resetTarget restores the default target.
            boolean isInList = false;
            if (!TextUtils.isEmpty(targetGroup.id) && groupTargets != null) {
                for (SubTarget groupTarget : groupTargets) {
                    if (groupTarget == null) {
                        continue;
                    }
                    if (groupTarget.value instanceof FacebookLiveUser) {
                        FacebookLiveUser tmpGroup = (FacebookLiveUser) groupTarget.value;
                        if (targetGroup.id.equals(tmpGroup.id)) {
                            isInList = true;
                            break;
                        }
                    }
                }
            }

            if (!isInList) {
                resetTarget();
            } else {
                targetText.setText(targetGroup.name);
                targetAvatarContainer.setVisibility(View.VISIBLE);
                loadTargetIcon(targetGroup.avatarUrl);
                facebookLiveManager.setAccount((FacebookAccount) null);
                facebookLiveManager.setUser(targetGroup);
            }
        } else if (targetLocal instanceof String) {
            // A saved privacy string is also written back as the current privacy, so both settings
            // agree.
            targetText.setText(facebookHelper.getPrivacyLabel((String) targetLocal));
            FbLiveSettings.getInstance().setPrivacy((String) targetLocal);
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            Logger.info("mccla", "targetLocal is privacy = " + targetLocal);
            facebookLiveManager.setUser((FacebookLiveUser) null);
            facebookLiveManager.setAccount((FacebookAccount) null);
        } else {
            targetText.setText(facebookHelper.getPrivacyLabel("EVERYONE"));
            FbLiveSettings.getInstance().setPrivacy("EVERYONE");
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            Logger.info("mccla", "targetLocal is unknown ! !");
            facebookLiveManager.setUser((FacebookLiveUser) null);
            facebookLiveManager.setAccount((FacebookAccount) null);
        }
    }

    /**
     * Appends saved groups after the add-group entry; it needs getTargetList to have run first,
     * because groupTargets is used without a null check.
     */
    private void loadSavedGroups() {
        String groupsJson = FbLiveSettings.getInstance().getGroupTarget();
        List<SubTarget> targets = FbTargetJson.parseGroupList(groupsJson);
        if (targets != null) {
            groupTargets.addAll(targets);
        }
    }

    /**
     * Saves the whole list, including the add-group entry, as JSON; onDestroy calls it, so groups
     * added during the session persist only when the activity is destroyed.
     */
    private void saveGroups() {
        if (groupTargets != null) {
            String data = FbTargetJson.groupsToJson(groupTargets);
            FbLiveSettings.getInstance().setGroupTarget(data);
        }
    }

    /**
     * Loads the target avatar, with the small default icon used as placeholder and on error.
     */
    private void loadTargetIcon(String targetUrl) {
        ImageLoader.with(this).load(targetUrl).error(R.drawable.durec_live_default_icon_small).placeholder(R.drawable.durec_live_default_icon_small).into(targetIcon);
    }

    /**
     * Removes every '<' and '>': "a<b>c" becomes "abc". Other characters are kept.
     */
    public static String removeIllegalChars(String fileName) {

        String reg = "[<>]";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(fileName);
        return m.replaceAll("");
    }


    @Override
    public String getActivityAlias() {
        return "FacebookCreateLiveActivity";
    }

    /**
     * With no network it only shows a toast. When getSimpleNetworkType returns 4, the user must
     * confirm in a dialog first. In every other case the start begins at once.
     */
    private void onStartClicked() {
        //check network status
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLong(R.string.durec_failed_to_stream_live_with_no_network);

        } else if (NetworkUtils.getSimpleNetworkType(this) == 4) {
            showMobileNetworkDialog(this);
            LiveEventLogger.logNoWifi("Facebook");
        } else {
            startLiveStream();
        }
    }

    private void prepareStart() {
    }

    /**
     * Reuses the emoji dialog layout with its title hidden to show a mobile-network warning.
     * Confirm starts the stream, cancel only closes the dialog, and both choices are logged.
     */
    private void showMobileNetworkDialog(Context context) {
        View contentView = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView tip = contentView.findViewById(R.id.emoji_icon);
        tip.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        TextView message = contentView.findViewById(R.id.emoji_message);
        message.setText(R.string.durec_use_mobile_network_with_live_stream);

        new CustomDialog.Builder(context)
                .setCustomView(contentView)
                .setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLiveStream();
                        dialog.dismiss();
                        LiveEventLogger.logNoWifiOk("Facebook");
                    }
                })
                .setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LiveEventLogger.logNoWifiCancel("Facebook");
                    }
                })
                .setCancelable(true)
                .show();

    }

    /**
     * Checks the platform again, because the mobile-network dialog can confirm after the selection
     * has changed.
     */
    private void startLiveStream() {
        if (!isMultiCastSelected()) {
            return;
        }

        String title = streamNameInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            title = streamNameInput.getHint().toString();
        }
        liveName = title;
        Logger.info("mccla", "Start live:" + liveName);
        // Clears the failure flag and locks the UI before connecting; the listener callbacks
        // unlock it again.
        startFailed = false;
        updateUI(true, R.string.durec_connecting_to_facebook);
        prepareStart();

        //start to connect server
        Context context = getApplicationContext();
        // The same title goes to both the multicast config and the Facebook session before the
        // starter is built from them; LiveStreamManager then prepares the start and reports back
        // through liveStartCallback.
        multiCastConfig.setTitle(title);
        facebookLiveManager.setTitle(title);
        MultiCastStarter starter = new MultiCastStarter(context,
                multiCastConfig, facebookLiveManager);
        LiveStreamManager.getInstance(context).prepare(starter);
    }

    /**
     * When running is true, it hides the start and settings controls, disables editing and shows
     * the spinner. When false, it restores them and stops the spinner. A negative stringId, as -1
     * from onStartCancelled, clears the prompt.
     */
    private void updateUI(boolean running, int stringId) {
        Logger.info("mccla", "updateUI " + running);
        if (running) {
            liveSettingsButton.setVisibility(View.GONE);
            startButton.setVisibility(View.INVISIBLE);
            promptText.setVisibility(View.VISIBLE);
            streamNameInput.setEnabled(false);
            targetContainer.setEnabled(false);
            startLoadingAnimation();

        } else {
            startButton.setVisibility(View.VISIBLE);
            liveSettingsButton.setVisibility(View.VISIBLE);
            streamNameInput.setEnabled(true);
            targetContainer.setEnabled(true);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
        if (stringId >= 0) {
            promptText.setText(stringId);
        } else {
            promptText.setText("");
        }
        // The button label only changes while the button is actually shown, which is never in the
        // running state because the button is then INVISIBLE.
        int startHint = startFailed ? R.string.durec_common_retry : R.string.durec_common_start;
        if (startButton.isShown()) {
            startButton.setText(startHint);
        }
    }

    /**
     * Spins the loading view counter-clockwise, one full turn every 500 ms, forever; the old
     * animation is cleared first so repeated calls do not stack.
     */
    public void startLoadingAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        loadingView.clearAnimation();
        loadingView.startAnimation(rotateAnimation);
        loadingView.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View v) {
        if (v == startButton) {
            if (startFailed) {
                LiveEventLogger.logRetry("Facebook");
            } else {
                LiveEventLogger.logStartClick("Facebook");
            }
            // A start is refused while a recording is in progress; the press is still logged
            // above.
            if (RecordingState.recording) {
                ToastUtils.showLong(R.string.durec_can_not_start_live_while_record);
            } else {
                onStartClicked();
            }
        } else if (v == liveSettingsButton) {
            FacebookLiveSettingActivity.start(this);
            LiveEventLogger.logSettings("Facebook");
        } else if (v == closeButton) {
            onExit();
        } else if (v == targetContainer) {
            // The dialog works on the same session object and gets the live choice and group
            // lists, so its edits and the listener callbacks change this screen's state directly.
            TargetDialog dialog = new TargetDialog(this, facebookLiveManager);
            dialog.setListener(targetSelectListener);
            dialog.setLists(getChoiceList(), getTargetList());
            dialog.show();
            LiveEventLogger.logPrivacyChange();

        }
    }

    /**
     * Turns a target into JSON for saving; if FbTargetJson cannot build an object for it, the
     * default target JSON is saved instead.
     */
    private String targetToString(Object target) {
        String jsonTarget = null;
        JSONObject jo = FbTargetJson.toTargetJson(target);
        if (jo != null) {
            jsonTarget = jo.toString();
        } else {
            jsonTarget = FbTargetJson.defaultTargetJson();
        }
        return jsonTarget;
    }

    /**
     * Applies TargetDialog choices. Each clears the prompt, updates the label and avatar, sets the
     * session to exactly one of account, user or neither, and saves the target.
     */
    TargetDialog.Listener targetSelectListener = new TargetDialog.Listener() {
        @Override
        public void onGroupChosen(FacebookLiveUser group) {
            if (group != null) {
                Logger.info("mccla", "onGroupSelected:" + group);
                promptText.setText("");
                selectGroup(group);
                // A chosen group is inserted at index 1, right after the add-group entry, unless
                // containsGroup reports it is already there.
                if (!containsGroup(groupTargets, group.id)) {
                    SubTarget groupTarget = new SubTarget();
                    groupTarget.type = 4;
                    groupTarget.displayName = group.name;
                    groupTarget.value = group;
                    groupTargets.add(1, groupTarget);
                }
            }
        }

        @Override
        public void onPageChosen(Object object, String title) {
            promptText.setText("");
            // Page choices here are privacy strings, so they are saved both as the privacy and as
            // the target; the session loses any account and user.
            FbLiveSettings.getInstance().setPrivacy((String) object);
            FbLiveSettings.getInstance().setTarget(targetToString(object));
            Logger.info("mccla", "saved privacy is = " + FbLiveSettings.getInstance().getPrivacy());
            targetText.setText(title);
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            facebookLiveManager.setAccount((FacebookAccount) null);
            facebookLiveManager.setUser((FacebookLiveUser) null);
            targetText.requestLayout();

        }

        @Override
        public void onAccountChosen(Object object, String title) {
            promptText.setText("");
            targetText.setText(title);
            targetAvatarContainer.setVisibility(View.VISIBLE);
            // The chosen object must be a FacebookAccount; it becomes the session account and the
            // user is cleared.
            loadTargetIcon(((FacebookAccount) object).avatarUrl);
            facebookLiveManager.setAccount((FacebookAccount) object);
            FbLiveSettings.getInstance().setTarget(targetToString(object));
            facebookLiveManager.setUser((FacebookLiveUser) null);
            targetText.requestLayout();
        }

        @Override
        public void onGroupPicked(Object object, String title) {
            promptText.setText("");
            selectGroup((FacebookLiveUser) object);
        }

        @Override
        public void onDialogReady() {

        }

        @Override
        public void onNoMatchingGroup() {
            // The dialog found no matching group, so the target falls back to the default.
            resetTarget();

        }

        @Override
        public void onPagesLoaded(List<SubTarget> targets) {
            // Stores the dialog's loaded list, which getChoiceList then returns on the next
            // opening.
            targetChoices = targets;

        }
    };

    /**
     * Returns false only when the list is non-null, the id is non-empty and no FacebookLiveUser
     * entry has that id; a null list or an empty id gives true, so no group is inserted.
     */
    private boolean containsGroup(List<SubTarget> groupTargets, String gid) {
        if (groupTargets != null && !TextUtils.isEmpty(gid)) {
            boolean isContain = false;
            for (SubTarget t : groupTargets) {
                if (t.value instanceof FacebookLiveUser) {
                    FacebookLiveUser user = (FacebookLiveUser) t.value;
                    if (gid.equals(user.id)) {
                        isContain = true;
                        Logger.info("mccla", "has add this group 2 list");
                        break;
                    }
                }
            }
            if (!isContain) {
                Logger.info("mccla", "list do not contain this group");
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a group the only target: the session user is set, the account is cleared, and the
     * choice is saved. A null group changes nothing.
     */
    private void selectGroup(FacebookLiveUser group) {
        if (group != null) {
            targetText.setText(group.name);
            targetText.requestLayout();
            targetAvatarContainer.setVisibility(View.VISIBLE);
            loadTargetIcon(group.avatarUrl);
            facebookLiveManager.setAccount((FacebookAccount) null);
            facebookLiveManager.setUser(group);
            FbLiveSettings.getInstance().setTarget(targetToString(group));
        }
    }

    /**
     * Creates the group list on first use with the add-group entry at index 0, whose value is a
     * drawable id and not a group; later calls return the same list.
     */
    private List<SubTarget> getTargetList() {
        if (groupTargets == null) {
            groupTargets = new ArrayList<SubTarget>();
            SubTarget targetAdd = new SubTarget();
            targetAdd.type = 5;
            targetAdd.displayName = getString(R.string.durec_add_group);
            targetAdd.value = R.drawable.durec_fb_live_add_group_icon;
            groupTargets.add(targetAdd);
        }
        return groupTargets;
    }

    private List<SubTarget> getChoiceList() {
        if (targetChoices == null) {
            targetChoices = new ArrayList<SubTarget>();
        }

        return targetChoices;
    }

    /**
     * While idle, shown by a visible start button, it leaves the screen; during a start it asks
     * LiveStreamManager to cancel and keeps the screen open. Both cases log whether the manager
     * was live or prepared.
     */
    private void onExit() {
        LiveEventLogger.logTitleClose("Facebook", LiveStreamManager.getInstance(this).isLive() || LiveStreamManager.getInstance(this).isPrepared());
        if (startButton.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            LiveStreamManager.getInstance(this).cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may change the platform while this one is in the background, so it is
        // checked again on every resume.
        if (!isMultiCastSelected()) {
            Logger.info("mccla", "Current platform is not multicast, quit!");
            finish();
        }
    }

    /**
     * Listeners are added here, and bindStatus is given the live info that onCreate set on the
     * manager.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerListeners();
        FacebookLiveAccountManager fbManager = FacebookLiveAccountManager.getInstance();
        fbManager.addCallback(accountIconListener);
        fbManager.bindStatus(LiveStreamManager.getInstance(this).getLiveInfo());
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (accountIconListener != null) {
            FacebookLiveAccountManager.getInstance().removeCallback(accountIconListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
        unregisterListeners();
        // Saves the group list last, after listeners and fetching are torn down; saveGroups skips
        // a null list, as after the early exit in onCreate.
        FacebookLiveAccountManager.getInstance().resetFetching();
        saveGroups();
    }

    /**
     * Clears the platform selection on any exit unless the manager reports a live stream, so a
     * stream that did start keeps multicast selected.
     */
    @Override
    public void finish() {
        super.finish();
        if (isMultiCastSelected() && !LiveStreamManager.getInstance(this).isLive()) {
            PlatformSelector.reset(this);
        }
    }

    private void registerLogoutReceiver() {
        // Listens only on the in-process LocalBroadcastManager for the LIVE_LOGOUT action.
        IntentFilter filter = new IntentFilter("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("LIVE_LOGOUT".equals(action)) {
                finish();
            }
        }
    };

    /**
     * Back behaves like the close button, so it cancels a start in progress instead of leaving.
     */
    @Override
    public void onBackPressed() {
        onExit();
    }

    LiveStreamManager.LiveStreamListener liveStartCallback = new LiveStreamManager.LiveStreamListener() {

        @Override
        public void onLiveStop(AccountListener info) {

        }

        // Each failure callback unlocks the UI with its own prompt; startFailed decides whether
        // the button then reads retry or start.
        @Override
        public void onNeedLogin() {
            Logger.info("mccla", "need to login.");
            Logger.info("mccla", "lack of authority");
            startFailed = true;
            updateUI(false, R.string.durec_facebook_live_authorize_prompt);
        }

        @Override
        public void onStartCancelled() {
            Logger.info("mccla", " live start cancelled");
            startFailed = false;
            updateUI(false, -1);
        }

        @Override
        public void onConnectFailed() {
            Logger.info("mccla", "onConnectServerFailed");
            startFailed = true;
            updateUI(false, R.string.durec_failed_to_connect_facebook);
        }

        @Override
        public void onNeedMobilePermission() {
            startFailed = true;
            updateUI(false, R.string.durec_no_permission_tip);
        }

        // On success: start timing, stop services with id 2, show the success prompt, log the
        // connection and target type, close the screen, then start services with id 16.
        @Override
        public void onLiveBegin(AccountListener info) {
            Logger.info("mccla", "live start");
            CostStats.startTask(CostStats.facebookLive);
            ServiceController.stopServices(2);
            updateUI(false, R.string.durec_success_to_connected_facebook);
            LiveEventLogger.logFacebookConnectSuccess();
            LiveEventLogger.logPrivacy("Facebook", getTargetType());
            finish();
            ServiceController.startServices(16, null);
        }

        @Override
        public void onStartFailed(int errorCode, Exception e) {
            // For error code 16, the current group is removed from the list before resetTarget
            // clears the session user, because removeUnreachableGroup needs that user to find it.
            // The prompt depends on whether a group was the target, and the button stays "start".
            if (errorCode == 16) {
                Logger.info("mccla", " lack live permission");
                removeUnreachableGroup();
                startFailed = false;
                if (facebookLiveManager.hasUser()) {
                    updateUI(false, R.string.durec_no_permission_to_live_in_group);
                } else {
                    updateUI(false, R.string.durec_facebook_live_lack_publish_permission);
                }
                resetTarget();
            } else {
                ToastUtils.showLong(R.string.durec_failed_to_connect_facebook);
                Logger.info("mccla", "failed to live start");
                startFailed = true;
                updateUI(false, R.string.durec_failed_to_connect_facebook);
            }
            // Ends the timing on every failure path and logs it only when the reported cost is
            // positive.
            int cost = CostStats.endTask(CostStats.facebookLive);
            if (cost > 0) {
                LiveEventLogger.logQuota("Facebook", cost);
            }
        }

        @Override
        public void onStatus(ConnectionQuality quality, String msg) {

        }
    };

    /**
     * Builds the analytics label from the saved target: a page named "X" gives "page_X", and a
     * group gives "group_" plus its name. ALL_FRIENDS, FRIENDS_OF_FRIENDS and SELF map to friends
     * labels or "only me", and any other value, or an unparsed target, gives "public".
     */
    private String getTargetType() {
        String type = "public";
        Object targetLocal = FbTargetJson.parseTarget(FbLiveSettings.getInstance().getTarget());
        if (targetLocal instanceof FacebookAccount) {
            type = "page_" + ((FacebookAccount) targetLocal).name;
        } else if (targetLocal instanceof FacebookLiveUser) {
            type = "group_" + ((FacebookLiveUser) targetLocal).name;
        } else if (targetLocal instanceof String) {
            String privacy = (String) targetLocal;
            type = "";
            if ("ALL_FRIENDS".equals(privacy)) {
                type += "friends";
            } else if ("FRIENDS_OF_FRIENDS".equals(privacy)) {
                type += "friends of friends";
            } else if ("SELF".equals(privacy)) {
                type += "only me";
            } else {
                type += "public";
            }
        } else {
            type = "";
            type += "public";
        }
        return type;
    }

    /**
     * Puts everything back to the EVERYONE default: saved privacy and target, label, hidden
     * avatar, and a session with no account, user or live video id.
     */
    private void resetTarget() {
        FbLiveSettings.getInstance().setPrivacy("EVERYONE");
        FbLiveSettings.getInstance().setTarget(FbTargetJson.defaultTargetJson());
        targetText.setText(facebookHelper.getPrivacyLabel("EVERYONE"));
        targetText.requestLayout();
        targetAvatarContainer.setVisibility(View.INVISIBLE);
        facebookLiveManager.setAccount((FacebookAccount) null);
        facebookLiveManager.setUser((FacebookLiveUser) null);
        facebookLiveManager.setLiveVideoId(null);
    }

    /**
     * Removes the current group target from the group list when live in that group is not permitted.
     */
    private void removeUnreachableGroup() {
        if (facebookLiveManager.hasUser() && groupTargets != null) {
            FacebookLiveUser user = facebookLiveManager.getUser();
            SubTarget unReachableGroup = null;
            for (SubTarget t : groupTargets) {
                // Only type-4 entries are compared, which skips the add-group entry at index 0;
                // the first one whose group id matches the session user is removed.
                if (t.type != 4) {
                    continue;
                }
                FacebookLiveUser gp = (FacebookLiveUser) t.value;
                if (user.id.equals(gp.id)) {
                    unReachableGroup = t;
                    break;
                }
            }
            if (unReachableGroup != null) {
                groupTargets.remove(unReachableGroup);
            }
        }
    }

    /**
     * onStart adds these and onDestroy removes them, so the stream listener stays attached while
     * the activity is stopped.
     */
    private void registerListeners() {
        LiveStreamManager.getInstance(this).addListener(this.liveStartCallback);
        LiveFloatWindowManager.getInstance(this).register();
    }

    private void unregisterListeners() {
        LiveStreamManager.getInstance(this).removeListener(this.liveStartCallback);
        // hide the floating window when nothing is live and no platform is selected
        if (!LiveFloatWindowManager.getInstance(this).isShowing()
                && PlatformSelector.getSelected() == PlatformSelector.PlatformType.UNSELECTED) {
            // The floating window is unregistered only when it is not showing and no platform is
            // selected.
            LiveFloatWindowManager.getInstance(this).unregister();
        }
    }
}
