package com.tordefen.screenrecorder.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.peldeto.android.activity.AppSplashActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.FloatWindowGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.ui.DuTabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

/**
 * The app starts as Android starts it: the launcher's MAIN/LAUNCHER intent opens the splash, whose
 * startup flow goes on to the overlay guide or the ad splash, and the ad splash to home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();

    private static Intent launch(Application app) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void withoutOverlayPermissionTheSplashOpensTheFloatWindowGuide() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(FloatWindowGuideActivity.class.getName(), launch(app).getComponent().getClassName());
    }

    @Test
    public void firstRunGoesThroughTheAdSplashToHomeWithItsTabsAndTheWelcomeGuide() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(AppSplashActivity.class.getName(), launch(app).getComponent().getClassName());

        // the ad splash ends with HomeActivity.start(this, "localVideos")
        HomeActivity.start(app, HomeActivity.HOME_TAB_LOCAL_VIDEOS);
        Intent toHome = shadowOf(app).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        DuTabLayout tabs = home.findViewById(R.id.durec_home_tab_bar);
        assertEquals(4, tabs.getTabCount());
        assertEquals(0, ((ViewPager) home.findViewById(R.id.durec_view_pager)).getCurrentItem());
        Intent toWelcome = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), toWelcome.getComponent().getClassName());
        assertFalse(AppSettings.isShowHintWindow());

        // two guide pages, each tapped on; leaving the guide has home show its record button guide
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome).setup().get();
        ViewPager pages = welcome.findViewById(R.id.container);
        welcome.findViewById(R.id.durec_welcome_view1).performClick();
        assertEquals(1, pages.getCurrentItem());
        ((View) welcome.findViewById(R.id.durec_text_view).getParent()).performClick();
        assertTrue(welcome.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.isHasRecordCameraBackgroundGuide());
    }

    @Test
    public void laterStartsOnlyBringUpTheFloatingWindowAndCloseALeftOpenGuide() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings.dismissHintWindow();
        WelcomeActivity leftOpen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertNull(launch(app));
        assertTrue(FloatingWindowManager.getInstance(app).isCenterShowing());
        assertTrue(leftOpen.isFinishing());
    }
}
