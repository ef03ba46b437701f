// Stand-in for DanmakuFlameMaster (master.flame.danmaku), which no registry reached here serves:
// only the members this app calls, drawing scrolling comment text over the video.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

/**
 * Each item scrolls from the right edge to the left one, on the first line that its start
 * does not overlap, in 3.8 s divided by the context's speed factor.
 */
public class DanmakuView extends View {
    private static final long SCROLL_DURATION_MS = 3800;

    private final List<BaseDanmaku> items = new ArrayList<>();
    private final List<Float> itemLines = new ArrayList<>();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint();
    private final DanmakuTimer timer = new DanmakuTimer();
    private DrawHandler.Callback callback;
    private DanmakuContext context;
    private long startTime = -1;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void enableDanmakuDrawingCache(boolean enable) {
        setLayerType(enable ? LAYER_TYPE_HARDWARE : LAYER_TYPE_NONE, null);
    }

    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    public void prepare(BaseDanmakuParser parser, DanmakuContext context) {
        this.context = context;
        final float density = getResources().getDisplayMetrics().density;
        parser.setDisplayer(new IDisplayer() {
            @Override
            public float getDensity() {
                return density;
            }
        });
        IDanmakus initial = parser.getDanmakus();
        if (initial != null) {
            for (BaseDanmaku item : initial.getItems()) {
                addDanmaku(item);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        invalidate();
    }

    /**
     * Ends the drawing and drops the items, as the library's release() ends its drawing thread.
     */
    public void release() {
        startTime = -1;
        items.clear();
        itemLines.clear();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }

    public long getCurrentTime() {
        return startTime < 0 ? 0 : SystemClock.elapsedRealtime() - startTime;
    }

    public void addDanmaku(BaseDanmaku item) {
        if (item == null) {
            return;
        }
        items.add(item);
        itemLines.add(-1f);
        invalidate();
    }

    private long scrollDuration() {
        float factor = context == null || context.scrollSpeedFactor <= 0 ? 1f : context.scrollSpeedFactor;
        return (long) (SCROLL_DURATION_MS * factor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime < 0) {
            return;
        }
        long now = getCurrentTime();
        timer.currMillisecond = now;
        if (callback != null) {
            callback.updateTimer(timer);
        }
        long duration = scrollDuration();
        int width = getWidth();
        float nextFreeLine = 0;
        Iterator<BaseDanmaku> it = items.iterator();
        int index = 0;
        while (it.hasNext()) {
            BaseDanmaku item = it.next();
            long elapsed = now - item.time;
            if (elapsed > duration) {
                it.remove();
                itemLines.remove(index);
                if (callback != null && items.isEmpty()) {
                    callback.drawingFinished();
                }
                continue;
            }
            if (elapsed >= 0) {
                textPaint.setTextSize(item.textSize > 0 ? item.textSize : 25 * getResources().getDisplayMetrics().density);
                textPaint.setColor(item.textColor == 0 ? Color.WHITE : item.textColor);
                if (item.textShadowColor != 0) {
                    textPaint.setShadowLayer(2, 0, 0, item.textShadowColor);
                } else {
                    textPaint.clearShadowLayer();
                }
                CharSequence text = item.text == null ? "" : item.text;
                int textWidth = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
                StaticLayout layout = new StaticLayout(text, textPaint, Math.max(textWidth, 1),
                        Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
                float itemHeight = layout.getHeight() + 2 * item.padding;
                float top = itemLines.get(index);
                if (top < 0) {
                    top = nextFreeLine;
                    itemLines.set(index, top);
                    if (callback != null) {
                        callback.danmakuShown(item);
                    }
                }
                nextFreeLine = top + itemHeight;
                if (nextFreeLine > getHeight()) {
                    nextFreeLine = 0;
                }
                float x = width - (width + textWidth + 2 * item.padding) * elapsed / (float) duration;
                canvas.save();
                canvas.translate(x, top);
                if (item.borderColor != 0) {
                    borderPaint.setColor(item.borderColor);
                    canvas.drawRect(0, 0, textWidth + 2 * item.padding, itemHeight, borderPaint);
                }
                canvas.translate(item.padding, item.padding);
                layout.draw(canvas);
                canvas.restore();
            }
            index++;
        }
        if (!items.isEmpty() && getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
