/*
 * Renders camera frames into a TextureView through a CameraPreview controller, inside a rounded
 * card. A handle layer above it holds scale, close and, when both cameras exist, camera-switch
 * controls. Drags on the scale handle become a clamped size, which is reported to a
 * CameraWindowListener so the host window can follow. Close requests and camera errors go to the
 * same listener. startPreview and stopPreview open and release the camera and toggle a
 * device-orientation listener, which passes filtered screen rotations back to the controller. The
 * handle layer hides itself three seconds after being shown unless a resize touch suppresses that.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.RotationFilter;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class CameraWindow extends CardView implements CameraPreview.CameraStateListener {

    /**
     * Mirrors whether the handle layer was last shown or hidden; a click on the card flips it.
     */
    private boolean handleVisible = false;
    private CameraWindowListener listener;
    private TextureView textureView;
    private CardView previewCard;
    private View switchHandle;
    private FrameLayout handleLayout;
    /**
     * Set by startPreview and stopPreview; CameraFloatingWindow reads it under the same lock
     * before starting the preview.
     */
    private boolean running;
    private boolean frontCamera = true;

    /**
     * Static, so it is shared by every CameraWindow; while true the hide task does nothing, and
     * each scheduleHideHandle clears it.
     */
    private static boolean hideSuppressed = false;
    private Runnable hideHandleTask = new Runnable() {
        @Override
        public void run() {
            if (!hideSuppressed) {
                if (handleLayout != null) {
                    handleLayout.setVisibility(INVISIBLE);
                    handleVisible = false;
                }
            }
        }
    };


    /**
     * downX and downY hold the ACTION_DOWN point in the scale handle's own coordinates; touchSlop
     * is read from ViewConfiguration on the first handle touch.
     */
    float downX = 0, downY = 0, touchX = 0, touchY = 0, touchSlop = 0;
    float scaleX = 0, scaleY = 0, scale = 0;
    float viewX = 0, viewY = 0;
    float targetWidth = 0, targetHeight = 0;

    private CameraPreview cameraController;
    /**
     * True while no resize has begun in the current handle gesture; the first qualifying move sets
     * it false and the end event sets it back.
     */
    boolean resizing = true;

    interface CameraWindowListener {
        void onResizeBegin();

        void onResized(float targetWidth, float targetHeight, boolean result);

        void onCloseRequested();

        void onCameraError();
    }

    private OrientationListener orientationListener;


    public CameraWindow(Context context) {
        this(context, null);
    }

    public CameraWindow(Context context, AttributeSet attrs) {
        super(context, attrs);

        orientationListener = new OrientationListener(context.getApplicationContext());

        setRadius(getResources().getDimensionPixelSize(
                R.dimen.durec_float_camera_window_radius));
        setCardElevation(0);
        setCardBackgroundColor(Color.TRANSPARENT);

        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The saved preference picks front (true) or back (false). When the preferred camera is
        // absent, the back camera is used if present, else frontCamera keeps its initial value,
        // true.
        boolean preferFront = AppSettings.isFloatCameraEnabled();
        if (CameraPreview.hasFrontCamera() && preferFront) {
            frontCamera = true;
        } else if (CameraPreview.hasBackCamera() && !preferFront) {
            frontCamera = false;
        } else if (!CameraPreview.hasFrontCamera() && CameraPreview.hasBackCamera()) {
            frontCamera = false;
        }
        cameraController = new CameraPreview(context, textureView, frontCamera);
        cameraController.setStateListener(this);

        createPreview(context);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setHandleVisibility(!handleVisible);
            }
        });


    }

    private void cancelHideHandle() {
        if (handleLayout != null) {
            handleLayout.removeCallbacks(hideHandleTask);
            hideSuppressed = true;
        }
    }

    private void scheduleHideHandle(View rootView) {
        hideSuppressed = false;
        rootView.removeCallbacks(hideHandleTask);
        // Each call restarts a three-second countdown, so the layer hides 3000 ms after it was
        // last shown unless cancelHideHandle runs first.
        rootView.postDelayed(hideHandleTask, 3000);
    }

    public void setHandleVisibility(boolean visible) {
        handleVisible = visible;
        if (handleVisible) {
            // The layer is built on first use and added after the texture and the preview card, so
            // it draws above both and receives touches first.
            if (handleLayout == null) {
                handleLayout = createHandleLayout();
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(handleLayout, params);
            }
            handleLayout.setVisibility(VISIBLE);
            scheduleHideHandle(handleLayout);
        } else {
            if (handleLayout != null) {
                handleLayout.setVisibility(INVISIBLE);
            }
            cancelHideHandle();
        }
    }

    private FrameLayout createHandleLayout() {
        FrameLayout handleLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.durec_camera_handle_layout, null);
        View scaleHandle = handleLayout.findViewById(R.id.scale_handle);
        scaleHandle.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Asks ancestor views not to intercept the rest of this gesture, so every event of
                // it reaches onHandleTouch.
                requestDisallowInterceptTouchEvent(true);
                onHandleTouch(v, event);
                return true;
            }
        });

        View close = handleLayout.findViewById(R.id.close_handle);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseRequested();
                }

            }
        });


        // The switch control is shown only when both cameras exist; otherwise switchHandle stays
        // null and the null checks in the state callbacks skip it.
        if (CameraPreview.hasFrontCamera() && CameraPreview.hasBackCamera() ) {
            switchHandle = handleLayout.findViewById(R.id.switch_handle);
            switchHandle.setVisibility(View.VISIBLE);
            switchHandle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays disabled until CameraPreview reports onOpened, onError or onResume, so
                    // further taps are ignored while the camera reopens.
                    switchHandle.setEnabled(false);
                    frontCamera = !frontCamera;
                    AppSettings.setFloatCameraEnabled(frontCamera);
                    // The last frame is grabbed before the switch starts, so it can be shown on
                    // the flipping card while the new camera opens; getBitmap returns null when no
                    // frame is available.
                    final Bitmap bitmap = textureView.getBitmap();
                    // switchCamera runs on a worker thread, so the click handler and the flip
                    // animation do not wait for it.
                    ThreadUtils.execute(new Runnable() {
                        @Override
                        public void run() {
                            cameraController.switchCamera();
                        }
                    });

                    setHandleVisibility(false);
                    if (bitmap != null) {
                        // Child 0 is the cover view added in createPreview.
                        previewCard.getChildAt(0).setBackground(new BitmapDrawable(getResources(), bitmap));
                    }
                    playFlipAnimation();

                    ReportHelper.getInstance();
                    ReportHelper.reportEvent("record_details", "camera_turn", "");

                }
            });
        }

        return handleLayout;
    }

    private void playFlipAnimation() {

        // Flips the preview card in three steps that run one after another: shrink to 0.8 scale in
        // 100 ms, rotate 180 degrees about Y in 600 ms, then grow back in 100 ms, 800 ms in all.
        float ratio = 0.8f;

        PropertyValuesHolder scaleXHDown = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, ratio);
        PropertyValuesHolder scaleYHDown = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, ratio);

        PropertyValuesHolder scaleXHUp = PropertyValuesHolder.ofFloat(View.SCALE_X, ratio, 1.0f);
        PropertyValuesHolder scaleYHUp = PropertyValuesHolder.ofFloat(View.SCALE_Y, ratio, 1.0f);

        PropertyValuesHolder rotationH = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0, 180);

        ObjectAnimator shrinkAnim = ObjectAnimator.ofPropertyValuesHolder(previewCard, scaleXHDown, scaleYHDown);
        shrinkAnim.setDuration(100);

        ObjectAnimator expendAnim = ObjectAnimator.ofPropertyValuesHolder(previewCard, scaleXHUp, scaleYHUp);
        expendAnim.setDuration(100);

        ObjectAnimator rotateAnim = ObjectAnimator.ofPropertyValuesHolder(previewCard, rotationH);
        rotateAnim.setDuration(600);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(shrinkAnim, rotateAnim, expendAnim);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The card is disabled while the flip runs, so clicks on it cannot toggle the
                // handle meanwhile.
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setEnabled(true);
                textureView.setAlpha(1.0f);
                previewCard.setRotationY(0);
                previewCard.setAlpha(0.9f);
                previewCard.setVisibility(INVISIBLE);
                previewCard.animate().alpha(1f).start();
            }
        });

        animatorSet.start();
        // Right after starting, the card holding the frozen frame is shown and the texture made
        // transparent, so only the card is seen turning.
        previewCard.setVisibility(VISIBLE);
        textureView.setAlpha(0f);

    }

    private void onHandleTouch(View view, MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        if (touchSlop == 0) {
            touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = touchX;
                downY = touchY;
                cancelHideHandle();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // The first event past the slop only starts the resize; an end event also finishes
                // it. Later events in the same gesture resize without the slop check.
                if (isEndAction(event.getActionMasked())
                        || !resizing
                        || Math.abs(touchX - downX) > touchSlop
                        || Math.abs(touchY - downY) > touchSlop) {
                    // began is true when this event starts the resize. Such an event only calls
                    // beginResize and applies no size, unless it is also the gesture's end.
                    boolean began = resizing;
                    if (resizing) {
                        beginResize();
                        resizing = false;
                    }
                    if (!began || isEndAction(event.getActionMasked())) {
                        viewX = view.getX();
                        viewY = view.getY();
                        // Adding the handle's offset turns handle-relative points into positions
                        // in its parent, and the ratio of the current position to the down
                        // position is the scale. E.g. viewX 200, downX 20, touchX 75 gives
                        // (75+200)/(20+200) = 1.25. With scaleY 1.1, the larger value 1.25 is
                        // used, so a 300x300 card targets 375x375. Both sides use the same factor,
                        // which keeps the aspect ratio.
                        scaleX = (touchX + viewX) / (downX + viewX);
                        scaleY = (touchY + viewY) / (downY + viewY);
                        scale = (scaleX - scaleY) > 0 ? scaleX : scaleY;
                        targetWidth = scale * getWidth();
                        targetHeight = scale * getHeight();

                        boolean endAction = isEndAction(event.getActionMasked());
                        applySize(targetWidth, targetHeight, endAction);

                        // Ending the gesture hides the handles, rearms the slop check, and records
                        // that the hint was seen, so startPreview stops showing the handles on its
                        // own.
                        if (endAction) {
                            setHandleVisibility(false);
                            resizing = true;
                            AppSettings.markKeepScreenHintShown();
                            reportCameraAdjust();

                        }
                    }
                }
                break;
        }
    }

    private void reportCameraAdjust() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", "camera_adjust", "");
    }

    private boolean isEndAction(int action) {
        return action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_OUTSIDE;
    }

    /**
     * Fixes the layout size to the current pixel size before the listener enlarges the window, so
     * the view does not change size with it. getLayoutParams must return FrameLayout params, or
     * the cast throws ClassCastException.
     */
    private void beginResize() {
        FrameLayout.LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = getWidth();
        params.height = getHeight();
        setLayoutParams(params);
        if (listener != null) {
            listener.onResizeBegin();
        }
    }

    private void applySize(float width, float height, boolean end) {
        int maxSize = getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_size_max);
        int minSize = getResources().getDimensionPixelSize(R.dimen.durec_float_camera_window_size_min);
        // Each side is clamped on its own between the min and max dimensions. E.g. with bounds 100
        // and 400, 450 becomes 400 and 60 becomes 100, so clamping can change the aspect ratio.
        int w = (int) Math.max(Math.min(width, maxSize), minSize);
        int h = (int) Math.max(Math.min(height, maxSize), minSize);
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = w;
        params.height = h;

        setLayoutParams(params);
        if (listener != null) {
            // end is passed as the result flag, which the host uses to decide whether to apply
            // this size to the window.
            listener.onResized(w, h, end);
        }
    }

    public void setListener(CameraWindowListener listener) {
        this.listener = listener;
    }


    /**
     * The card copies this card's corner radius and starts invisible. Its only child is a cover
     * view whose background receives the frozen frame during a camera flip. Because it is added
     * after the texture, it draws above it.
     */
    private void createPreview(Context context) {
        previewCard = new CardView(context);
        previewCard.setRadius(getRadius());
        previewCard.setCardElevation(0);
        previewCard.setVisibility(INVISIBLE);
        View cover = new View(context);
        previewCard.addView(cover);
        addView(previewCard, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCurrentScreenOrientation(int orientation) {
        if (cameraController != null) {
            cameraController.onDisplayRotation(orientation);
        }
    }

    /**
     * Synchronized with stopPreview on this view. The switch stays disabled until the controller
     * reports back, and the handles appear on every start until a finished resize marks the hint
     * as seen.
     */
    public synchronized void startPreview() {
        running = true;
        cameraController.open();
        if (switchHandle != null) {
            switchHandle.setEnabled(false);
        }
        if (!AppSettings.isKeepScreenHintShown()) {
            setHandleVisibility(true);
        }
        orientationListener.enable();
    }

    public synchronized void stopPreview() {
        running = false;
        cameraController.release();
        orientationListener.disable();
    }

    @Override
    public void onOpened() {
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    @Override
    public void onClosed() {

    }

    /**
     * The listener hides the whole window; the switch is also re-enabled so it is not left
     * disabled.
     */
    @Override
    public void onError() {
        if (listener != null) {
            listener.onCameraError();
        }
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        if (switchHandle != null) {
            switchHandle.setEnabled(true);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Maps device-angle readings to Surface rotation constants, smooths them through a
     * RotationFilter and passes each change to the camera controller.
     */
    class OrientationListener extends OrientationEventListener {
        RotationFilter rotationFilter = new RotationFilter(6);
        Display display;
        int lastOrientation;

        public OrientationListener(Context context) {
            super(context);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
        }

        @Override
        public void enable() {
            super.enable();
            // Seeding with the display's current rotation means a reading equal to the present
            // screen rotation is not reported.
            lastOrientation = display.getRotation();
        }

        @Override
        public void onOrientationChanged(int angle) {
            int orientation = toScreenOrientation(angle);
            // -1 means no rotation applies, and such a reading skips the filter.
            if (orientation != -1) {
                orientation = rotationFilter.filter(orientation);
            }
            if (orientation != lastOrientation && orientation != -1) {
                setCurrentScreenOrientation(orientation);
                lastOrientation = orientation;
            }
        }

        private int toScreenOrientation(int angle) {
            // Only rotations matching the current configuration are returned. In landscape, angles
            // 46–134 give ROTATION_270 and 226–314 give ROTATION_90. In portrait, 136–224 give
            // ROTATION_180, and 316–359 or 1–44 give ROTATION_0. Exact boundaries, angle 0, the
            // other ranges and the listener's -1 for an unknown angle all give -1; e.g. portrait
            // at 100 gives -1.
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (angle > 45 && angle < 135) {
                    return Surface.ROTATION_270;
                }
                if (angle > 225 && angle < 315) {
                    return Surface.ROTATION_90;
                }
            } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                if (angle > 135 && angle < 225) {
                    return Surface.ROTATION_180;
                }
                if ((angle > 315 && angle < 360) || (angle > 0 && angle < 45)) {
                    return Surface.ROTATION_0;
                }
            }
            return -1;
        }
    }
}
