/*
 * Shows a full-screen overlay window that holds views supplied by the caller, and removes it on a
 * tap or five seconds after construction. The constructor builds the container, picks the window
 * type and starts the timer, so the five seconds count from creation, not from show(). Callers add
 * views with addView and then call show(). The tap handler, the timer and dismiss() share the
 * container and the pending dismiss task, and all three end by removing that same container from
 * the WindowManager.
 */
package com.tordefen.screenrecorder.screen.recorder.main.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class GuideWindow {
    private WindowManager.LayoutParams layoutParams;
    private FrameLayout container;
    private WindowManager windowManager;
    private Context context;
    private Runnable dismissTask;

    /**
     * Created without a Looper argument, so it binds to the looper of the constructing thread; the
     * class must be built on a thread that has one, and the auto-dismiss runs there.
     */
    private Handler handler = new Handler();
    public GuideWindow(Context context){
        this.context = context;
        container = new FrameLayout(context);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (dismissTask != null) {
                    handler.removeCallbacks(dismissTask);
                    dismissTask = null;
                }
            }
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initLayoutParams();
        scheduleAutoDismiss();
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        layoutParams.width = -1;
        layoutParams.height = -1;
        // An Activity's WindowManager supplies its own token, so an application window is enough
        // there; any other context uses the type that PermissionHelperProvider returns.
        if(context instanceof Activity){
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        }else{
            layoutParams.type = PermissionHelperProvider.getInstance().getWindowType(context);
        }
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.windowAnimations = 0;
    }

    public void addView(View view){
        container.addView(view);
    }

    public void show(){
        // Failures such as adding the container twice are logged and swallowed, so show() never
        // throws.
        try {
            windowManager.addView(container, layoutParams);
        }catch(Exception e){
            Logger.info("GuideWindowInActivity","window add failed: "+e.getMessage());
        }
    }

    public void dismiss() {
        // Removing a container that is not attached throws here; the error is logged so that both
        // the tap and the timer can call dismiss safely in either order.
        try {
            windowManager.removeViewImmediate(container);
        }catch (Exception e){
            Logger.warn("GuideWindowInActivity", "removeView error: "+e.getMessage());
        }
        if (handler != null && dismissTask != null) {
            handler.removeCallbacks(dismissTask);
        }
    }

    private void scheduleAutoDismiss(){
        dismissTask = new Runnable() {
            @Override
            public void run() {
                Logger.info("GuideWindowInActivity","auto dismiss");
                handler.removeCallbacks(dismissTask);
                dismiss();
            }
        };
        handler.postDelayed(dismissTask, 5 * 1000);
    }
}
