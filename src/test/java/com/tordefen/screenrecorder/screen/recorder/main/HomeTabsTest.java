package com.tordefen.screenrecorder.screen.recorder.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;

import com.tordefen.screenrecorder.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Home's tabs: the tab named in the intent that opens home, or in a change-tab broadcast. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {
    @Test
    public void theNamedTabOpensAndAnUnknownNameKeepsThePage() {
        Application app = RuntimeEnvironment.getApplication();
        HomeActivity.start(app, HomeActivity.HOME_TAB_SETTINGS);
        ActivityController<HomeActivity> home =
                Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ViewPager pager = home.get().findViewById(R.id.durec_view_pager);
        assertEquals(3, pager.getCurrentItem());

        // a running home gets the next HomeActivity.start through onNewIntent
        home.newIntent(new Intent(app, HomeActivity.class).putExtra(HomeActivity.HOME_ACTION_CHANGE_TAB_KEY,
                HomeActivity.HOME_TAB_PICTURE_LIST));
        assertEquals(1, pager.getCurrentItem());

        Intent change = new Intent(HomeActivity.HOME_ACTION_CHANGE_TAB);
        LocalBroadcastManager.getInstance(app).sendBroadcast(change.putExtra(HomeActivity.HOME_ACTION_CHANGE_TAB_KEY, "tools"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        LocalBroadcastManager.getInstance(app).sendBroadcast(change.putExtra(HomeActivity.HOME_ACTION_CHANGE_TAB_KEY, "nowhere"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
    }
}
