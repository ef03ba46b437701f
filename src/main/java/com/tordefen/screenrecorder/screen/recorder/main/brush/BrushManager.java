/*
 * Runs the on-screen drawing feature as three floating windows kept in a static map: a small
 * draggable button ("drag"), a full-screen drawing toolbar ("drawing") and a full-screen color and
 * size panel ("config"). Static public calls enable, disable, pause, resume or restore the set.
 * Clicks and back presses inside the windows move between them through switchBrush, which hides or
 * destroys the current brush and shows the next. The drawing and config windows share one static
 * CanvasView, and attachView moves it into whichever of them is being shown, so the strokes stay
 * visible under the config panel. BrushSettings holds the enabled flag, color, size and button
 * position, and a screenshot listener hides the button or toolbar while a capture runs.
 */
package com.tordefen.screenrecorder.screen.recorder.main.brush;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.ads.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

public class BrushManager {
    /**
     * Shared by every attachView call, so the canvas always fills the frame it is moved into.
     */
    private static ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * Time in ms of the last accepted switchBrush call. Only switchBrush reads and writes it, to
     * drop rapid repeated taps.
     */
    private static long lastToggleTime;

    /**
     * Keyed "drag", "config" and "drawing". It is null until the first setupBrushes and emptied
     * (not nulled) by destroyBrushes. Most public methods return early when it is null or empty.
     */
    private static Map<String, Brush> brushes;
    /**
     * Written by selectActiveBrush and read by resumeActiveBrush. It persists across calls, so it
     * keeps its old value when no brush was showing at selection time.
     */
    private static String activeBrush;
    /**
     * One canvas serves both the toolbar and the config panel. DrawingBrush.show creates it lazily
     * and DrawingBrush.destroy drops it.
     */
    private static CanvasView canvasView;
    /**
     * Assigned in setupBrushes; destroyBrushes uses it to unregister visibilityListener.
     */
    private static ScreenshotManager screenshotManager;

