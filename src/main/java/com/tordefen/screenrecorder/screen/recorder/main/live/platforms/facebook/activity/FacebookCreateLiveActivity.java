/*
 * Runs the screen where a Facebook live stream is set up: the user enters a title, picks where to
 * stream (a privacy level, a page account or a group) and starts or cancels the connection. The
 * chosen target is kept in three places that the code keeps in step: the label and avatar views,
 * the shared FacebookLiveSession, and the target JSON stored through FbLiveSettings. Pressing
 * start checks recording state and the network, then hands a FacebookLiveRequest built from the
 * session to LiveStreamManager. Results come back through liveStreamListener, which either
 * restores an editable UI with a retry or error prompt, or finishes the activity once the live
 * stream begins. The group list is read from settings in onCreate, grows as groups are chosen, and
 * is written back in onDestroy.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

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
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbTargetJson;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog.TargetDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager.FacebookLiveAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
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
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Uses a single click listener for every tappable view and tells them apart by identity in
 * onClick.
 */
public class FacebookCreateLiveActivity extends AffinityActivity implements View.OnClickListener{
    private static final String TAG = "fbcla";

    private EditText streamNameInput;
    private TextView startButton;
    private TextView promptText;
    private View settingsButton;
    private View loadingView;
    private ImageView accountPhoto;
    private View closeButton;
    private RelativeLayout targetContainer;
    private ImageView targetIcon;
    private TextView targetText;
    /**
     * Length of the title after the last edit, so the title analytics event fires only when the
     * field goes from empty to non-empty.
     */
    private int previousLength = 0;
    /**
     * Set when the last attempt failed in a way worth retrying; it makes the start button read
     * "retry" and logs a retry click instead of a start click.
     */
    private boolean retryMode = false;
    private ChatCallback chatCallback;
    private CardView targetAvatarContainer;

