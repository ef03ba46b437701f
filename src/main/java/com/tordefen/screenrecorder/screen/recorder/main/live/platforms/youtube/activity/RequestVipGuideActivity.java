package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.TitleBar;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

/**
 * Explains the verified streamer programme. Opened to apply, its button marks the guide as read
 * and goes on to the application form; opened from the form's help icon it only explains.
 */
public class RequestVipGuideActivity extends AffinityActivity {
    private static final String KEY_WITH_APPLY = "with_apply";

    public static void openWithApply(Context context) {
        open(context, true);
    }

    public static void openWithoutApply(Context context) {
        open(context, false);
    }

    private static void open(Context context, boolean withApply) {
        Intent intent = new Intent(context, RequestVipGuideActivity.class);
        intent.putExtra(KEY_WITH_APPLY, withApply);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_request_vip_guide_activity);
        TitleBar.from(this).setTitle(R.string.apply_to_be_anchor).setBackListener(this);
        View applyButton = findViewById(R.id.request_vip_guide_apply);
        if (getIntent().getBooleanExtra(KEY_WITH_APPLY, false)) {
            applyButton.setOnClickListener(v -> {
                LiveToolsPreferences.setVipGuideApplied();
                LiveEventLogger.logVerificationGuideApply();
                RequestVipActivity.start(this);
                finish();
            });
        } else {
            applyButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    public String getActivityAlias2() {
        return "request_vip_guide_act";
    }
}
