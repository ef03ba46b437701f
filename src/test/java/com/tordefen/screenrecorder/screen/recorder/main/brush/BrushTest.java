package com.tordefen.screenrecorder.screen.recorder.main.brush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.answerPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.findWindowView;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.idle;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.openPrompt;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Drawing on the screen: the toolbox turns the drawing brush on, a finger draws on its canvas and
 * the toolbar's cancel takes back the newest stroke (the others are drawn again).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();

    @Test
    public void drawnStrokesShowAndCancelTakesBackOnlyTheNewest() {
        Application app = RuntimeEnvironment.getApplication();
        BrushManager.showDrawingBrush(app);
        idle(0);

        CanvasView canvas = findWindowView(app, CanvasView.class);
        assertNotNull(canvas);
        canvas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        canvas.layout(0, 0, 400, 400);

        stroke(canvas, 50, 50, 350, 50);
        stroke(canvas, 50, 300, 350, 300);
        int color = BrushSettings.getColor();
        assertEquals(color, pixel(canvas, 200, 50));
        assertEquals(color, pixel(canvas, 200, 300));

        findWindowView(app, R.id.durec_brush_drawing_cancel).performClick();
        assertEquals(color, pixel(canvas, 200, 50));
        assertEquals(0, pixel(canvas, 200, 300));
    }

    @Test
    public void aScreenshotWithTheColorPanelOpenLeavesTheToolbarShownOnReturn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BrushManager.showDrawingBrush(app);
        idle(0);
        findWindowView(app, R.id.durec_brush_drawing_pick).performClick();
        idle(0);

        ScreenshotManager.getInstance(app).takeScreenshot();
        answerPrompt(openPrompt(app), true);
        Thread.sleep(500); // the brushes ignore a switch within 500 ms of the last one
        findWindowView(app, R.id.durec_brush_config_close).performClick();
        idle(0);
        assertEquals(View.VISIBLE, findWindowView(app, R.id.durec_brush_drawing_toolbar).getVisibility());
    }

    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
