/*
 * Shows the "What's New" screen: text built from a string-array resource, positioned under a top
 * area and vertically centered above the OK button once layout is known. The page closes with a
 * fade-out on the OK button, the back key, or a leftward horizontal fling, and reports
 * "newpage_show" and "newpage_end" events. The static helpers let a caller start it for a result
 * and decide whether it should appear.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

/**
 * 展示 What's New 内容的页面
 */
public class WhatIsNewActivity extends BaseActivity implements View.OnClickListener {

    private TextView textView;
    private boolean useAppName = false;
    private LinearLayout contentLayout;
    private Button okButton;
    private static boolean sEnabled = true;
    private GestureDetector gestureDetector;

    public static void startForResult(Context activity, int requestCode) {
        // Does nothing, including leaving the notify-window setting unchanged, when the context is
        // not an Activity.
        if (activity instanceof Activity) {
            Intent intent = new Intent(activity, WhatIsNewActivity.class);
            ((Activity) activity).startActivityForResult(intent, requestCode);
            // The setting is turned off only after the activity has been started.
            AppSettings.setNotifyWindowEnabled(false);
        }
    }

    public static boolean shouldShow(Context context) {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_what_is_new_layout);

        textView = findViewById(R.id.durec_what_is_new_text);
        textView.setText(useAppName ? buildWhatsNewTextWithAppName() : buildWhatsNewText());

        okButton = findViewById(R.id.durec_what_go_it_btn);
        contentLayout = findViewById(R.id.durec_what_text_content);
        gestureDetector = new GestureDetector(this, gestureListener);

        applyTopMargin();

        okButton.setOnClickListener(this);

        adjustContentPosition();

        reportPageEvent("newpage_show");
    }

    /**
     * Joins each array entry with a newline and then drops the trailing one; for example ["A",
     * "B"] becomes "A\nB\n" and then "A\nB", while an empty array gives an empty string.
     */
    private String buildWhatsNewText() {
        String[] texts = getResources().getStringArray(R.array.durec_whatsnew_text);
        StringBuilder builder = new StringBuilder();
        for (String text : texts) {
            builder.append(text).append("\n");
        }
        if (builder.length() > 0) {
            int index = builder.lastIndexOf("\n");
            if (index >= 0 && index < builder.length()) {
                builder.deleteCharAt(index);
            }
        }
        return builder.toString();
    }

    private String buildWhatsNewTextWithAppName() {
        String[] texts = getResources().getStringArray(R.array.durec_whatsnew_text);
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (String text : texts) {
            // Only the third entry (index 2) is used as a format string, with the app name as its
            // argument; the other entries are appended unchanged.
            if (index == 2) {
                builder.append(String.format(text, getString(R.string.app_name)));
            } else {
                builder.append(text);
            }
            builder.append("\n");
            index++;
        }
        if (builder.length() > 0) {
            int pos = builder.lastIndexOf("\n");
            if (pos >= 0 && pos < builder.length()) {
                builder.deleteCharAt(pos);
            }
        }
        return builder.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the activity goes to the gesture detector, whose result becomes
        // this method's return value.
        return gestureDetector.onTouchEvent(event);
    }

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
            if (downEvent == null || upEvent == null) {
                return false;
            }
            Logger.info("WhatIsNewActivity", "the velocityX  = " + velocityX);
            // Closes only for a fling whose horizontal distance exceeds the touch slop and whose X
            // velocity is negative, meaning a leftward fling.
            if (Math.abs(downEvent.getX() - upEvent.getX()) > ViewConfiguration.get(WhatIsNewActivity.this).getScaledTouchSlop()
                    && velocityX < 0) {
                closePage();
                return true;
            }

            return false;
        }
    };

    @Override
    public String getActivityAlias() {
        return "What's New页面";
    }

    @Override
    public void onClick(View view) {
        if (view == okButton) {
            closePage();
        }
    }

    /**
     * fade_out animates only the closing screen; the entering screen uses no animation (0).
     */
    private void closePage() {
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
        reportPageEvent("newpage_end");
    }

    @Override
    public void onBackPressed() {
        closePage();
    }

    private void applyTopMargin() {
        // Example: a 1080-pixel-wide screen gives a top margin of 648 pixels.
        float top = DeviceUtils.getScreenWidth(this) * 0.6f;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        lp.topMargin = (int) top;
        contentLayout.setLayoutParams(lp);
    }

    private void adjustContentPosition() {
        contentLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself first so the margin change below, which triggers another layout
                // and draw, does not run this listener again.
                contentLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                int contentHeight = contentLayout.getHeight();
                float contentTop = contentLayout.getY();
                float buttonTop = okButton.getY();
                float available = buttonTop - contentTop;

                // Leaves the position unchanged when the button sits above the content or the
                // content already fills the space.
                if (available <= 0 || contentHeight >= available) {
                    return true;
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
                // Adds half the free space to the margin to center the content; for example
                // content at y 648 with height 500 and the button at y 1600 gives 952 of space and
                // adds 226.
                params.topMargin = (int) ((available - contentHeight) / 2) + params.topMargin;
                contentLayout.setLayoutParams(params);
                return true;
            }
        });
    }

    private void reportPageEvent(String eventName) {
        ReportHelper.getInstance().reportEvent("record_details", eventName, null);
    }
}
