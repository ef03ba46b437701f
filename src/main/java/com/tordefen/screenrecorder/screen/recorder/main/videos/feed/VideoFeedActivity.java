/*
 * Hosts the featured-videos screen: a tab per feed label, each backed by a VideoFeedFragment, with
 * an empty/loading/retry view shown over it while labels load. onCreate loads the labels from
 * VideoFeedManager; a non-empty result builds the pager, and the tab selected each time reports
 * its tag. Entry, retry and time-on-screen events go to ReportHelper, using the from value read
 * from the "form" extra that start and createShortcut write. Back press shows an exit prompt when
 * AppSettings.isFeatureEntryVisible is true, and clears that flag before showing it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.ShortcutReceiver;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuReTryView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ShortcutUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoFeedActivity extends BaseActivity {
    private TabLayout tabLayout;
    private FeedPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private FeedEmptyView emptyView;
    /**
     * Set at the end of onCreate; onDestroy reports the time in between and skips the report while
     * this is still 0.
     */
    private long startTime;
    /**
     * Filled by reportEnter from the "form" extra; onDestroy also checks it to decide whether to
     * clear Glide's memory cache.
     */
    private String from = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_video_feed_layout);
        initViews();
        initTitle();
        // reportEnter runs after loadLabels is started, and startTime is taken last, so the
        // duration measured is from then until onDestroy.
        loadLabels();
        reportEnter();
        startTime = System.currentTimeMillis();
    }

    private void initViews() {
        viewPager = findViewById(R.id.feed_view_pager);
        tabLayout = findViewById(R.id.feed_tab_layout);
        emptyView = findViewById(R.id.feed_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_available_video);
        // A retry reloads the labels and records a feed_load_retry event.
        emptyView.setOnRetryClickListener(new DuReTryView.RefreshListener() {
            @Override
            public void onRefresh() {
                loadLabels();
                reportLoadRetry();
            }
        });
    }

    private void initTitle() {
        TextView titleTextView = findViewById(R.id.durec_title);
        titleTextView.setText(R.string.durec_screen_vids);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleTextView.getLayoutParams();
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.durec_video_feed_toolbar_title_margin);
        findViewById(R.id.durec_back).setVisibility(View.GONE);
    }

    private void loadLabels() {
        // The overlay is made visible again so that a retry, which leaves it shown as the retry
        // view, switches it to loading.
        emptyView.setVisibility(View.VISIBLE);
        emptyView.showLoading();
        VideoFeedManager.loadLabels(new VideoFeedManager.LabelListCallback() {
            @Override
            public void onLabelsLoaded(ArrayList<FeedLabel> labels) {
                // A null or empty list shows the empty state. A list with at least one label goes
                // on to build the pager.
                if (labels != null && !labels.isEmpty()) {
                    emptyView.setVisibility(View.GONE);
                    setupPager(labels, getBehavior());
                } else {
                    emptyView.showEmpty();
                }
            }

            @Override
            public void onError(String error) {
                emptyView.showRetry();
            }
        });
    }

    private int getBehavior() {
        return VideoFeedManager.getBehavior();
    }

    /**
     * Builds one fragment per label, passing behavior, the label id and the label name as
     * arguments, and uses each label name as its tab title, so the pages follow the order of the
     * labels list.
     */
    private void setupPager(ArrayList<FeedLabel> labels, int behavior) {
        List<Fragment> fragments = new ArrayList<Fragment>(labels.size());
        List<String> titles = new ArrayList<String>(labels.size());
        for (FeedLabel label : labels) {
            VideoFeedFragment fragment = new VideoFeedFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("behavior", behavior);
            bundle.putInt("id", label.id);
            bundle.putString("name", label.name);
            fragment.setArguments(bundle);
            fragments.add(fragment);
            titles.add(label.name);
        }
        pagerAdapter = new FeedPagerAdapter(getSupportFragmentManager(), fragments, titles);
        viewPager.setAdapter(pagerAdapter);
        // The adapter also listens for page changes, so each newly selected tab reports through
        // its fragment.
        viewPager.addOnPageChangeListener(pagerAdapter);
        // Called directly because showing the first page does not go through the listener, so
        // without this tab 0 would never report.
        pagerAdapter.onPageSelected(0);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        // Builds the tabs from getPageTitle, so they are set up only after the adapter has been
        // attached.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * The same fragments and titles lists serve both the pager and its page-change reports.
     */
    private class FeedPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private List<Fragment> fragments;
        private List<String> titles;

        public FeedPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
            super(fm);
            this.fragments = fragments;
            this.titles = titles;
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
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * The cast holds because setupPager puts only VideoFeedFragment instances into fragments.
         */
        @Override
        public void onPageSelected(int position) {
            ((VideoFeedFragment) fragments.get(position)).reportTag();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitlePanelVisible(false);
        dialog.setCloseButtonVisible(false);
        // Inflated with no parent because the dialog receives it through setCustomView.
        View dialogContent = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
        ImageView icon = dialogContent.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_video_feed_exit_icon);
        dialogContent.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView message = dialogContent.findViewById(R.id.emoji_message);
        message.setText(getString(R.string.durec_exit_featured_videos_prompt));
        dialog.setCustomView(dialogContent);
        // Quit closes the dialog and then finishes this activity; cancel and touching outside only
        // close the dialog.
        dialog.setPositiveButton(R.string.durec_common_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                VideoFeedActivity.this.finish();
            }
        });
        dialog.setNegativeButton(R.string.durec_common_cancel, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // 退出提示弹窗只显示一次
        if (AppSettings.isFeatureEntryVisible()) {
            // The flag is cleared before the dialog shows, so the next back press takes the normal
            // path.
            AppSettings.setFeatureEntryVisible(false);
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pager's page-change listener when the activity is destroyed.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerAdapter);
        }
        // Reports the elapsed milliseconds since onCreate finished.
        if (startTime != 0) {
            reportUseDuration(System.currentTimeMillis() - startTime);
        }
        // Glide's memory cache is cleared only when the screen was opened from the shortcut.
        if (TextUtils.equals(from, "shortcut")) {
            com.bumptech.glide.Glide.get(this).clearMemory();
        }
    }

    @Override
    public String getActivityAlias2() {
        return "Featured Videos页";
    }

    private void reportEnter() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The key is "form", matching what start and createShortcut write.
                from = bundle.getString("form");
            }
        }
        String params = null;
        // homePage maps to homepage and shortcut to shortcut; any other value, or none, sends null
        // params.
        if (TextUtils.equals(from, "homePage")) {
            params = "homepage";
        } else if (TextUtils.equals(from, "shortcut")) {
            params = "shortcut";
        }
        ReportHelper.getInstance().reportEvent("feed_details", "feed_enter", params);
    }

    private void reportUseDuration(long duration) {
        // Sent as a timed event with no params, carrying the duration in milliseconds.
        ReportHelper.getInstance().reportTimedEvent("feed_details", "feed_use_duration", null, duration);
    }

    private void reportLoadRetry() {
        ReportHelper.getInstance().reportEvent("feed_details", "feed_load_retry", null);
    }

    public static void start(Context context, String from) {
        Intent starter = new Intent(context, VideoFeedActivity.class);
        // Stored under "form", which reportEnter reads back into from.
        starter.putExtra("form", from);
        context.startActivity(starter);
    }

    /**
     * The shortcut is created on a ThreadUtils worker with the application context, while the
     * toast is shown right away without waiting for that work.
     */
    public static void createShortcut(final Context context) {
        final String title = context.getResources().getString(R.string.durec_screen_vids);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                // Puts "shortcut" under the "form" key, so a launch from the shortcut is reported
                // as such and clears Glide memory on destroy.
                bundle.putString("form", "shortcut");
                ShortcutUtils.createShortcut(context.getApplicationContext(), title, R.drawable.durec_video_feed_shortcut_icon, VideoFeedActivity.class.getName(), ShortcutReceiver.class.getName(), bundle);
            }
        });
        ToastUtils.showLong(context.getResources().getString(R.string.durec_created_screen_videos_shortcut, title));
    }
}
