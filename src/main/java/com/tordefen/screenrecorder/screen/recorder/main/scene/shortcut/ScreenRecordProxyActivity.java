/*
 * Activity that reports a daily-active event and finishes immediately, without setting any content
 * view.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.shortcut;

import android.app.Activity;
import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class ScreenRecordProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportHelper.getInstance().reportDailyActive();
        finish();


    }
}