    /**
     * Launches through a PendingIntent with request code 2 and FLAG_UPDATE_CURRENT, so a later
     * call reuses that PendingIntent with the new intent; if the send is cancelled, nothing is
     * launched and no error is reported.
     */
    public static void start(Context context){
        Intent intent = new Intent(context, FacebookCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    private static boolean isFacebookPlatform() {
        return PlatformSelector.getSelected()
                == PlatformSelector.PlatformType.FACEBOOK;
    }

    @Override
    protected String validateAlias() {
        return "facebook";
    }

    /**
     * Created in onCreate and used for privacy labels only.
     */
    private FacebookLiveSettings liveSettings;
    /**
     * Session shared with LiveStreamManager from onCreate on; the target handlers below set its
     * account or user, and startLiveStream adds the title before the request is built.
     */
    private FacebookLiveSession liveSession;
    /**
     * Closes the screen when a local LIVE_LOGOUT broadcast arrives; registered in onCreate and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LIVE_LOGOUT".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Group choices shown in the target dialog; index 0 is always the "add group" entry created by
     * getSubTargets, and chosen groups are inserted after it.
     */
    private List<SubTarget> subTargets;
    /**
     * Page choices, empty until the target dialog reports loaded pages through onPagesLoaded.
     */
    private List<SubTarget> pageTargets;


    @Override
    protected void onCreate(Bundle inst) {
        super.onCreate(inst);
        setContentView(com.tordefen.screenrecorder.editor.R.layout.durec_facebook_create_live_layout);
        // The check runs after the layout is set but before any field is created, so a wrong
        // platform leaves the session, settings and views unset and the activity just finishes.
        if(!isFacebookPlatform()){
            Logger.info(TAG,"Current platform is not facebook, quit!");
            finish();
            return;
        }
        liveSession = new FacebookLiveSession();
        // The session has to be registered with the stream manager before the target is restored,
        // since restoreTarget writes the account or user straight into it.
        LiveStreamManager.getInstance(this).setLiveInfo(liveSession);
        liveSettings = new FacebookLiveSettings(FacebookCreateLiveActivity.this);
        streamNameInput = findViewById(R.id.live_stream_name);
        accountPhoto = findViewById(R.id.live_account_photo);
        startButton = findViewById(R.id.live_start_button);
        settingsButton = findViewById(R.id.live_settings);
        closeButton = findViewById(R.id.live_close);
        promptText = findViewById(R.id.live_stream_prompt);
        loadingView = findViewById(R.id.loading_view);
        targetContainer = findViewById(R.id.live_stream_target_container);
        targetIcon = findViewById(R.id.live_stream_target_icon);
        targetAvatarContainer = findViewById(R.id.live_stream_target_avatar_container);
        targetText = findViewById(R.id.live_stream_target);
        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        targetContainer.setOnClickListener(this);
        // getSubTargets must run before loadGroups, which adds to subTargets without a null check;
        // restoreTarget then needs the views and session set above.
        getSubTargets();
        loadGroups();
        restoreTarget();
        streamNameInput.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        streamNameInput.setOnClickListener(this);
        streamNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Replacing the text below fires this callback again; on that pass the text is
                // already clean, so the toast and setText happen only once per bad edit.
                String filtered = stripIllegalChars(s.toString());
                if (!TextUtils.equals(filtered, s.toString())) {
                    ToastUtils.showLong(getString(R.string.durec_rename_video_dialog_illegal_tip, "< >"));
                    streamNameInput.setText(filtered);
                    streamNameInput.setSelection(streamNameInput.length());
                }

                if (previousLength == 0 && streamNameInput.length() != 0) {
                    LiveEventLogger.logTitle("Facebook");
                }
                previousLength = streamNameInput.length();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        registerLogoutReceiver();
        // The message is treated as the account photo URL: an empty one shows the default large
        // icon; otherwise Glide loads it with a signature keyed on the URL, falling back to the
        // same icon while loading or on error.
        chatCallback = new ChatCallback() {
            @Override
            public void onMessage(String message) {
                if (accountPhoto != null) {
                    if (TextUtils.isEmpty(message)) {
                        accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
                    } else {

                        ImageLoader.with(FacebookCreateLiveActivity.this)
                                .load(message)
                                .signature(new GlideCacheKey(message))
                                .placeholder(R.drawable.durec_live_default_icon_big)
                                .error(R.drawable.durec_live_default_icon_big)
                                .into(accountPhoto);
                    }
                }
            }
        };
    }

    /**
     * Rebuilds the target from saved JSON in four ways: a page account restores its name, avatar
     * and session account; a saved group is not restored but replaced by the public setting; a
     * privacy string restores its label and clears both session fields; anything else, including
     * unparsable JSON, falls back to EVERYONE.
     */
    private void restoreTarget(){
        String targetItemStr = FbLiveSettings.getInstance().getTarget();
        Object targetLocal = FbTargetJson.parseTarget(targetItemStr);
        if(targetLocal instanceof FacebookAccount){
            FacebookAccount facebookAccount = (FacebookAccount)targetLocal;
            Logger.info(TAG,"targetLocal is page = " + facebookAccount.toString());
            targetText.setText(facebookAccount.name);
            targetAvatarContainer.setVisibility(View.VISIBLE);
            loadTargetIcon(facebookAccount.avatarUrl);
            liveSession.setAccount(facebookAccount);
            liveSession.setUser(null);
        }else if (targetLocal instanceof FacebookLiveUser){
            Logger.info(TAG,"targetLocal is group = " + ((FacebookLiveUser) targetLocal).toString());
            resetToEveryone();
            Logger.info(TAG,"set group to public privacy...");
        }else if (targetLocal instanceof String){
            String privacy = (String)targetLocal;
            targetText.setText(liveSettings.getPrivacyLabel(privacy));
            FbLiveSettings.getInstance().setPrivacy(privacy);
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            Logger.info(TAG,"targetLocal is privacy = " + privacy);
            liveSession.setUser(null);
            liveSession.setAccount(null);
        }else{
            targetText.setText(liveSettings.getPrivacyLabel("EVERYONE"));
            FbLiveSettings.getInstance().setPrivacy("EVERYONE");
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            Logger.info(TAG,"targetLocal is unknown ! !");
            liveSession.setUser(null);
            liveSession.setAccount(null);
        }
    }

    /**
     * Appends groups saved by saveGroups behind the "add group" entry; a null parse result leaves
     * the list as it is.
     */
    private void loadGroups(){
        String targetListStr = FbLiveSettings.getInstance().getGroupTarget();
        List<SubTarget> targetArrayList = FbTargetJson.parseGroupList(targetListStr);
        if(targetArrayList != null) {
            subTargets.addAll(targetArrayList);
        }
    }

    /**
     * Writes the whole list, including the "add group" entry, back to settings as JSON; it is
     * called from onDestroy.
     */
    private void saveGroups(){
        if(subTargets != null) {
            String targetListStr = FbTargetJson.groupsToJson(subTargets);
            FbLiveSettings.getInstance().setGroupTarget(targetListStr);
        }
    }

    /**
     * Uses the small default icon both as placeholder and on load failure.
     */
    private void loadTargetIcon(String targetIconURL){
        ImageLoader.with(FacebookCreateLiveActivity.this)
                .load(targetIconURL)
                .error(R.drawable.durec_live_default_icon_small)
                .placeholder(R.drawable.durec_live_default_icon_small)
                .into(targetIcon);

    }

    /**
     * Removes every '<' and '>' character, e.g. "a<b>c" becomes "abc"; other characters pass
     * through unchanged.
     */
    public static String stripIllegalChars(String original) {
        Pattern p = Pattern.compile("[<>]");
        Matcher m = p.matcher(original);
        return m.replaceAll("");
    }

    @Override
    public String getActivityAlias2() {
        return "FacebookCreateLiveActivity";
    }

    /**
     * No network shows a toast and stops; a network type code of 4 goes through the mobile-network
     * warning dialog, which starts only on confirm; any other connected type starts at once.
     */
    private void checkNetworkAndStart() {
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLong(R.string.durec_failed_to_stream_live_with_no_network);
        } else if (NetworkUtils.getSimpleNetworkType(this) == 4) {
            showMobileNetworkDialog(this);

            LiveEventLogger.logNoWifi("Facebook");
        } else {
            startLiveStream();
        }
    }

    private void showMobileNetworkDialog(Context context) {
        // The header layout is inflated with no parent because the dialog builder hosts it as a
        // custom view.
        @SuppressLint("InflateParams") View header = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
        header.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView)header.findViewById(R.id.emoji_icon)).setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        ((TextView)header.findViewById(R.id.emoji_message)).setText(R.string.durec_use_mobile_network_with_live_stream);

