package com.tordefen.screenrecorder.editor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.tordefen.screenrecorder.editor.ad.SplashAdActivity;
import com.tordefen.screenrecorder.editor.config.AppConfig2;
import com.tordefen.screenrecorder.editor.main.HomeActivity;
import com.tordefen.screenrecorder.editor.main.recorder.controller.RecorderController;
import com.tordefen.screenrecorder.editor.main.recorder.floatingwindow.FloatingWindowManager;

public class SplashActivity extends BaseActivity {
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

        if (AppConfig2.isEnabled()) {
            Intent intent = new Intent(this, SplashAdActivity.class);
            startActivity(intent);
        } else {
            launchNext();
        }

        finish();
    }

    private void launchNext() {
        if (FloatingWindowManager.getInstance(SplashActivity.this).isEnabled()) {
            HomeActivity.startWithTab(SplashActivity.this, 0);
        } else {
            FloatingWindowManager.getInstance(SplashActivity.this).setEnabled(true, "launcher");
            RecorderController.getInstance(this).start();
        }
    }

    @Override
    public String getPageName() {
        return "闪屏页";
    }
}
