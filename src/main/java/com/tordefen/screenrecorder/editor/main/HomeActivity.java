/*
 * Hosts the home screen: a ViewPager of four fragments (local videos, picture list, picture tools,
 * settings) wired to a DuTabLayout, whose tab can be chosen through an int "tab" extra. The tab is
 * applied when the activity is created and again on each onNewIntent, and startWithTab builds that
 * intent for callers. A local broadcast receiver for the change_home_tab action is registered in
 * onCreate and unregistered in onDestroy. onActivityResult turns a picker's SELECTED_PHOTOS list
 * into the next step: editing one picture, stitching several, or trimming a video.
 */
package com.tordefen.screenrecorder.editor.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.report.analytics.Analytics;
import com.tordefen.screenrecorder.editor.main.trim.VideoTrimLauncher;
import com.tordefen.screenrecorder.editor.main.picture.PictureCompositionActivity;
import com.tordefen.screenrecorder.editor.main.picture.PictureEditActivity;
import com.tordefen.screenrecorder.editor.main.picture.PictureListFragment;
import com.tordefen.screenrecorder.editor.main.picture.PictureToolsFragment;
import com.tordefen.screenrecorder.editor.main.settings.SettingsFragment;
import com.tordefen.screenrecorder.editor.main.videos.LocalVideosFragment;
import com.tordefen.screenrecorder.editor.ui.DuTabLayout;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {

    ViewPager viewPager;

    /**
     * Built with a reference to this activity; it is registered only between onCreate and
     * onDestroy.
     */
    private BroadcastReceiver homeReceiver = new HomeTabReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_home_layout);
        // initViews must run first, because selectTabFromIntent does nothing while viewPager is
        // still null.
        initViews();
        // Runs after initViews has already applied the raw extra, so any index other than 0 or 3
        // ends on tab 0; e.g. tab=2 is shown by initViews, then reset to 0 here.
        selectTabFromIntent(getIntent());
        registerTabReceiver();
    }

    private void registerTabReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tordefen.screenrecorder.editor.action.change_home_tab");
        LocalBroadcastManager.getInstance(this).registerReceiver(homeReceiver, filter);
    }

    private void selectTabFromIntent(Intent intent) {
        if (intent != null && viewPager != null) {
            // A missing extra falls back to 0, the local videos tab.
            int index = intent.getIntExtra("tab", 0);
            // Only the first and the last tab may be selected here
            if (index != 0 && index != 3) {
                index = 0;
            }
            viewPager.setCurrentItem(index);
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.durec_view_pager);
        DuTabLayout tabLayout = (DuTabLayout) findViewById(R.id.durec_home_tab_bar);
        List<Fragment> tabList = new ArrayList<>();
        tabList.add(Fragment.instantiate(this, LocalVideosFragment.class.getName()));
        tabList.add(Fragment.instantiate(this, PictureListFragment.class.getName()));
        tabList.add(Fragment.instantiate(this, PictureToolsFragment.class.getName()));
        tabList.add(Fragment.instantiate(this, SettingsFragment.class.getName()));
        // List order fixes the tab indexes: 0 videos, 1 picture list, 2 picture tools, 3 settings,
        // matching the icons set below.
        HomePagerAdapter adapter = new HomePagerAdapter(this, getSupportFragmentManager(), tabList);
        viewPager.setAdapter(adapter);
        // Tabs exist only after setupWithViewPager, so the getTabAt calls below must follow it.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setIcon(R.drawable.durec_local_video_icon_selector);
        tabLayout.getTabAt(1).setIcon(R.drawable.durec_picture_list_icon_selector);
        tabLayout.getTabAt(2).setIcon(R.drawable.durec_picture_tools_icon_selector);
        tabLayout.getTabAt(3).setIcon(R.drawable.durec_setting_btn_selector);
        Intent intent = getIntent();
        if (intent != null) {
            int index = intent.getIntExtra("tab", 0);
            // Applies the extra without a range check; onCreate narrows it right after through
            // selectTabFromIntent.
            viewPager.setCurrentItem(index);
        }
    }

    @Override
    public String getPageName() {
        return "HomeActivity";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        selectTabFromIntent(intent);
    }

    public static void startWithTab(Context context, int tabIndex) {
        Intent i = new Intent(context, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running HomeActivity, which then gets the extra in
        // onNewIntent instead of being recreated; NEW_TASK lets a non-Activity context start it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("tab", tabIndex);
        // Request code 2 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot and replaces its
        // extras, so the latest tabIndex is the one sent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2, i, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent is only logged, and no tab change happens.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerTabReceiver in onCreate; without it the LocalBroadcastManager
        // singleton would keep a reference to the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(homeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, and every branch also needs a non-empty
        // SELECTED_PHOTOS list.
        if (resultCode == Activity.RESULT_OK) {
            // Request codes 0 and 1 open the picture editor, 2 stitches pictures, 3 trims a video
            if (requestCode == 0
                || requestCode == 1) {
                if (data != null) {
                    ArrayList<String> selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    if (selectedPhotos != null && selectedPhotos.size() > 0) {
                        String path = selectedPhotos.get(0);
                        // Maps the request code to the editor's function extra: 0 gives 1, and 1
                        // gives 2. E.g. requestCode 1 with [a.jpg, b.jpg] opens
                        // PictureEditActivity with function 2 and path a.jpg; later entries are
                        // dropped.
                        int requestFunction = 0;
                        switch (requestCode) {
                            case 0:
                                requestFunction = 1;
                                break;
                            case 1:
                                requestFunction = 2;
                                break;
                        }
                        Intent i = new Intent(HomeActivity.this, PictureEditActivity.class);
                        i.putExtra("function", requestFunction);
                        i.putExtra("path", path);
                        startActivity(i);
                    }
                }
            } else if (requestCode == 2) {
                if (data != null) {
                    ArrayList<String> selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    if (selectedPhotos != null && selectedPhotos.size() > 0) {
                        // The whole list goes on here, unlike the editor and trim branches, which
                        // use only the first path.
                        PictureCompositionActivity.launch(HomeActivity.this, selectedPhotos, null);
                    }
                }
            } else if (requestCode == 3) {
                if (data != null) {
                    ArrayList<String> selectedPhotos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    if (selectedPhotos != null && selectedPhotos.size() > 0) {
                        VideoTrimLauncher.startTrim(HomeActivity.this, selectedPhotos.get(0));
                        // The trim_enter event is reported only after the trim screen has been
                        // asked to start.
                        Analytics.getInstance().reportEvent("local_details", "trim_enter", "tool");
                    }
                }
            }
        }
    }
}
