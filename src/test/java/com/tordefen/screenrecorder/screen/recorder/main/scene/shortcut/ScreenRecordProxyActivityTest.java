package com.tordefen.screenrecorder.screen.recorder.main.scene.shortcut;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The record shortcut's proxy counts the day's use and closes at once, showing nothing. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecordProxyActivityTest {
    @Test
    public void closesAtOnce() {
        assertTrue(Robolectric.buildActivity(ScreenRecordProxyActivity.class).setup().get().isFinishing());
    }
}
