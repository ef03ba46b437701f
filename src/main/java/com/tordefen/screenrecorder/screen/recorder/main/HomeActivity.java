/*
 * Runs the app's main screen: a four-tab pager (local videos, screenshots, tools, settings) with a
 * floating record button, a live-start button and a red dot on the settings tab. The tab order is
 * fixed in two places that must stay in step. One is the fragment list from createTabFragments,
 * the other is the name list behind tabIndexOf, which turns tab names from intents and local
 * broadcasts into pager positions. A page change sends a local broadcast back to this activity's
 * own receiver, which combines it with the batch-delete flag and a setting to decide whether the
 * record button shows. onCreate also starts the rate prompt, update checks, an interstitial
 * preload and first-run guidance, and onDestroy unregisters the receiver and releases the record
 * button.
 */
package com.tordefen.screenrecorder.screen.recorder.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrevel.interstitial.MatrixInterstitialAd;
import com.calrevel.interstitial.options.AdMobInterstitialOptions;
import com.calrevel.interstitial.options.FANInterstitialOptions;
import com.calrevel.interstitial.options.YeahMobiInterstitialOptions;
import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraPrefManager;
import com.playup.display.ViewDisplayType;
import com.playup.display.dialog.SimpleDialog;
import com.playup.market.AppUpdater;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.DuNotificationListenerService;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.WelcomeActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.homepage.HomePageDialog;
import com.tordefen.screenrecorder.screen.recorder.main.picture.AutoShowInterstitialListener;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureCompositionActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureListFragment;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureToolsFragment;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.rate.RateManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.HeadsUpWindowFactory;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.homepage.HomePageRecView;
import com.tordefen.screenrecorder.screen.recorder.main.settings.SettingsFragment;
import com.tordefen.screenrecorder.screen.recorder.main.storage.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.update.AppUpdateManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragment;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.LiveFeedPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.ui.LiveFeedStartView;
import com.tordefen.screenrecorder.screen.recorder.ui.DuTabLayout;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;
import com.tordefen.screenrecorder.screen.recorder.utils.PhoneModelUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.UsageAccessUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {
    /**
     * Built lazily on the first tabIndexOf call and never changed afterwards, so tab positions
     * stay fixed for the activity's lifetime.
     */
    private List<String> tabNames = null;

    /**
     * The order of adds defines the pager positions and must match the name order in tabIndexOf;
     * moving one without the other makes tab switches land on the wrong page.
     */
    private List<BaseFragment> createTabFragments(boolean liveFeedVisible) {
        List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(LocalVideosFragment.newInstance());
        fragments.add(PictureListFragment.newInstance());
        fragments.add(PictureToolsFragment.newInstance());
        fragments.add(SettingsFragment.newInstance());
        return fragments;
    }

    /**
     * Gives the pager position of a tab name, or -1 when the name is null or unknown, because
     * List.indexOf finds no match. For example "tools" gives 2 and "screenShot" gives 1.
     */
    private int tabIndexOf(String tabName) {
        if (tabNames == null) {
            tabNames = new ArrayList<>();
            tabNames.add(HOME_TAB_LOCAL_VIDEOS);
            tabNames.add(HOME_TAB_PICTURE_LIST);
            tabNames.add(HOME_TAB_PICTURE_TOOLS);
            tabNames.add(HOME_TAB_SETTINGS);
        }
        return tabNames.indexOf(tabName);
    }

    public static final String HOME_TAB_LOCAL_VIDEOS = "localVideos";

    public static final String HOME_TAB_PICTURE_LIST = "screenShot";
    public static final String HOME_TAB_PICTURE_TOOLS = "tools";
    public static final String HOME_TAB_SETTINGS = "settings";
    /**
     * Local broadcast that switches the pager to the tab named in the HOME_ACTION_CHANGE_TAB_KEY
     * extra; start() and handleTabIntent read the same key from intents.
     */
    public static final String HOME_ACTION_CHANGE_TAB = "com.tordefen.screenrecorder.screen.recorder.action.change_home_tab";
    public static final String HOME_ACTION_CHANGE_TAB_KEY = "key_tab";
    /**
     * Local broadcast that, only with the extra reason "resultShare", defers the rate prompt to
     * the next onResume.
     */
    public static final String HOME_ACTION_TRIGGER_RATE = "com.tordefen.screenrecorder.screen.recorder.action.trigger_rate";

    private ViewPager viewPager;
    private TabAdapter tabAdapter;
    /**
     * Set by TabAdapter.setPrimaryItem whenever the visible page changes, and read by
     * onBackPressed.
     */
    private Fragment currentFragment;
    private TextView titleView;
    /**
     * True only while the videos tab is selected and live is enabled; the receiver checks it
     * before it shows the live button again after a live ends.
     */
    private boolean liveVisible = false;
    private HomePageRecView recorderButton;
    private LiveFeedStartView liveFeedButton;
    private View redDot;
    /**
     * Set by the trigger-rate broadcast and consumed once in onResume, so the prompt appears when
     * the user is back on this screen.
     */
    private boolean pendingRate;
    /**
     * Read once in onCreate; initViews and showLiveButton depend on it, so it must be set before
     * initViews runs.
     */
    private boolean liveEnabled;
    /**
     * Updated only by the batch-delete broadcast; while true, status broadcasts keep the record
     * button hidden.
     */
    private boolean batchDeleteMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_home_layout);

        // Passes false to the library's topic sync on every creation of this screen.
        RenreTra.get().syncSubcribedMessageTopics(false);

        // auto rate
        RateDialog.show(HomeActivity.this,2);

        // The updater shows its alert dialog only when an update exists, because of
        // dontShowIfNoUpdates.
        checkUpdate();

        showHomeAd();

        // Must come before initViews, because showLiveButton inside it decides the live button
        // from this flag.
        liveEnabled = LiveFeedPrefs.isLiveFeedEnabled();

        // Views must exist before handleTabIntent, which returns early while viewPager is null,
        // and before the receiver can touch recorderButton.
        initViews();
        // Applies a tab name passed in the launching intent; later intents arrive through
        // onNewIntent.
        handleTabIntent(getIntent());
        registerReceivers();
        NotificationHelper2.cancelByType(getApplicationContext(), "SCENE_GUIDE");
        dismissPanel();
        // Runs before validateAlias, so on a first run the hint flag is still set and the home
        // dialog is skipped; swapping these two calls would show it on the first run too.
        showRecordingNotice();
        validateAlias();
    }

    /**
     * Asks the update manager for its prompt. A listener is attached only when it reports a prompt
     * shown, and either answer with updated true closes the app's floating window through
     * refreshRecorderState.
     */
    private void dismissPanel() {
        AppUpdateManager updateManager = AppUpdateManager.getInstance();
        if (updateManager.showUpdateIfNeeded(getApplicationContext(), 1, true)) {
            updateManager.setUpdateListener(new AppUpdateManager.UpdateListener() {
                @Override
                public void onUpdate(boolean updated) {
                    if (updated) {
                        refreshRecorderState();
                    }
                }

                @Override
                public void onLater(boolean updated) {
                    if (updated) {
                        refreshRecorderState();
                    }
                }
            });
        }
    }

    /**
     * On the first run, opens the welcome guide and the floating window (source "launcher"), then
     * clears the hint flag so later launches take the record-button guidance path instead.
     */
    public void validateAlias() {
        if (AppSettings.isShowHintWindow()) {
            // First run: the welcome guide opens over this screen.
            WelcomeActivity.start(this);
            ((DuRecorderApplication) DuRecorderApplication.getAppContext())
                    .showFloatWindow(true, "launcher");
            AppSettings.dismissHintWindow();
        } else {
            showRecGuidance();
        }
    }

    /**
     * Shows the record-button guidance at most once, because the mark right after it makes later
     * checks fail; recorderButton must already be set by initViews.
     */
    private void showRecGuidance() {
        if (!AppSettings.isHasRecordCameraBackgroundGuide()) {
            HomeActivity.this.recorderButton.showGuidance();
            AppSettings.markRecordCameraBackgroundGuideShown();
        }
    }

    /**
     * Skipped on the first run, while the welcome guide is shown instead.
     */
    private void showRecordingNotice() {
        if (!AppSettings.isShowHintWindow()) {
            HomePageDialog.show(this);
        }
    }

    private void refreshRecorderState() {
        ((DuRecorderApplication) DuRecorderApplication.getAppContext()).closeFloatWindow();
    }

    /**
     * Static, so other screens can ask for the record-button guidance. It only sends a local
     * broadcast, which takes effect only while a HomeActivity has its receiver registered (between
     * onCreate and onDestroy). The receiver then shows the guidance and marks it shown.
     */
    public static void showPanel() {
        if (!AppSettings.isHasRecordCameraBackgroundGuide()) {
            LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext())
                    .sendBroadcast(new Intent(HomeActivity.HOME_ACTION_RECORD_CAMERA_BACKGROUND_GUIDANCE));
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView triggers onContentChanged, so the status bar color is applied once the
        // layout is in place.
        DeviceUtils.setStatusBarColor(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume, so a permission granted on a system settings screen shows up
        // as soon as the user returns.
        updateRedDotVisibility();
        if (pendingRate) {
            // Cleared right after showing, so one trigger broadcast gives at most one prompt.
            RateManager.show(DuRecorderApplication.getAppContext());
            pendingRate = false;
        }
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(HOME_ACTION_CHANGE_TAB);
        intentFilter.addAction(HOME_ACTION_TRIGGER_RATE);
        intentFilter.addAction(HOME_ACTION_RECORD_BUTTON_STATUS);
        intentFilter.addAction(HOME_ACTION_RECORD_CAMERA_BACKGROUND_GUIDANCE);
        intentFilter.addAction(HOME_ACTION_BATCH_DELETE_MODE);
        intentFilter.addAction(HOME_ACTION_RECORD_CAMERA_BACKGROUND_GUIDANCE);
        intentFilter.addAction(HOME_ACTION_RECORD_NOTIFICATION_HEADS);
        intentFilter.addAction(HOME_ACTION_RECORD_STATE_CHANGE);
        // Registered on the local manager with this activity and unregistered in onDestroy; only
        // in-app local broadcasts reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(tabReceiver, intentFilter);
    }

    private BroadcastReceiver tabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(HOME_ACTION_CHANGE_TAB, action)) {
                String tabName = intent.getStringExtra(HOME_ACTION_CHANGE_TAB_KEY);
                int index = tabIndexOf(tabName);
                // Unknown or missing tab names give -1 and leave the current page unchanged.
                if (index != -1 && viewPager != null) {
                    viewPager.setCurrentItem(index);
                }
            } else if (TextUtils.equals(HOME_ACTION_TRIGGER_RATE, action)) {
                String reason = intent.getStringExtra("reason");
                // Any other reason is ignored and leaves pendingRate as it was.
                if (TextUtils.equals(reason, "resultShare")) {
                    pendingRate = true;
                }
            } else if (TextUtils.equals(HOME_ACTION_RECORD_BUTTON_STATUS, action)) {
                // The button shows only when the setting allows it, the sender marks the page as
                // the videos tab and batch delete is off. For example, on the videos tab with
                // batchDeleteMode true, the button is hidden.
                boolean isShow = AppSettings.isHomeRecordButtonShown();
                boolean visible = intent.getBooleanExtra("rec_visible", false);

                if(isShow && visible && !batchDeleteMode){
                    recorderButton.setVisibility(View.VISIBLE);
                }else {
                    recorderButton.setVisibility(View.GONE);
                }
            } else if (TextUtils.equals(HOME_ACTION_RECORD_CAMERA_BACKGROUND_GUIDANCE, action)) {
                // Shown regardless of whether it was shown before; the sender showPanel checks the
                // flag before broadcasting.
                recorderButton.showGuidance();
                AppSettings.markRecordCameraBackgroundGuideShown();
            } else if (TextUtils.equals(HOME_ACTION_RECORD_NOTIFICATION_HEADS, action)) {
                HeadsUpWindowFactory.showRecordNotification(HomeActivity.this);
            }else if (TextUtils.equals(HOME_ACTION_BATCH_DELETE_MODE, action)) {
                // Only stores the flag; the record button changes at the next status broadcast,
                // not here.
                batchDeleteMode = intent.getBooleanExtra("batchDeleteMode", false);
            }else if (TextUtils.equals(HOME_ACTION_RECORD_CAMERA_BACKGROUND_GUIDANCE, action)) {
                // never reached: the same action is handled by the guidance branch above
                showRecGuidance();
            }else if (TextUtils.equals(HOME_ACTION_RECORD_STATE_CHANGE, action)) {
                // A starting live always hides the live button. When a live ends, the button
                // returns only if the videos tab is still selected with live enabled, which
                // liveVisible tracks.
                boolean isLiveStart = intent.getBooleanExtra("isLiveStart",false);
                if (isLiveStart) {
                    if (liveFeedButton.getVisibility() == View.VISIBLE) {
                        liveFeedButton.setVisibility(View.GONE);
                    }
                } else {
                    if (liveVisible && liveFeedButton.getVisibility() != View.VISIBLE) {
                        liveFeedButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * The dot marks an unfinished permission guide and shows if either check passes. The first
     * needs usage-access settings to exist, access not granted and its guide not yet triggered.
     * The second needs notification-listener settings to be openable, its guide not triggered and
     * the listener off, but not on the phone model that PhoneModelUtils matches.
     */
    private void updateRedDotVisibility() {
        boolean redDotVisible = false;
        if (UsageAccessUtils.isUsageAccessSettingsAvailable(this)) {
            if (!UsageAccessUtils.hasUsageAccess(this)) {
                if (!AppSettings.isUnlockAppGuideTriggered()) {
                    redDotVisible = true;
                }
            }
        }

        if (DuNotificationListenerService.NotificationAccessHelper.canOpenListenerSettings(this) && !AppSettings.isNotifyPermissionGuideTriggered()
                && !DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(this)) {
            if (!PhoneModelUtils.isRedmi3()) {
                redDotVisible = true;
            }
        }

        if (redDotVisible) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the dot's space in the settings tab's custom view.
            redDot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public String getActivityAlias2() {
        return "HomeActivity";
    }

    /**
     * start() uses SINGLE_TOP and CLEAR_TOP, so a running instance receives the new tab name here
     * instead of being recreated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleTabIntent(intent);
    }

    private void handleTabIntent(Intent intent) {
        // Also guards calls made before initViews has set viewPager.
        if (intent == null || viewPager == null) {
            return;
        }

        String tabName = intent.getStringExtra(HOME_ACTION_CHANGE_TAB_KEY);
        int index = tabIndexOf(tabName);
        // A missing extra gives a null name and index -1, so the current page stays.
        if (index >= 0) {
            viewPager.setCurrentItem(index);
        }

        // The record button is shown only when the intent explicitly names the videos tab with the
        // setting on; a plain launch without the extra hides it.
        if (AppSettings.isHomeRecordButtonShown() && HOME_TAB_LOCAL_VIDEOS.equals(tabName)) {
            recorderButton.setVisibility(View.VISIBLE);
        } else {
            recorderButton.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        viewPager = findViewById(R.id.durec_view_pager);
        DuTabLayout tabLayout = findViewById(R.id.durec_home_tab_bar);

        // One fragment per tab, in the order that tabIndexOf assumes.
        List<BaseFragment> fragments = createTabFragments(liveEnabled);
        tabAdapter = new TabAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(tabAdapter);
        // The adapter also listens for page changes, so it can broadcast the record-button status
        // and toggle the live button.
        viewPager.addOnPageChangeListener(tabAdapter);
        // With four pages, a limit of 5 keeps every fragment attached however far the user swipes.
        viewPager.setOffscreenPageLimit(5);

        // setupWithViewPager creates the tabs from the adapter, so icons can be set only after
        // this call; getTabAt returns null for a -1 index, which the checks below handle.
        tabLayout.setupWithViewPager(viewPager);
        TabLayout.Tab tab = tabLayout.getTabAt(tabIndexOf(HOME_TAB_LOCAL_VIDEOS));
        if (tab != null) {
            tab.setIcon(R.drawable.durec_local_video_icon_selector);
        }

        tab = tabLayout.getTabAt(tabIndexOf(HOME_TAB_PICTURE_LIST));
        if (tab != null) {
            tab.setIcon(R.drawable.durec_picture_list_icon_selector);
        }

        tab = tabLayout.getTabAt(tabIndexOf(HOME_TAB_PICTURE_TOOLS));
        if (tab != null) {
            tab.setIcon(R.drawable.durec_picture_tools_icon_selector);
        }

        tab = tabLayout.getTabAt(tabIndexOf(HOME_TAB_SETTINGS));
        if (tab != null) {
            // The settings tab gets a custom view that holds the red dot; redDot is set only here
            // and must exist before onResume calls updateRedDotVisibility.
            tab.setCustomView(R.layout.durec_settings_icon_with_dot);
            redDot = tab.getCustomView().findViewById(R.id.durec_small_red_dot);
        }

        recorderButton = findViewById(R.id.durec_home_recorder_button);
        liveFeedButton = findViewById(R.id.durec_live_feed_start_button);
        // Home opens on the videos tab; a tab named in the intent then clears this as it is selected.
        showLiveButton();
    }

    /** While the videos tab is shown and live is enabled, the live button shows, unless a live runs. */
    private void showLiveButton() {
        // Records the intent to show even while a live runs, so the receiver can show the button
        // again once that live stops.
        liveVisible = liveEnabled;
        if (liveVisible && !RecordingState.liveEnabled) {
            liveFeedButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the home screen on the named tab from any context. NEW_TASK allows a non-activity
     * context, and CLEAR_TOP with SINGLE_TOP reuses an existing instance through onNewIntent.
     * FLAG_UPDATE_CURRENT with the fixed request code 2 replaces the extras of an earlier pending
     * intent, so the latest tag is used. A cancelled send is only logged.
     */
    public static void start(Context context, String tag) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(HOME_ACTION_CHANGE_TAB_KEY, tag);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves batch mode in the videos list; only when that list is not in batch
        // mode does the activity handle back normally.
        if (currentFragment instanceof LocalVideosFragment) {
            LocalVideosFragment localVideosFragment = (LocalVideosFragment) currentFragment;
            if (localVideosFragment.isInBatchMode()) {
                localVideosFragment.exitBatchMode();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no broadcast reaches views that are released below.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tabReceiver);
        RecordFileManager.cleanMissingVideoRecords();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(tabAdapter);
        }
        if (recorderButton != null) {
            recorderButton.release();
        }
        super.onDestroy();
    }

    /**
     * Serves the prebuilt fragment list by position and, as the pager's page listener, drives the
     * record and live buttons when the page changes.
     */
    private class TabAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private List<? extends Fragment> fragments;

        public TabAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Tracks the page now in front, which is what onBackPressed inspects.
            currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The status goes out as a broadcast to this activity's own receiver rather than
            // setting visibility here, so the setting and batch-delete checks are applied in one
            // place.
            if (position == tabIndexOf(HOME_TAB_LOCAL_VIDEOS)) {
                Intent intent = new Intent(HOME_ACTION_RECORD_BUTTON_STATUS);
                intent.putExtra("rec_visible",true);
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
                showLiveButton();
            }else {
                Intent intent = new Intent(HOME_ACTION_RECORD_BUTTON_STATUS);
                intent.putExtra("rec_visible",false);
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
                // Leaving the videos tab clears liveVisible too, so a later live-ended broadcast
                // does not bring the live button back on another tab.
                liveVisible = false;
                liveFeedButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Carries boolean extra "rec_visible"; sent by TabAdapter on page changes.
     */
    public static final String HOME_ACTION_RECORD_BUTTON_STATUS = "com.tordefen.screenrecorder.rec.homepage.rec";
    public static final String HOME_ACTION_RECORD_CAMERA_BACKGROUND_GUIDANCE = "com.tordefen.screenrecorder.rec.homepage.recbtn.guidance";
    public static final String HOME_ACTION_RECORD_NOTIFICATION_HEADS = "com.tordefen.screenrecorder.rec.notification.guide.heads.up";
    /**
     * Carries boolean extra "batchDeleteMode".
     */
    public static final String HOME_ACTION_BATCH_DELETE_MODE = "com.tordefen.screenrecorder.rec.batch.delete.mode";
    /**
     * Carries boolean extra "isLiveStart"; true hides the live button, false lets it return on the
     * videos tab.
     */
    public static final String HOME_ACTION_RECORD_STATE_CHANGE = "com.tordefen.screenrecorder.rec.living";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Only successful pickers are handled. Each request code reads the "SELECTED_MEDIAS" list
        // with its own item type: 1 edits the first picture, 2 composes all picked pictures, 3
        // edits the first video, 4 merges all videos and 5 converts the first video to a GIF.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {

                if(data != null) {
                    List<PickedMedia> items = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if(items != null && items.size() > 0) {
                        MediaNavigator.editPicture(this, items.get(0).getPath(), 0);
                    }
                }
            }else if(requestCode == 2) {
                if(data != null) {
                    List<MediaItem> items = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if(items != null && items.size() > 0) {

                        // Paths are gathered in selection order for the composition screen.
                        List<String> paths = new ArrayList<String>();
                        for(MediaItem item : items) {
                            paths.add(item.getPath());
                        }
                        PictureCompositionActivity.launch(this, new ArrayList<String>(paths), null);
                    }
                }
            }else if(requestCode == 3) {
                if(data != null) {
                    List<VideoItem> items = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if(items != null && items.size() > 0) {
                        MediaNavigator.editVideo(this, items.get(0).getPath(), "tool");
                    }
                }
            }else if(requestCode == 4) {
                if(data != null) {
                    ArrayList<VideoItem> items = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if(items != null && items.size() > 0) {
                        MediaNavigator.mergeVideos(this, items);
                    }
                }
            }else if(requestCode == 5) {
                if(data != null) {
                    List<VideoItem> items = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                    if(items != null && items.size() > 0) {
                        MediaNavigator.convertGif(HomeActivity.this, items.get(0).getPath());
                    }
                }
            }
        }
    }

    private void checkUpdate() {
        new AppUpdater(this)
                .withDevKey("YOUR_DEV_KEY")
                .withDisplayType(ViewDisplayType.ALERT_DIALOG)
                .withDisplay(new SimpleDialog(this))
                .dontShowIfNoUpdates()
                .update();
    }

    private void showHomeAd() {
        RenreTraPrefManager adManager = RenreTraPrefManager.with(this);

        SharedPreferences amPref = adManager.getGPref("gad");
        SharedPreferences fan = adManager.getGPref("fan");
        SharedPreferences yeahMobi = adManager.getGPref("ym");
        SharedPreferences extra = adManager.getGPref("extra");

        // When this holds, only the first ad options set is attached; the two networks set up
        // inside the if below are left out of the builder.
        boolean incentPass = adManager.isIncentUser() && adManager.isRestricted();

        YeahMobiInterstitialOptions yeahMobiInterstitialOptions = new YeahMobiInterstitialOptions.Builder()
                .setEnabled(yeahMobi.getBoolean("it_home_live", false))
                .setAdUnitId(yeahMobi.getString("interstitial_id", "YOUR_YEAHMOBI_AD_UNIT_ID"))
                .build();

        // The "extra" group's switch defaults to on, while each network's own switch defaults to
        // off, so a network serves only if its preference turns it on.
        if (extra.getBoolean("it_home_live", true)) {
            MatrixInterstitialAd.Builder editVideoInterBuilder = new MatrixInterstitialAd.Builder(this)
                    .setListener(new AutoShowInterstitialListener("IT_HOME_VIDEO"))
                    .setAdPriority(extra.getString("adn_priority", ""))
                    .setYeahMobiOptions(yeahMobiInterstitialOptions);

            if (!incentPass) {
                editVideoInterBuilder.setAdMobOptions(new AdMobInterstitialOptions.Builder()
                        .setEnabled(amPref.getBoolean("it_home_live", false))
                        .setAdUnitId(amPref.getString("it_home", ""))
                        .build())
                        .setFANOptions(new FANInterstitialOptions.Builder()
                                .setEnabled(fan.getBoolean("it_home_live", false))
                                .setAdUnitId(fan.getString("it_home", ""))
                                .build());
            }

            MatrixInterstitialAd editVideoInterstitialAd =  editVideoInterBuilder.build();
            // The ad is loaded here in onCreate; what happens when it finishes is up to the
            // listener set on the builder.
            editVideoInterstitialAd.load();
        }
    }
}
