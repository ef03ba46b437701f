/*
 * Static helpers for laying out the floating window and its sub buttons. They compute the radius
 * and start and end angles of the sub buttons around the center button, pick the screen edge a
 * point is nearest to, and read screen size and on-screen view positions. Other helpers convert
 * between dp, sp and pixels, pulse the vibrator and set a non-public window flag by reflection.
 * None of the methods keeps state; each reads only its arguments, resources and the default
 * display.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.lang.reflect.Field;

public class WindowUtils {
    /**
     * get the distance between the center of the float center button and the center of a sub button
     * @param res  Resources object, use for get dimen value
     * @param visibleBtnCount visible sub button count
     * @return  half center button size + half sub button size + margin
     */
    public static int getSubButtonSpacing(Resources res,int visibleBtnCount){
        // The margin depends on how many buttons are visible: 4 or more share one dimen, 3 has its
        // own, and 2 or fewer (including 0 or negative counts) share a third.
        int singleBtnSize = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        int margin = 0;
        if(visibleBtnCount >= 4) {
            margin = res.getDimensionPixelSize(R.dimen.durec_float_center_sub_button_space_4);
        }else if (visibleBtnCount == 3) {
            margin = res.getDimensionPixelSize(R.dimen.durec_float_center_sub_button_space_3);
        }else if (visibleBtnCount <= 2) {
            margin = res.getDimensionPixelSize(R.dimen.durec_float_center_sub_button_space_2);
        }
        // Integer halving drops odd pixels, e.g. center 57 px and sub 41 px with margin 10 give 10
        // + 28 + 20 = 58.
        return margin + res.getDimensionPixelSize(R.dimen.durec_float_center_size) / 2 + singleBtnSize / 2;
    }

    /**
     * angles for four visible sub buttons
     * @return start angle and end angle
     */
    public static int[] getSubButtonAngles(int buttonNum){
       // Always uses the step for four visible buttons, so only buttonNum varies the layout.
       return calculateSubButtonAngles(buttonNum, 4);
    }

    public static int[] calculateSubButtonAngles(int buttonNum, int visibleButtonCount){
        // The step widens as fewer buttons are visible: 15 degrees for four, 30 for three, 60 for
        // two.
        int angleInterval = getAngleStep(visibleButtonCount);
        int startAngle = 0;
        int angle = 0;
        // Each of the four button positions gets its own start/end pair; with step 15, buttonNum 0
        // gives {165, 15}, 1 gives {-75, 75}, 2 gives {255, 105} and 3 gives {195, 345}. Any other
        // buttonNum returns {0, 0}.
        if (buttonNum == 0) {
            startAngle = 180 - angleInterval;
            angle = 0 + angleInterval;
        }else if(buttonNum == 1) {
            startAngle = angleInterval - 90;
            angle = 90 -angleInterval;
        }else if(buttonNum == 2) {
            startAngle = 270 -angleInterval ;
            angle = 0 + angleInterval + 90;
        }else if(buttonNum == 3) {
            startAngle = 180 + angleInterval;
            angle = 360 - angleInterval;
        }
        return new int[]{startAngle,angle};
    }


    public static int getNearestEdge(Context context, int floatWindowX, int floatWindowY) {
        int nearestEdge;
        // floatWindowX and floatWindowY are the distances to the left and top edges; these two
        // give the distances to the right and bottom edges.
        int dist2Right = getScreenWidth(context) - floatWindowX;

        int dist2Bottom = getScreenHeight(context) - floatWindowY;

        // Codes are 1 for left, 2 for right, 0 for top and 3 for bottom, and ties go to the
        // earlier branch; e.g. on a 1080x1920 screen, x=100, y=900 gives distances 100, 980, 900,
        // 1020, so 1.
        if (floatWindowX <= dist2Right
                && floatWindowX <= floatWindowY
                && floatWindowX <= dist2Bottom) {
            nearestEdge = 1;
        } else if (dist2Right <= floatWindowX
                && dist2Right <= floatWindowY
                && dist2Right <= dist2Bottom) {
            nearestEdge = 2;
        } else if (floatWindowY <= floatWindowX
                && floatWindowY <= dist2Right
                && floatWindowY <= dist2Bottom) {
            nearestEdge = 0;
        } else if (dist2Bottom <= floatWindowX
                && dist2Bottom <= dist2Right
                && dist2Bottom <= floatWindowY) {
            nearestEdge = 3;
        } else {
            nearestEdge = 1;
        }
        return nearestEdge;
    }



    private static int getAngleStep(int visibleButtonCount) {
        int angleInterval;
        // Counts other than 2, 3 or 4 fall back to the four-button step of 15.
        if (visibleButtonCount == 4){
            angleInterval = 15;
        } else if (visibleButtonCount == 3) {
            angleInterval = 30;
        } else if(visibleButtonCount == 2){
            angleInterval = 60;
        }else {
            angleInterval = 15;
        }
        return angleInterval;
    }

    public static int getScreenWidth(Context context) {
        // 获取手机的宽度
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        // 获取手机的高度
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    public static Point getViewCenter(View view) {
        int[] location = new int[2];
        // All view helpers use screen coordinates of the view's top-left corner, and the measured
        // size is 0 until the view has been measured.
        view.getLocationOnScreen(location);
        Point point = new Point(location[0],location[1]);
        point.x += view.getMeasuredWidth()/2;
        point.y += view.getMeasuredHeight()/2;
        return point;
    }

    public static Point getViewLeftMiddle(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Point point = new Point(location[0],location[1]);
        point.y += view.getMeasuredHeight()/2;
        return point;
    }

    public static Point getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0],location[1]);
    }

    public static Point getViewBottomCenter(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Point point = new Point(location[0],location[1]);
        point.x += view.getMeasuredWidth()/2;
        point.y += view.getMeasuredHeight();
        return point;
    }

    /**
     * disable the window move animation.
     */
    public static void disableMoveAnimation(final WindowManager.LayoutParams params) {
        try {
            // privateFlags and PRIVATE_FLAG_NO_MOVE_ANIMATION are not public SDK members, so they
            // are looked up by reflection. If either lookup or the write fails, the exception is
            // swallowed and params stays unchanged.
            Class<?> layoutParamsClass = Class.forName("android.view.WindowManager$LayoutParams");
            Field privateFlagsField = layoutParamsClass.getField("privateFlags");
            Field noMoveAnimationField = layoutParamsClass.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
            // The flag is ORed into the existing privateFlags so any bits already set are kept;
            // getInt on the static constant ignores the params argument.
            privateFlagsField.setInt(params, noMoveAnimationField.getInt(params) | privateFlagsField.getInt(params));
        } catch (Exception e) {
        }
    }

    public static void vibrate(Context context) {
        final Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 ms and also posts a cancel to the UI thread after 100 ms, so the motor
        // is stopped even if the vibration outlasts the request.
        vibrator.vibrate(100);
        ThreadUtils.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                vibrator.cancel();
            }
        },100);
    }

    public static int getWindowOffset(Context context, int parentWindowAlignEdge ) {
        int windowOffset = 0;
        Resources res = context.getResources();
        int windowSize = res.getDimensionPixelSize(R.dimen.durec_function_float_window_size);
        // Edge codes match getNearestEdge; e.g. screen height 1920 and window size 150 give 810
        // for 2, 960 for 1 and 1110 for 0, and any other edge gives 0.
        if (parentWindowAlignEdge == 2) {
            windowOffset = getScreenHeight(context) / 2 - windowSize;
        } else if (parentWindowAlignEdge == 1) {
            windowOffset = getScreenHeight(context) / 2;
        } else if (parentWindowAlignEdge == 0) {
            windowOffset = windowSize + getScreenHeight(context)/ 2;
        }
        return windowOffset;
    }

    public static int dpToPx(Context context, float dp) {
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds non-negative results to the nearest pixel, e.g. 10
        // dp at density 2.625 gives 26.25 + 0.5, truncated to 26.
        return (int) (dp * density + 0.5f);
    }

    public static int pxToSp(Context context, float px) {
        Resources res = context.getResources();
        float scaleDensity = res.getDisplayMetrics().scaledDensity;
        // Divides by scaledDensity, which includes the user's font scale, and rounds like dpToPx.
        return (int) (px / scaleDensity + 0.5f);
    }
    public static int spToPx(Context context, float sp) {
        Resources res = context.getResources();
        float scaleDensity = res.getDisplayMetrics().scaledDensity;
        return (int) (sp * scaleDensity + 0.5f);
    }




    public static Point getRelativeLocation(View view, View parent) {
        int[] viewPosition = new int[2];
        view.getLocationOnScreen(viewPosition);

        int[] parentPosition = new int[2];
        parent.getLocationOnScreen(parentPosition);
        // Subtracting the two screen positions gives the view's offset inside the parent, correct
        // even when the view is nested deeper than a direct child.
        return new Point(viewPosition[0] - parentPosition[0], viewPosition[1] - parentPosition[1]);
    }
}
