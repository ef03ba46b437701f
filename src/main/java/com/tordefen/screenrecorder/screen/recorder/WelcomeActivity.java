/*
 * Two-page onboarding screen built from a ViewPager with a spring indicator, reporting a
 * "guide_show" event for each page shown and "guide_end" on finish. The pager's scroll callbacks
 * feed the indicator, and reaching the second page locks swiping. Back and nextPage both move from
 * page 0 to page 1 and finish on page 1. Finishing without a visible float window shows it,
 * requests notification permission, opens the home panel and, once, sends a local broadcast for
 * the notification heads-up guide.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.guide.indicator.SpringIndicator;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.NotificationPermissionChecker;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.DuRecorderViewPager;

public class WelcomeActivity extends AffinityActivity implements ViewPager.OnPageChangeListener {

    private SpringIndicator indicator;
    private DuRecorderViewPager viewPager;
    private WelcomePagerAdapter pagerAdapter;

    @Override
    protected String validateAlias() {
        return "welcome";
    }

    @Override
    public String getActivityAlias() {
        return "引导页";
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        // NEW_TASK lets this start from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_layout_welcome);

        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        indicator = findViewById(R.id.welcome_guide_indicator);
        // Two pages starting at index 0, matching the adapter's getCount of 2.
        indicator.setup(2, 0);

        ReportHelper.getInstance().reportEvent("record_details", "guide_show", "1");
    }

    @Override
    public void finish() {
        // The report and transition override come after super.finish; overridePendingTransition(0,
        // 0) removes the closing animation.
        super.finish();
        reportGuideEnd();
        overridePendingTransition(0, 0);

        // The follow-up actions run only when the float window is not already visible.
        if (!DuRecorderApplication.isFloatWindowVisible()) {
            DuRecorderApplication app = (DuRecorderApplication) DuRecorderApplication.getAppContext();
            app.showFloatWindow(true, "launcher");
            new NotificationPermissionChecker();
            NotificationPermissionChecker.requestNotificationPermission(WelcomeActivity.this);
            HomeActivity.showPanel();
            // The setting is cleared right after broadcasting, so the heads-up guide broadcast is
            // sent at most once.
            if (AppSettings.isNotifySwitchHintShown()) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.tordefen.screenrecorder.rec.notification.guide.heads.up"));
                AppSettings.setNotifySwitchHintShown(false);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicator.updateScroll(position, positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        // Disables swiping once the second page is reached, so the user cannot page back to the
        // first.
        if (position == 1) {
            viewPager.setScrollable(false);
            ReportHelper.getInstance().reportEvent("record_details", "guide_show", "2");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        // Back on the first page advances instead of leaving; on the second page it finishes.
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    public void nextPage() {
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(1);
        } else {
            finish();
        }
    }

    private void reportGuideEnd() {
        ReportHelper.getInstance().reportEvent("record_details", "guide_end", null);
    }

    public class WelcomePagerAdapter extends FragmentPagerAdapter {

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 and 1 map to the two welcome fragments; any other position gets the
            // placeholder page.
            return position == 0 ? WelcomeFirstFragment.newInstance() :
                    position == 1 ? WelcomeSecondFragment.newInstance() : WelcomePageFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public static class WelcomePageFragment extends Fragment {

        public static WelcomePageFragment newInstance() {
            return new WelcomePageFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Placeholder page whose view is an empty TextView.
            return new TextView(getContext());
        }
    }
}