        new CustomDialog.Builder(context).setCustomView(header)
                .setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming starts the stream straight away without checking the network
                        // again.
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
     * An empty title falls back to the hint text set in onCreate. retryMode is cleared before
     * updateUI so the button text is recomputed for a fresh attempt; the real outcome arrives
     * later through liveStreamListener.
     */
    private void startLiveStream() {
        if(isFacebookPlatform()) {
            String title = streamNameInput.getText().toString();
            if (TextUtils.isEmpty(title)) {
                title = streamNameInput.getHint().toString();
            }
            retryMode = false;
            updateUI(true, R.string.durec_connecting_to_facebook);
            Logger.info(TAG, "Start live:" + title);
            FacebookLiveSession facebookLiveSession = liveSession;
            facebookLiveSession.setTitle(title);
            Context context = getApplicationContext();
            FacebookLiveRequest facebookLiveRequest = new FacebookLiveRequest(context, facebookLiveSession);
            LiveStreamManager.getInstance(context).prepare(facebookLiveRequest);
        }
    }

    /**
     * disable true locks the inputs, hides start and settings, and shows the spinner; false
     * unlocks them and stops the spinner. A negative prompt clears the prompt text, e.g.
     * onStartCancelled passes -1.
     */
    private void updateUI(boolean disable, int prompt) {
        Logger.info("fbcla","updateUI "+disable );
        // update ui to start disable state
        if (disable) {
            settingsButton.setVisibility(View.GONE);
            startButton.setVisibility(View.INVISIBLE);
            promptText.setVisibility(View.VISIBLE);
            streamNameInput.setEnabled(false);
            targetContainer.setEnabled(false);
            showLoading();
        } else {
            startButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            streamNameInput.setEnabled(true);
            targetContainer.setEnabled(true);
            // Recover to init UI state.
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
        if (prompt >= 0) {
            promptText.setText(prompt);
        } else {
            promptText.setText("");
        }
        // While disabled, the start button is INVISIBLE, so isShown is false and its label is only
        // updated when the UI is unlocked again.
        int startText = retryMode ? R.string.durec_common_retry : R.string.durec_common_start;
        if (startButton.isShown()) {
            startButton.setText(startText);
        }
    }

    /**
     * Spins the loading view counterclockwise about its centre, one turn every 500 ms at constant
     * speed, until clearAnimation is called in updateUI.
     */
    public void showLoading() {
        RotateAnimation rotateAnim = new RotateAnimation(0, -360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(500);
        rotateAnim.setRepeatCount(Animation.INFINITE);
        rotateAnim.setInterpolator(new LinearInterpolator());

        loadingView.clearAnimation();
        loadingView.startAnimation(rotateAnim);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Starting is refused while a recording is running; the start or retry click is logged
        // either way.
        if (view == startButton) {
            if (retryMode) {
                LiveEventLogger.logRetry("Facebook");
            } else {
                LiveEventLogger.logStartClick("Facebook");
            }
            if(RecordingState.recording){
                ToastUtils.showLong(R.string.durec_can_not_start_live_while_record);
            }else{
                checkNetworkAndStart();
            }
        } else if (view == settingsButton) {
            FacebookLiveSettingActivity.start(this);
            LiveEventLogger.logSettings("Facebook");
        } else if (view == closeButton) {
            handleClose();
        } else if (view == targetContainer){
            // The dialog receives both lists by reference, so groups it adds through onGroupChosen
            // show up in the same subTargets list.
            TargetDialog targetDialog = new TargetDialog(this, liveSession);
            targetDialog.setListener(targetListener);
            targetDialog.setLists(getPageTargets(), getSubTargets());
            targetDialog.show();
            LiveEventLogger.logTools("Facebook");
        }
    }

    //start ========================== dialog stuff ===================================================

    private TargetDialog.Listener targetListener = new TargetDialog.Listener() {

        @Override
        public void onDialogReady() {

        }

        // pageObj is cast to String and saved as the privacy value as well as the target JSON;
        // choosing it clears both the session account and user.
        @Override
        public void onPageChosen(Object pageObj, String pageName) {
            promptText.setText("");
            FbLiveSettings.getInstance().setPrivacy((String) pageObj);
            FbLiveSettings.getInstance().setTarget(targetToJson(pageObj));
            Logger.info(TAG,"saved privacy is = "+FbLiveSettings.getInstance().getPrivacy());
            targetText.setText(pageName);
            targetAvatarContainer.setVisibility(View.INVISIBLE);
            liveSession.setAccount(null);
            liveSession.setUser(null);
            targetText.requestLayout();
        }

        @Override
        public void onAccountChosen(Object accountObj, String myName) {
            promptText.setText("");
            targetText.setText(myName);
            targetAvatarContainer.setVisibility(View.VISIBLE);
            FacebookAccount facebookAccount = (FacebookAccount)accountObj;
            loadTargetIcon(facebookAccount.avatarUrl);
            liveSession.setAccount(facebookAccount);
            FbLiveSettings.getInstance().setTarget(targetToJson(accountObj));
            liveSession.setUser(null);
            targetText.requestLayout();
        }

        @Override
        public void onGroupPicked(Object groupObj, String groupName) {
            promptText.setText("");
            FacebookLiveUser facebookLiveUser = (FacebookLiveUser) groupObj;
            applyGroupTarget(facebookLiveUser);
        }

        // Falls back to the public setting when no matching group is available.
        @Override
        public void onNoMatchingGroup() {
            resetToEveryone();
        }

        // Replaces the list reference, so the next dialog opened from onClick gets these pages
        // through getPageTargets.
        @Override
        public void onPagesLoaded(List<SubTarget> pageTargets) {
           FacebookCreateLiveActivity.this.pageTargets = pageTargets;
        }

        // Besides selecting the group, adds it to the dialog's group list as a type 4 entry at
        // index 1, right after the "add group" entry, unless an entry with the same id is already
        // there.
        @Override
        public void onGroupChosen(FacebookLiveUser facebookLiveUser) {
            if(facebookLiveUser!=null){
                Logger.info(TAG, "onGroupSelected:"+facebookLiveUser);
                promptText.setText("");
                applyGroupTarget(facebookLiveUser);
                if(!containsGroup(subTargets, facebookLiveUser.id)) {
                    SubTarget target = new SubTarget();
                    target.type = 4;
                    target.displayName = facebookLiveUser.name;
                    target.value = facebookLiveUser;
                    subTargets.add(1, target);
                }
            }
        }
    };


    /**
     * Falls back to the default target JSON when the item cannot be turned into JSON.
     */
    private String targetToJson(Object item){
        JSONObject json = FbTargetJson.toTargetJson(item);
        if(json != null){
           return json.toString();
        }else{
            return FbTargetJson.defaultTargetJson();
        }
    }

    /**
     * Matches on the id of entries whose value is a FacebookLiveUser. A null list or empty id
     * counts as found, so the caller adds nothing in that case.
     */
    private boolean containsGroup(List<SubTarget> targets,String groupId){
        if (targets != null && !TextUtils.isEmpty(groupId)) {
            Iterator<SubTarget> iter = targets.iterator();
            while(iter.hasNext()){
                SubTarget item = iter.next();
                if(item.value instanceof FacebookLiveUser){
                    FacebookLiveUser con = (FacebookLiveUser)item.value;
                    if(groupId.equals(con.id)){
                        Logger.info(TAG,"has add this group 2 list");
                        return true;
                    }
                }
            }
        }else{
            return true;
        }
        Logger.info(TAG,"list do not contain this group");
        return false;
    }

    /**
     * A null user changes nothing. Otherwise the group becomes the session user, any page account
     * is cleared, and the group is saved as the target.
     */
    private void applyGroupTarget(FacebookLiveUser user){
        if(user != null){
            targetText.setText(user.name);
            targetText.requestLayout();
            targetAvatarContainer.setVisibility(View.VISIBLE);
            loadTargetIcon(user.avatarUrl);
            liveSession.setAccount(null);
            liveSession.setUser(user);
            FbLiveSettings.getInstance().setTarget(targetToJson(user));
        }
    }

    /**
     * Creates the group list on first use, starting with the "add group" item.
     * @return list
     */
    private List<SubTarget> getSubTargets(){
        if(subTargets == null) {
            subTargets = new ArrayList<>();
            SubTarget addGroupItem = new SubTarget();
            addGroupItem.type = 5;
            addGroupItem.displayName = getString(R.string.durec_add_group);
            addGroupItem.value = R.drawable.durec_fb_live_add_group_icon;
            subTargets.add(addGroupItem);
        }
        return subTargets;
    }

    private List<SubTarget> getPageTargets(){
        if(pageTargets == null){
            pageTargets = new ArrayList<>();
        }
        return pageTargets;
    }

    // end ================ dialog stuff ==================================================================

    private void handleClose() {
        LiveEventLogger.logTitleClose("Facebook",
                LiveStreamManager.getInstance(this).isLive() || LiveStreamManager.getInstance(this).isPrepared());

        if (startButton.getVisibility() == View.VISIBLE) {

            finish();
        } else {
            LiveStreamManager.getInstance(this).cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so the screen closes if the platform selection changed
        // while it was in the background.
        if(!isFacebookPlatform()){
            Logger.info(TAG,"Current platform is not facebook, quit!");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stream listener and float window registration stay until onDestroy, while the chat
        // callback is only held between onStart and onStop.
        registerListeners();
        FacebookLiveAccountManager accountManager = FacebookLiveAccountManager.getInstance();
        accountManager.addCallback(chatCallback);
        // Binds the session, with whatever target restoreTarget put in it, to the account manager.
        accountManager.bindStatus(liveSession);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(chatCallback != null){
            FacebookLiveAccountManager.getInstance().removeCallback(chatCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
        unregisterListeners();
        FacebookLiveAccountManager.getInstance().resetFetching();
        // Saving comes last, after listeners are removed, so the stored groups include any added
        // during this visit.
        saveGroups();
    }

    @Override
    public void finish() {
        super.finish();
        if (isFacebookPlatform() && !LiveStreamManager.getInstance(this).isLive()) {
            PlatformSelector.reset(this);
        }
    }


    private void registerLogoutReceiver() {
        IntentFilter filter = new IntentFilter("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, filter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    /**
     * Back goes through the same path as the close button, so back during a connection cancels it
     * instead of leaving.
     */
    @Override
    public void onBackPressed() {

        handleClose();

    }

    /**
     * Builds the label for the privacy analytics event, e.g. a saved page named "Foo" gives
     * "page_Foo", a group gives "group_" plus its name, ALL_FRIENDS gives "friends", and EVERYONE
     * or any unknown value gives "public".
     */
    private String getLiveTypeName(){
        Object targetLocal = FbTargetJson.parseTarget(FbLiveSettings.getInstance().getTarget());
        String type = "";
        if(targetLocal instanceof FacebookAccount){
            FacebookAccount facebookAccount = (FacebookAccount)targetLocal;
           type = "page_" + facebookAccount.name;
        }else if (targetLocal instanceof FacebookLiveUser){
            type = "group_" + ((FacebookLiveUser) targetLocal).name;
        }else if (targetLocal instanceof String){
            String privacy = (String) targetLocal;
            if("ALL_FRIENDS".equals(privacy)){
                type+="friends";
            }else if("FRIENDS_OF_FRIENDS".equals(privacy)){
                type+="friends of friends";
            }else if("SELF".equals(privacy)){
                type+="only me";
            }else{
                type+="public";
            }
        }else{
            type+="public";
        }
        return type;
    }

    /**
     * Clears the session account, user and live video id as well as resetting the saved privacy
     * and target, so the next start uses the public setting.
     */
    private void resetToEveryone(){
        // reset to public
        FbLiveSettings.getInstance().setPrivacy("EVERYONE");
        FbLiveSettings.getInstance().setTarget(FbTargetJson.defaultTargetJson());
        targetText.setText(liveSettings.getPrivacyLabel("EVERYONE"));
        targetText.requestLayout();
        targetAvatarContainer.setVisibility(View.INVISIBLE);
        liveSession.setAccount(null);
        liveSession.setUser(null);
        liveSession.setLiveVideoId(null);
    }

    /**
     * Drops the session's current group from the dialog list by matching ids among type 4 entries;
     * it does nothing when the session has no user.
     */
    private void removeGroupItem(){
        if(liveSession.hasUser() && subTargets != null){
            FacebookLiveUser user = liveSession.getUser();
            SubTarget findItem = null;
            Iterator<SubTarget> iter = subTargets.iterator();
            while(iter.hasNext()){
                SubTarget item = iter.next();
                if(item.type == 4){
                    FacebookLiveUser groupItem = (FacebookLiveUser)(item.value);
                    if(user.id.equals(groupItem.id)){
                        findItem = item;
                        break;
                    }
                }
            }
            if(findItem != null) {
                subTargets.remove(findItem);
            }
        }
    }

    LiveStreamManager.LiveStreamListener liveStreamListener = new LiveStreamManager.LiveStreamListener() {
        @Override
        public void onNeedMobilePermission() {
            // Permission problems are treated as retryable, so the button turns into "retry".
            retryMode = true;
            updateUI(false, R.string.durec_no_permission_tip);
        }

        @Override
        public void onStartFailed(int state, Exception ex) {
            // State 16 is the branch logged as missing live permission; every other state is a
            // retryable connection failure with a toast.
            if (state != 16) {
                ToastUtils.showLong(R.string.durec_failed_to_connect_facebook);
                Logger.info(TAG, "failed to live start");
                retryMode = true;
                updateUI(false, R.string.durec_failed_to_connect_facebook);
            } else {
                Logger.info(TAG, " lack live permission");
                // removeGroupItem and the hasUser check both read the session user, so they must
                // run before resetToEveryone clears it; this picks the group message or the
                // publish permission message.
                removeGroupItem();
                retryMode = false;
                if(liveSession.hasUser()){
                    updateUI(false,R.string.durec_no_permission_to_live_in_group);
                }else {
                    updateUI(false, R.string.durec_facebook_live_lack_publish_permission);
                }
                resetToEveryone();
            }
            // Ends the cost-tracking task started in onLiveBegin and logs the returned quota only
            // when it is positive.
            int quota = CostStats.endTask(CostStats.facebookLive);
            if (quota > 0) {
                LiveEventLogger.logQuota("Facebook", quota);
            }
        }

        @Override
        public void onNeedLogin() {
            Logger.info(TAG, "need to login.");
            Logger.info(TAG, "lack of authority");
            retryMode = true;
            updateUI(false, R.string.durec_facebook_live_authorize_prompt);
        }


        @Override
        public void onLiveBegin(AccountListener accountListener) {
            Logger.info(TAG, "live start");
            // Starts the cost-tracking task that onStartFailed ends, then swaps services around
            // finish(): services for code 2 are stopped before and services for code 16 are
            // started after the screen closes.
            CostStats.startTask(CostStats.facebookLive);
            ServiceController.stopServices(2);
            updateUI(false, R.string.durec_success_to_connected_facebook);
            LiveEventLogger.logFacebookConnectSuccess();
            LiveEventLogger.logPrivacy("Facebook",getLiveTypeName());
            finish();
            ServiceController.startServices(16, null);
        }

        @Override
        public void onLiveStop(AccountListener accountListener) {

        }

        @Override
        public void onStartCancelled() {
            Logger.info(TAG, " live start cancelled");
            // Cancellation clears retryMode and the prompt, bringing the screen back to its
            // initial editable state.
            retryMode = false;
            updateUI(false, -1);
        }

        @Override
        public void onConnectFailed() {
            Logger.info(TAG, "onConnectServerFailed");
            retryMode = true;
            updateUI(false, R.string.durec_failed_to_connect_facebook);
        }

        @Override
        public void onStatus(ConnectionQuality quality,String qualityStr) {
        }
    };

    private void registerListeners() {
        LiveStreamManager.getInstance(this).addListener(liveStreamListener);
        LiveFloatWindowManager.getInstance(this).register();
    }

    /**
     * The float window is unregistered only when it is not showing and no platform is selected any
     * more.
     */
    private void unregisterListeners() {
        LiveStreamManager.getInstance(this).removeListener(liveStreamListener);
        if (!LiveFloatWindowManager.getInstance(this).isShowing()
                && PlatformSelector.getSelected() == PlatformSelector.PlatformType.UNSELECTED) {
            LiveFloatWindowManager.getInstance(FacebookCreateLiveActivity.this).unregister();
        }
    }

}