    // Hides the brush windows while a screenshot is taken and shows them again afterwards.
    private static ScreenshotManager.ScreenshotListener visibilityListener =
            new ScreenshotManager.ScreenshotListener() {
                // Reset at each onStart and read by onEnd, so a brush is brought back only if it
                // was showing before the capture.
                String hiddenBrushName;

                @Override
                public void onStart() {
                    if (brushes == null) {
                        return;
                    }
                    hiddenBrushName = null;
                    DragBrush dragBrush = (DragBrush) brushes.get("drag");
                    if (dragBrush != null && dragBrush.window != null) {
                        if (dragBrush.isShowing(null)) {
                            hiddenBrushName = "drag";
                        }
                        // The drag window is dismissed even when its flag says it is not showing;
                        // onEnd re-shows it only if hiddenBrushName recorded "drag".
                        dragBrush.window.dismiss();
                    }

                    DrawingBrush drawingBrush = (DrawingBrush) brushes.get("drawing");
                    if (drawingBrush != null && drawingBrush.toolbarView != null) {
                        if (drawingBrush.isShowing(null)) {
                            hiddenBrushName = "drawing";
                            // Only the toolbar strip goes invisible. The drawing window and the
                            // canvas inside its frame stay on screen, so the strokes appear in the
                            // capture.
                            drawingBrush.toolbarView.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onEnd() {
                    if (brushes == null) {
                        return;
                    }
                    // Reverses onStart: show() for the drag window, VISIBLE for the toolbar strip.
                    if ("drag".equals(hiddenBrushName)) {
                        DragBrush dragBrush = (DragBrush) brushes.get("drag");
                        if (dragBrush != null && dragBrush.window != null) {
                            dragBrush.window.show();
                        }
                    }
                    if ("drawing".equals(hiddenBrushName)) {
                        DrawingBrush drawingBrush = (DrawingBrush) brushes.get("drawing");
                        if (drawingBrush != null && drawingBrush.toolbarView != null) {
                            drawingBrush.toolbarView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };

    /**
     * Puts the view at index 0 of frame so it sits below the frame's other children. It first
     * removes the view from any current parent, because Android will not add a view that already
     * has one. A null frame only detaches the view; a null view does nothing.
     */
    private static void attachView(View view, ViewGroup frame) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        if (frame != null) {
            frame.addView(view, 0, matchParentParams);
        }
    }

    /**
     * Called from the drag window's fling handler to store the button's final position.
     */
    static void saveDragPosition(int x, int y) {
        savePosition(x, y);
    }

    /**
     * Rebuilds the brush set and shows the brush saved under "brush_type". If that key is missing
     * the type is null, no map key matches, and every brush is destroyed instead of shown.
     */
    public static void restoreFromBundle(Context context, Bundle savedInstanceState) {
        String type = savedInstanceState.getString("brush_type");
        setupBrushes(context, type);
    }

    /**
     * Makes sure all three brushes exist, then shows the one named by type and destroys the rest.
     * For example, type "drawing" shows the toolbar and destroys the drag button and the config
     * panel. The application context is used, so the windows do not depend on the calling
     * activity. Each call also registers visibilityListener with the screenshot manager.
     */
    private static void setupBrushes(Context context, String type) {
        context = context.getApplicationContext();
        if (brushes == null) {
            brushes = new HashMap<>(4);
        }

        if (!brushes.containsKey("drag")) {
            brushes.put("drag", new DragBrush());
        }
        if (!brushes.containsKey("config")) {
            brushes.put("config", new ConfigBrush());
        }
        if (!brushes.containsKey("drawing")) {
            brushes.put("drawing", new DrawingBrush());
        }

        for (String key : brushes.keySet()) {
            Brush brush = brushes.get(key);
            if (TextUtils.equals(key, type)) {
                brush.show(context);
            } else {
                brush.destroy(context);
            }
        }

        screenshotManager = ScreenshotManager.getInstance(context);
        screenshotManager.addListener(visibilityListener);
    }

    // Ignores switches within 500 ms of the previous one; mode 1 hides the current brush, mode 2 destroys it.
    private static void switchBrush(Context context, String from, String to, int mode) {
        // Example: a tap at 1300 ms after a switch accepted at 1000 ms gives 300 < 500 and is
        // ignored entirely. A tap at 1500 ms passes and updates the time. Any mode other than 1 or
        // 2 leaves the current brush alone and only shows the next one.
        if (System.currentTimeMillis() - lastToggleTime >= 500) {
            lastToggleTime = System.currentTimeMillis();
            // Hiding is used for drawing to config, so the toolbar object survives for the way
            // back. The exits use mode 2 and drop their window objects.
            if (mode == 1) {
                Brush current = brushes.get(from);
                if (current != null) {
                    current.hide(context);
                }
            } else if (mode == 2) {
                Brush current = brushes.get(from);
                if (current != null) {
                    current.destroy(context);
                }
            }

            // The target is shown only after the source has been handled. With mode 2 from
            // "drawing", the canvas is already gone, so the next drawing show inflates a blank
            // one.
            Brush next = brushes.get(to);
            if (next != null) {
                next.show(context);
            }
        }
    }

    /**
     * Returns true only when the feature is enabled, brushes exist, type is non-null and names a
     * brush whose own shown flag is set. An unknown type gives false.
     */
    public static boolean isBrushShowing(Context context, String type) {
        boolean shown = false;
        if (!BrushSettings.isEnabled()) {
            return false;
        }
        if (brushes == null || brushes.size() == 0) {
            return shown;
        }
        if (type != null) {
            Brush brush = brushes.get(type);
            shown = brush == null ? false : brush.isShowing(context);
        }
        return shown;
    }

    /**
     * Hides all three brushes but keeps their objects, so a later show reuses them.
     */
    public static void pauseBrushes(Context context) {
        if (brushes == null || brushes.size() == 0) {
            return;
        }
        context = context.getApplicationContext();
        if (brushes.containsKey("drag")) {
            brushes.get("drag").hide(context);
        }
        if (brushes.containsKey("config")) {
            brushes.get("config").hide(context);
        }
        if (brushes.containsKey("drawing")) {
            brushes.get("drawing").hide(context);
        }
    }

    /**
     * Dismisses and drops every brush window, empties the map and unregisters the screenshot
     * listener, so the next setupBrushes builds fresh brush objects. Destroying "drawing" also
     * discards the shared canvas and its strokes.
     */
    public static void destroyBrushes(Context context) {
        if (brushes == null || brushes.size() == 0) {
            return;
        }

        context = context.getApplicationContext();
        if (brushes.containsKey("drag")) {
            brushes.get("drag").destroy(context);
        }
        if (brushes.containsKey("config")) {
            brushes.get("config").destroy(context);
        }
        if (brushes.containsKey("drawing")) {
            brushes.get("drawing").destroy(context);
        }

        brushes.clear();
        if (screenshotManager != null) {
            screenshotManager.removeListener(visibilityListener);
        }
    }

    /**
     * Turns the feature on, shows the drawing toolbar with the other brushes destroyed, and sends
     * the new enabled state as a local broadcast on "action_brush_enable_change".
     */
    public static void showDrawingBrush(Context context) {
        BrushSettings.setEnabled(true);
        setupBrushes(context, "drawing");
        Intent drawingBrushEvent = new Intent("action_brush_enable_change");
        drawingBrushEvent.putExtra("extra_brush_enable", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(drawingBrushEvent);
    }

    public static void hideDrawingBrush(Context context) {
        BrushSettings.setEnabled(false);
        // Resets the stored button position to the left edge at half of
        // WindowUtils.getScreenHeight, e.g. (0, 960) for 1920 px. These match the defaults
        // DragBrush.show falls back to.
        int height = WindowUtils.getScreenHeight(context) / 2;
        savePosition(0, height);
        destroyBrushes(context);
        Intent drawingBrushEvent = new Intent("action_brush_enable_change");
        drawingBrushEvent.putExtra("extra_brush_enable", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(drawingBrushEvent);
    }

    public static boolean isBrushEnabled() {
        return BrushSettings.isEnabled();
    }

    private static void savePosition(int x, int y) {
        BrushSettings.setPositionX(x);
        BrushSettings.setPositionY(y);
    }

    /**
     * Before an interruption, records which brush is up and hides it, checking drag, then drawing,
     * then config. A showing drag button is only recorded, not hidden. Drawing or config is hidden
     * with hide, not destroyed, so its objects and the canvas survive for resumeActiveBrush. If
     * nothing is showing, activeBrush keeps its earlier value.
     */
    public static void selectActiveBrush(Context context) {
        if (!BrushSettings.isEnabled()) {
            return;
        }
        if (brushes == null || brushes.size() == 0) {
            return;
        }

        context = context.getApplicationContext();
        Brush currentBrush = brushes.get("drag");
        if (currentBrush != null && currentBrush.isShowing(context)) {
            activeBrush = "drag";
        } else {
            currentBrush = brushes.get("drawing");
            if (currentBrush != null && currentBrush.isShowing(context)) {
                activeBrush = "drawing";
                currentBrush = brushes.get("drawing");
                if (currentBrush != null) {
                    currentBrush.hide(context);
                }
            } else {
                currentBrush = brushes.get("config");
                if (currentBrush != null && currentBrush.isShowing(context)) {
                    activeBrush = "config";
                    currentBrush = brushes.get("config");
                    if (currentBrush != null) {
                        currentBrush.hide(context);
                    }
                }
            }
        }
    }

    /**
     * Re-shows the brush recorded by selectActiveBrush. Only "drawing" and "config" are handled,
     * because a recorded "drag" was never hidden. Does nothing when the feature is off or there
     * are no brushes.
     */
    public static void resumeActiveBrush(Context context) {
        if (!BrushSettings.isEnabled()) {
            return;
        }
        if (brushes == null || brushes.size() == 0) {
            return;
        }
        context = context.getApplicationContext();
        if ("drawing".equals(activeBrush)) {
            Brush currentBrush = brushes.get("drawing");
            if (currentBrush != null) {
                currentBrush.show(context);
            }
        } else if ("config".equals(activeBrush)) {
            Brush currentBrush = brushes.get("config");
            if (currentBrush != null) {
                currentBrush.show(context);
            }
        }
    }

    /**
     * Only the drag button reacts to rotation and other configuration changes; the two full-screen
     * brushes have empty handlers.
     */
    public static void onConfigurationChanged(Configuration newConfig) {
        if (!BrushSettings.isEnabled()) {
            return;
        }
        if (brushes == null || brushes.size() == 0) {
            return;
        }
        Brush brush = brushes.get("drag");
        if (brush != null) {
            brush.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Each brush follows this lifecycle: show creates its window on first use, hide dismisses it
     * but keeps it, and destroy dismisses it and drops it. In the implementations here, isShowing
     * returns a flag that show sets and hide and destroy clear.
     */
    interface Brush {
        void show(Context context);

        void hide(Context context);

        void destroy(Context context);

        boolean isShowing(Context context);

        void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * Drawing mode: a full-screen toolbar window whose frame holds the shared canvas beneath the
     * toolbar controls.
     */
    static class DrawingBrush implements Brush {
        private boolean shown = false;
        /**
         * Assigned inside DrawingToolbar when it inflates, and read by visibilityListener to hide
         * the controls during a screenshot.
         */
        private View toolbarView;
        private DrawingToolbar toolbar;

        @Override
        public void show(Context context) {

            // The canvas must exist before toolbar.show(), because that show attaches the canvas
            // only when it is non-null.
            if (canvasView == null) {
                canvasView = (CanvasView) LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_brush_canvas_layout, null);
            }
            // Built once and reused after hide; only destroy clears it.
            if (toolbar == null) {
                toolbar = new DrawingToolbar(context);
            }
            toolbar.show();
            shown = true;
        }

        @Override
        public void hide(Context context) {
            if (toolbar != null) {
                toolbar.dismiss();
            }
            shown = false;
        }

        @Override
        public void destroy(Context context) {
            if (toolbar != null) {
                toolbar.dismiss();
            }
            toolbar = null;
            shown = false;
            // Detaches the shared canvas and drops it, so the next show inflates a new
            // one and earlier strokes are not kept. Hiding the brush (switch mode 1) leaves the
            // canvas in place for the config panel.
            if (canvasView != null) {
                attachView(canvasView, null);
            }
            canvasView = null;
        }

        @Override
        public boolean isShowing(Context context) {
            return shown;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        /**
         * Each report helper posts one "record_details" analytics event named after a toolbar
         * action.
         */
        private void reportColor() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "draw_color", null);
        }

        private void reportCancel() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "draw_cancel", null);
        }

        private void reportExit() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "draw_exit", null);
        }

        private void reportEraser() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "rubber_click", null);
        }

        private void reportEraserCancel() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "rubber_cancel", null);
        }

        void reportScreenshot() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "screenshot", "brush");
        }

        /**
         * Full-screen floating window hosting the canvas and the toolbar buttons. Its buttons and
         * the back key drive switchBrush.
         */
        class DrawingToolbar extends FloatingWindow {
            private FrameLayout frame;
            private ImageView eraserButton;

            public DrawingToolbar(Context context) {
                super(context);
                inflateToolbar(context);
            }

            @Override
            protected BackPressListener getBackPressListener() {
                // Back leaves drawing for the drag button and destroys this brush, discarding the
                // strokes.
                return () -> switchBrush(context, "drawing", "drag", 2);
            }

            private void inflateToolbar(final Context context) {
                // Inflation and listener setup run once. Later calls only re-set the existing
                // frame as content.
                if (frame == null) {
                    // Passing content as root with attachToRoot false gives the inflated root
                    // layout params without attaching it; setContentView installs it below.
                    frame = (FrameLayout) LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_brush_drawing_toolbar_layout, content, false);
                    toolbarView = frame.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_drawing_toolbar);
                    toolbarView.setVisibility(View.VISIBLE);

                    frame.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_drawing_screenshot).setOnClickListener(new View.OnClickListener
                            () {
                        @Override
                        public void onClick(View v) {
                            // Skipped when no screenshot manager has been assigned yet; the report
                            // is still sent.
                            if (screenshotManager != null) {
                                screenshotManager.takeScreenshot();
                                screenshotManager.setReportTag("brush");
                            }
                            reportScreenshot();
                        }
                    });
                    eraserButton = frame.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_drawing_eraser);
                    eraserButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int mode;
                            if (canvasView != null) {
                                // toggleEraser returns the new mode. 1 shows the eraser-on icon, 0
                                // the off icon, and any other value leaves the icon unchanged.
                                mode = canvasView.toggleEraser();
                                if (mode == 1) {
                                    eraserButton.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_brush_eraser_on);
                                    reportEraser();
                                } else if (mode == 0) {
                                    eraserButton.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_brush_eraser_off);
                                    reportEraserCancel();
                                }

                            }
                        }
                    });

                    frame.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_drawing_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (canvasView != null) {
                                // Acts on the shared canvas; with no canvas, only the report is
                                // sent.
                                canvasView.revoke();
                            }
                            reportCancel();

                        }
                    });

                    frame.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_drawing_pick).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Mode 1 only hides the toolbar. The canvas and toolbar object remain,
                            // so the config panel can take the canvas and the return trip reuses
                            // the toolbar.
                            switchBrush(context, "drawing", "config", 1);
                            reportColor();
                        }
                    });

                    frame.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_drawing_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Close has the same effect as back: destroy this brush and return to
                            // the drag button.
                            switchBrush(context, "drawing", "drag", 2);
                            reportExit();
                        }
                    });

                    // Handles back when the frame receives the key event directly, with the same
                    // result as the back-press listener. Other keys are passed on by returning
                    // false.
                    frame.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                switchBrush(context, "drawing", "drag", 2);
                                return true;
                            }
                            return false;
                        }
                    });

                }
                setContentView(frame);
            }

            @Override
            public void show() {
                // Takes the canvas back from wherever it sits, such as the config panel frame, and
                // reapplies the stored color and size each time the toolbar appears.
                if (canvasView != null) {
                    attachView(canvasView, frame);
                    canvasView.setColor(BrushSettings.getColor());
                    canvasView.setWidth(BrushSettings.getSize());
                    // The eraser icon is re-synced here because onColorPicked in the config panel
                    // can switch the eraser off while this window is hidden.
                    int mode = canvasView.getMode();
                    if (mode == 1) {
                        eraserButton.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_brush_eraser_on);
                    } else if (mode == 0) {
                        eraserButton.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_brush_eraser_off);
                    }
                }
                // The canvas is attached before super.show(), so the window first appears with it
                // in place.
                super.show();
            }

            @Override
            protected String getReportName() {
                return "brush_drawing";
            }

            @Override
            protected int getDefaultFlags() {
                // With MATCH_PARENT width and height, these flags make the window a full-screen
                // overlay laid out over the whole screen.
                return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }

            @Override
            protected int getDefaultWidth() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }
        }
    }

    /**
     * Small draggable button that opens drawing mode when tapped. It fades and tucks into the
     * screen edge after idling.
     */
    private static class DragBrush implements Brush {
        private boolean shown = false;
        private DragWindow window;

        @Override
        public void show(Context context) {
            // The window is created once per brush lifetime and placed at the saved position. The
            // defaults are x 0 and y half the screen height, e.g. 540 on a 1080 px tall screen.
            if (window == null) {
                window = new DragWindow(context);
                int x = BrushSettings.getPositionX(0);
                int y = BrushSettings.getPositionY(WindowUtils.getScreenHeight(context) / 2);
                window.setPosition(x, y);
            }
            window.show();
            shown = true;
        }

        @Override
        public void hide(Context context) {
            shown = false;
            if (window != null) {
                window.dismiss();
            }
        }

        @Override
        public void destroy(Context context) {
            if (window != null) {
                window.dismiss();
            }
            // Dropping the window means the next show rebuilds it at the position stored in
            // BrushSettings.
            window = null;
            shown = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return shown;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (window != null) {
                window.handleConfigChange(newConfig);
            }
        }

        /**
         * Called from the DragWindow constructor, so draw_show is sent once for each window
         * created; draw_click is sent on each tap.
         */
        private void reportShow() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "draw_show", null);
        }

        private void reportClick() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "draw_click", null);
        }

        /**
         * Floating button window. show and dismiss are wrapped so the auto-hide timer starts and
         * stops with visibility.
         */
        private class DragWindow extends DragFloatingWindow {
            private DragAutoHider hider = new DragAutoHider();

            private DragWindow(final Context context) {
                super(context);
                // this.context is the context field inherited from the superclass, while the click
                // listener captures the constructor argument.
                FrameLayout frame = new FrameLayout(this.context);
                frame.setId(com.tordefen.screenrecorder.editor.R.id.brush_drag);
                frame.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping destroys the drag brush and opens the drawing toolbar; the next
                        // drag show creates a new window.
                        switchBrush(context, "drag", "drawing", 2);
                        reportClick();
                    }
                });
                frame.setBackgroundResource(com.tordefen.screenrecorder.editor.R.drawable.durec_brush_drag_button);
                reportShow();
                setContentView(frame);
                // The callback gets both the context and this window before it is registered as
                // the drag listener.
                DragWindowCallback callback = new DragWindowCallback();
                callback.init(context, this);
                callback.setWindow(this);
                setDragListener(callback);
            }

            @Override
            public void show() {
                super.show();
                hider.scheduleHide();
            }

            @Override
            public void dismiss() {
                super.dismiss();
                // Cancelling also restores zero margin and full opacity, so a re-shown button
                // starts fully visible.
                hider.cancelHide();
            }

            public void handleConfigChange(Configuration newConfig) {
                // After a configuration change, the position reset runs 500 ms later. The hide
                // timer restarts at once and fires 5 s from now.
                resetPositionLater();
                hider.scheduleHide();
            }

            // Moves the window back to the left edge once the new configuration has settled.
            private void resetPositionLater() {
                ThreadUtils.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Both coordinates are set before refresh(), so one refresh applies x and
                        // y together; y comes from WindowUtils.getWindowOffset.
                        layoutParams.x = 0;
                        layoutParams.y = WindowUtils.getWindowOffset(context, 1);
                        refresh();
                    }
                }, 500);
            }

            @Override
            protected int getDefaultWidth() {
                // Width and height both read durec_function_float_window_size, so the button is
                // square.
                return context.getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_function_float_window_size);
            }

            @Override
            protected int getDefaultHeight() {
                return context.getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_function_float_window_size);
            }

            @Override
            protected String getReportName() {
                return "brush_drag";
            }

            /**
             * Links drag gestures to the auto-hider and to the saved position.
             */
            class DragWindowCallback extends DefaultDragListener {
                @Override
                public void onPress() {
                    super.onPress();
                    // Pressing cancels any pending hide and restores full opacity and zero margin
                    // while the user drags.
                    hider.cancelHide();
                }

                @Override
                public void onFlingEnd() {
                    hider.scheduleHide();
                    if (window != null) {
                        // window is DragBrush's field. It is null after the brush is destroyed,
                        // and then no position is saved.
                        saveDragPosition(window.getX(), window.getY());
                    }
                }

                @Override
                public void onAdsorbSuccess() {
                    // Dropping the button on its adsorb target turns the whole feature off: it
                    // saves the default position, destroys every brush and broadcasts false.
                    hideDrawingBrush(context);
                }
            }

            // After 5 s without interaction, fades the button and tucks it partly behind the screen edge.
            private class DragAutoHider {
                /**
                 * Only message 1 is handled. The handler runs on the main looper because the work
                 * changes view alpha and window margins.
                 */
                Handler hideHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 1: {
                                if (content != null) {
                                    content.setAlpha(0.7f);
                                }
                                // Runs only when the button is docked at an edge. The margin is
                                // negative 30% of the width, e.g. -30 px for a 100 px button, and
                                // snapToEdge then applies the tuck.
                                if (getEdgeDirection() != 0) {
                                    float offset = - (DragWindow.this.getWidth() * 0.3f);
                                    DragWindow.this.setMargin((int) offset);
                                    snapToEdge();
                                }
                                break;
                            }
                        }
                    }
                };

                void scheduleHide() {
                    // Removing first keeps at most one pending hide, so each call restarts the
                    // 5000 ms wait.
                    hideHandler.removeMessages(1);
                    hideHandler.sendEmptyMessageDelayed(1, 5000);
                }

                void cancelHide() {
                    hideHandler.removeMessages(1);

                    DragWindow.this.setMargin(0);
                    if (content != null) {
                        content.setAlpha(1.f);
                    }
                }
            }
        }
    }

    /**
     * Color and size panel shown over the canvas; its changes go straight to the shared canvas.
     */
    private static class ConfigBrush implements Brush {
        private boolean shown = false;
        private ConfigPanel panel;

        @Override
        public void show(Context context) {
            if (panel == null) {
                panel = new ConfigPanel(context);
            }
            panel.show();
            shown = true;
        }

        @Override
        public void hide(Context context) {
            if (panel != null) {
                panel.dismiss();
            }
            shown = false;
        }

        @Override
        public void destroy(Context context) {
            if (panel != null) {
                panel.dismiss();
            }
            panel = null;
            shown = false;
        }

        @Override
        public boolean isShowing(Context context) {
            return shown;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }

        private void reportSize() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "draw_size", null);
        }

        private void reportColorChoose() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "color_choose", null);
        }

        private void reportColorClose() {
            ReportHelper.getInstance();
            ReportHelper.reportEvent("record_details", "color_close", null);
        }

        /**
         * Full-screen panel whose frame borrows the shared canvas, so the strokes stay visible
         * behind the controls.
         */
        class ConfigPanel extends FloatingWindow {
            private FrameLayout frame;

            public ConfigPanel(Context context) {
                super(context);
                inflateConfigPanel(context);
            }

            @Override
            protected BackPressListener getBackPressListener() {
                // Back returns to drawing and destroys the panel, so the panel is rebuilt the next
                // time it is shown.
                return () -> switchBrush(context, "config", "drawing", 2);
            }

            private void inflateConfigPanel(final Context context) {
                if (frame == null) {
                    // Inflated with no root, unlike the toolbar, then installed by setContentView
                    // below.
                    frame = (FrameLayout) LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_brush_config_panel_layout, null);
                    ConfigView configView = frame.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_brush_config_config);
                    configView.setOnCloseClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            switchBrush(context, "config", "drawing", 2);
                            reportColorClose();
                        }
                    });
                    configView.setConfigChangeListener(new ConfigView.ConfigChangeListener() {
                        @Override
                        public void onSizeChanged(int size) {
                            if (canvasView != null) {
                                // The new size goes only to the live canvas here; with no canvas,
                                // only the report is sent.
                                canvasView.setWidth(size);
                            }
                            reportSize();
                        }

                        @Override
                        public void onColorPicked(int color) {
                            if (canvasView != null) {
                                canvasView.setColor(color);
                                // If the eraser is on (mode 1), picking a color toggles it off so
                                // the next stroke draws in that color. The toolbar updates its
                                // eraser icon when it is shown again.
                                if (canvasView.getMode() == 1) {
                                    canvasView.toggleEraser();
                                }
                            }
                            reportColorChoose();
                        }
                    });
                }
                setContentView(frame);
            }

            @Override
            public void show() {
                if (canvasView != null) {
                    // Moving the canvas here detaches it from the hidden toolbar frame. The stored
                    // color and size are reapplied before the panel appears.
                    attachView(canvasView, frame);
                    canvasView.setColor(BrushSettings.getColor());
                    canvasView.setWidth(BrushSettings.getSize());
                }
                super.show();
            }

            @Override
            protected String getReportName() {
                return "brush_config";
            }

            @Override
            protected int getDefaultFlags() {
                return WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            }

            @Override
            protected int getDefaultWidth() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }

            @Override
            protected int getDefaultHeight() {
                return WindowManager.LayoutParams.MATCH_PARENT;
            }
        }
    }
}
