package com.tordefen.screenrecorder.screen.recorder.main.live.common.guide.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator: one dot per page, and a highlighted dot that follows the pager's scroll and
 * stretches between two pages while moving.
 */
public class SpringIndicator extends View {
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count;
    private int position;
    private float offset;

    public SpringIndicator(Context context) {
        this(context, null);
    }

    public SpringIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(0x66FFFFFF);
        selectedPaint.setColor(0xFFFFFFFF);
    }

    public void setup(int count, int selected) {
        this.count = count;
        this.position = selected;
        this.offset = 0;
        invalidate();
    }

    public void updateScroll(int position, float offset) {
        this.position = position;
        this.offset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        float radius = getHeight() / 2f;
        float gap = radius * 3;
        float total = (count - 1) * gap;
        float startX = getWidth() / 2f - total / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * gap, cy, radius * 0.6f, dotPaint);
        }
        // The head moves ahead in the first half of the scroll and the tail follows in the
        // second, so the dot stretches and then contracts.
        float head = startX + (position + Math.min(1f, offset * 2)) * gap;
        float tail = startX + (position + Math.max(0f, offset * 2 - 1)) * gap;
        canvas.drawRoundRect(tail - radius, cy - radius, head + radius, cy + radius, radius, radius,
                selectedPaint);
    }
}
