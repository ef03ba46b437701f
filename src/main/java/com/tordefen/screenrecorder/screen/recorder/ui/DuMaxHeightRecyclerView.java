/*
 * A RecyclerView whose measured height is capped. The cap comes from the first styleable
 * attribute, or from a default dimension when that attribute is absent or zero. onMeasure rewrites
 * the height spec before normal measuring.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class DuMaxHeightRecyclerView extends RecyclerView {

    private int maxHeight;

    public DuMaxHeightRecyclerView(Context context) {
        this(context, null);
    }

    public DuMaxHeightRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuMaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                com.tordefen.screenrecorder.screen.recorder.Styleables.StrokeTextViewStyleable.DuMaxHeightRecyclerView);
        // Only the first entry of the styleable array is read; 0 means unset.
        maxHeight = ta.getDimensionPixelOffset(0, 0);
        ta.recycle();

        if (maxHeight == 0) {
            maxHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_recycler_view_default_max_height);
        }
        Logger.info("jdoe","max height = "+maxHeight);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // maxHeight can only be non-positive if the default dimension resolves to zero or less;
        // the spec then passes through unchanged.
        if (maxHeight > 0) {
            int maxHeightPx = maxHeight; //dimension in px.
            int height = MeasureSpec.getSize(heightSpec);
            switch (MeasureSpec.getMode(heightSpec)) {
                case MeasureSpec.AT_MOST:{
                    // Keeps the parent's mode but lowers the limit. A 900 px AT_MOST with a 600 px
                    // cap becomes 600 px AT_MOST, while a 400 px limit stays 400.
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeightPx), MeasureSpec.AT_MOST);
                    break;
                }
                case MeasureSpec.EXACTLY: {
                    heightSpec = MeasureSpec.makeMeasureSpec(Math.min(height, maxHeightPx), MeasureSpec.EXACTLY);
                    break;
                }
                case MeasureSpec.UNSPECIFIED: {
                    // With no limit from the parent, the cap becomes an AT_MOST bound, so the list
                    // may be shorter than the cap but never taller.
                    heightSpec = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST);
                    break;
                }
            }
        }
        super.onMeasure(widthSpec,heightSpec);
    }

}
