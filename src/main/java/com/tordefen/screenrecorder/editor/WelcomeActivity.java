package com.tordefen.screenrecorder.editor;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.appalytic.android.Appalytic;
import com.tordefen.screenrecorder.editor.config.AppConfig2;
import com.tordefen.screenrecorder.editor.main.recorder.controller.RecorderController;
import com.tordefen.screenrecorder.editor.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.editor.main.recorder.floatingwindow.ScreenUtil;
import com.tordefen.screenrecorder.editor.report.analytics.Analytics;
import com.tordefen.screenrecorder.editor.util.Logger;

/**
 * 欢迎页面
 */
public class WelcomeActivity extends BaseActivity {

    GestureDetector gestureDetector;

    GestureDetector.OnGestureListener gestureListener = new GuideGestureListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // let the content display full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // 无虚拟导航键
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        super.onCreate(savedInstanceState);
        setContentView(com.tordefen.screenrecorder.editor.R.layout.durec_user_guidance_layout);

        Appalytic.getInstance().syncSubcribedMessageTopics(false);

        adjustLayoutScale();
        gestureDetector = new GestureDetector(this, gestureListener);
        findViewById(com.tordefen.screenrecorder.editor.R.id.gotItBtn).setOnClickListener(new GotItClickListener(this));
    }

    private void adjustLayoutScale() {
        final int screenWidth = ScreenUtil.getScreenWidth(this);
        View mobile = findViewById(com.tordefen.screenrecorder.editor.R.id.mobile);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mobile.getLayoutParams();
        layoutParams.height = (int) (screenWidth * 0.83229166f);
        layoutParams.width = (int) (layoutParams.height * 0.51314145f);
        layoutParams.topMargin = (int) (screenWidth * 0.11510417f);
        mobile.setLayoutParams(layoutParams);

        float mobileScale = layoutParams.height / 1598.0f;
        Logger.d("WelcomeActivity", "mobileScale = " + mobileScale);
        scaleMargins(findViewById(com.tordefen.screenrecorder.editor.R.id.record_hint), mobileScale);
        scaleMargins(findViewById(com.tordefen.screenrecorder.editor.R.id.video_hint), mobileScale);
        scaleMargins(findViewById(com.tordefen.screenrecorder.editor.R.id.camera_hint), mobileScale);
        scaleMargins(findViewById(com.tordefen.screenrecorder.editor.R.id.screen_hint), mobileScale);
        scaleTopMargin(findViewById(com.tordefen.screenrecorder.editor.R.id.close_hint), mobileScale);
        scaleTopMargin(findViewById(com.tordefen.screenrecorder.editor.R.id.gotItBtn), mobileScale);
        scaleViewMargins(findViewById(com.tordefen.screenrecorder.editor.R.id.drag_arrow), mobileScale);
    }

    private void scaleViewMargins(View view, float mobileScale) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.width *= mobileScale;
        layoutParams.height *= mobileScale;
        layoutParams.topMargin *= mobileScale;
        layoutParams.leftMargin *= mobileScale;
        view.setLayoutParams(layoutParams);
    }

    private void scaleMargins(View view, float mobileScale) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.topMargin *= mobileScale;
        layoutParams.leftMargin *= mobileScale;
        view.setLayoutParams(layoutParams);
    }

    private void scaleTopMargin(View view, float mobileScale) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.topMargin *= mobileScale;
        view.setLayoutParams(layoutParams);
    }

    final void finishGuide() {
        markGuideShown();
        finish();
        overridePendingTransition(0, R.anim.durec_slide_out_left);
    }

    private void reportGuideEnd(String eventId) {
        Analytics.getInstance().reportEvent("record_details", "guide_end", eventId);
    }

    private void markGuideShown() {
        FloatingWindowManager.getInstance(this).setEnabled(true, "launcher");
        RecorderController.getInstance(this).start();
    }

    @Override
    public String getPageName() {
        return "引导页";
    }

    @Override
    public void onBackPressed() {
        finishGuide();
        reportGuideEnd("back");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (AppConfig2.isEnabled()) {
            return gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
