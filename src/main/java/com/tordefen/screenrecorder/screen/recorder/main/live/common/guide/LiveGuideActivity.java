package com.tordefen.screenrecorder.screen.recorder.main.live.common.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share.LiveStarter;

/**
 * Introduction to live streaming, shown before the first live. Its start button turns the
 * introduction off and goes on to choosing a platform.
 */
public class LiveGuideActivity extends AffinityActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, LiveGuideActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_live_guide_activity);
        findViewById(R.id.live_guide_start).setOnClickListener(v -> {
            AppSettings.setLoginPromptEnabled(false);
            finish();
            LiveStarter.start(getApplicationContext());
        });
    }

    @Override
    protected String validateAlias() {
        return "live_guide";
    }

    @Override
    public String getActivityAlias() {
        return "LiveGuideActivity";
    }
}
