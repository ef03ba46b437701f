/*
 * Plays a one-shot demo of dragging the floating centre button onto the close button, then closes
 * the host activity. onCreate caches the screen size, and onCreateView sizes and places the text,
 * close button, track and finger as fractions of it and records the start and end points. When the
 * page is reported as entered, handler message 0 starts animateFinger. When that animation ends,
 * the close button pulses, and the end of the pulse posts message 1 to finish the activity.
 * onDestroy drops any pending message, and a tap on the page advances through nextPage instead.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class WelcomeSecondFragment extends BaseFragment {

    /**
     * Middle of the centre button in screen pixels, set by layoutFinger. animateFinger reads it
     * together with endPoint, so both must be set before message 0 is handled.
     */
    private PointF startPoint;
    private PointF endPoint;

    private View centerLayout;
    private View finger;
    private View textView;
    private View closeButton;
    private View track;

    private int screenWidth;
    private int screenHeight;
    /**
     * Screen y of the track's bottom edge, computed from its bottom margin; past this line the
     * moving button fades.
     */
    private int trackY;

    // delta x /x
    private float fingerOffsetX;

    // delta y /y
    private float fingerOffsetY;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    animateFinger(startPoint, endPoint);
                    break;
                case 1:
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    break;
            }
        }

    };

    public static WelcomeSecondFragment newInstance() {
        return new WelcomeSecondFragment();
    }

    @Override
    public String getPageName() {
        return "wgsf";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screenWidth = DeviceUtils.getScreenWidth(getContext());
        screenHeight = DeviceUtils.getScreenHeight(getContext());

        Logger.info(getPageName(), "mScreenWidth:" + screenWidth + ",mScreenHeight=" + screenHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.durec_layout_welcome_guide_second, container, false);
        textView = root.findViewById(R.id.durec_text_view);
        centerLayout = root.findViewById(R.id.durec_float_center_layout);
        closeButton = root.findViewById(R.id.durec_fw_close);
        track = root.findViewById(R.id.durec_guide_track);
        finger = root.findViewById(R.id.durec_guide_finger);

        String text1 = getString(R.string.durec_guide_long_press_floating_window);
        String text2 = getString(R.string.durec_guide_close_window);
        ((TextView) textView).setText(text1 + '\n' + text2);

        root.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof WelcomeActivity) {
                    ((WelcomeActivity) activity).nextPage();
                }
            }
        });

        layoutText();
        layoutCloseButton();
        layoutTrack();
        layoutFinger();
        return root;
    }

    @Override
    protected void reportFragmentEnter() {
        super.reportFragmentEnter();
        // Waits 1.5 s after the page is reported as entered before starting the demo.
        Message msg = handler.obtainMessage(0);
        handler.sendMessageDelayed(msg, 1500);
    }

    private void layoutText() {
        // On a 1080 by 1920 screen the text sits about 670 px down and 110 px in, and is about 480
        // px wide. The new params replace any gravity or margins from the layout file.
        float y = 0.34895834f * screenHeight;
        float x = 0.10185185f * screenWidth;
        float width = 0.44444445f * screenWidth;
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams((int) width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.topMargin = (int) y;
        lps.leftMargin = (int) x;
        textView.setLayoutParams(lps);
    }

    private void layoutCloseButton() {
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
        lps.bottomMargin = (int) (0.13541667f * screenHeight);
        closeButton.setLayoutParams(lps);
        // This is the button's middle only if the button is horizontally centred and anchored to
        // the bottom of a full-screen root, and lps.height must be a fixed pixel size.
        int x = screenWidth / 2;
        int y = screenHeight - lps.bottomMargin - lps.height / 2;
        Logger.info(getPageName(), "end x:" + x + ",y:" + y);
        endPoint = new PointF(x, y);
    }

    private void layoutTrack() {
        // The height is a fraction of the screen height and the width a fraction of that height,
        // about 451 by 261 px on a 1920 px tall screen.
        float trackHeight = 0.23489584f * screenHeight;
        float trackWidth = trackHeight * 0.57871395f;
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) track.getLayoutParams();
        lps.width = (int) trackWidth;
        lps.height = (int) trackHeight;
        lps.leftMargin = (int) (trackWidth / 2f - trackWidth * 0.07662835f);
        lps.bottomMargin = (int) (screenHeight * 0.32291666f);
        track.setLayoutParams(lps);
        trackY = screenHeight - lps.bottomMargin;
        Logger.info(getPageName(), "track y:" + trackY);
    }

    private void layoutFinger() {
        FrameLayout.LayoutParams lps = (FrameLayout.LayoutParams) centerLayout.getLayoutParams();
        lps.rightMargin = (int) (0.09259259f * screenWidth);
        lps.topMargin = (int) (screenHeight * 0.38020834f);
        centerLayout.setLayoutParams(lps);
        // This is the centre layout's middle, given a full-screen root and right and top
        // anchoring; its params need fixed pixel sizes.
        int x = screenWidth - lps.rightMargin - lps.width / 2;
        int y = lps.topMargin + lps.height / 2;
        Logger.info(getPageName(), "stat x:" + x + ",y:" + y);
        startPoint = new PointF(x, y);

        // finger size and its fingertip offsets, as fractions of that size
        int fingerWidth = (int) (0.26759258f * screenWidth);
        int fingerHeight = (int) (0.20885417f * screenHeight);
        fingerOffsetX = 0.051903114f;
        fingerOffsetY = 0.02244389f;

        lps = new FrameLayout.LayoutParams(fingerWidth, fingerHeight);
        lps.gravity = Gravity.RIGHT;
        // With right gravity, this margin puts the finger's left edge at x minus offsetX times its
        // width, and the top margin puts its top at y minus offsetY times its height. The
        // fingertip therefore lands on the start point, the same way the update listener places
        // it.
        lps.rightMargin = (int) (screenWidth - (x + lps.width - (fingerWidth * fingerOffsetX)));
        lps.topMargin = (int) (y - fingerOffsetY * fingerHeight);
        finger.setLayoutParams(lps);
    }

    private void animateFinger(PointF from, final PointF to) {
        // k is the ratio of vertical to horizontal distance, which scales the curve's vertical
        // half axis against the horizontal one.
        final float dx = to.x - from.x;
        final float k = Math.abs((to.y - from.y) / (dx));
        Logger.info(getPageName(), "k=" + k);
        ValueAnimator moveAninmator = new ValueAnimator();
        moveAninmator.setObjectValues(from, to);
        moveAninmator.setDuration(2000);
        moveAninmator.setInterpolator(new AccelerateDecelerateInterpolator());
        final PointF start = from;
        moveAninmator.setEvaluator(new TypeEvaluator() {

            @Override
            public Object evaluate(float fraction, Object startValue, Object endValue) {
                return interpolate(fraction, (PointF) startValue, (PointF) endValue);
            }

            // x moves linearly with the interpolated fraction, and y is to.y minus k times sqrt(dx
            // squared minus ddx squared). This traces a quarter ellipse that leaves the start
            // moving sideways and reaches to.y moving vertically. For example, from (900, 800) to
            // (540, 1650), dx is -360 and k is about 2.36. At fraction 0.5, ddx is -180, so y is
            // about 1650 - 2.36 * 312, roughly 914.
            public PointF interpolate(float fraction, PointF startValue, PointF endValue) {
                PointF point = new PointF();
                point.x = startValue.x + dx * fraction;
                float ddx = point.x - start.x;
                point.y = endValue.y - (float) (k * Math.sqrt(Math.abs(dx * dx - ddx * ddx)));
                return point;
            }

        });
        moveAninmator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                PointF point = (PointF) animation.getAnimatedValue();

                // Both views follow the animated point: the centre layout by its middle, the
                // finger by its tip.
                centerLayout.setX(point.x - centerLayout.getLayoutParams().width / 2);
                centerLayout.setY(point.y - centerLayout.getLayoutParams().height / 2);

                finger.setX(point.x - fingerOffsetX * finger.getLayoutParams().width);
                finger.setY(point.y - fingerOffsetY * finger.getLayoutParams().height);

                // set alpha
                if (point.y >= trackY) {
                    // Alpha drops linearly from 1 at trackY to 0 at the end y. With trackY 1300
                    // and an end y of 1650, a point at 1475 gives 0.5.
                    float alpha = 1f - (point.y - trackY) / (to.y - trackY);
                    centerLayout.setAlpha(alpha);
                }
            }
        });
        moveAninmator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                fadeCloseButton();
            }

        });
        moveAninmator.start();
    }

    private void fadeCloseButton() {
        // Alpha dips to 0.3 and both scales grow to 1.5, then all three return to 1 over the same
        // 500 ms.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(closeButton, View.ALPHA, 1f, 0.3f, 1f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(closeButton, View.SCALE_X, 1f, 1.5f, 1f);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(closeButton, View.SCALE_Y, 1f, 1.5f, 1f);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(anim1, anim2, anim3);
        set.setDuration(500);
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                scheduleFinish();
            }

        });
        set.start();
    }

    private void scheduleFinish() {
        // Because the finish goes through the handler, onDestroy can still cancel it during the
        // 500 ms wait.
        Message msg = handler.obtainMessage(1);
        handler.sendMessageDelayed(msg, 500);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending message, so neither a scheduled demo start nor a
        // scheduled finish fires after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
