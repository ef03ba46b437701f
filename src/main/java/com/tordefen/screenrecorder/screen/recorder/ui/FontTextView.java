/*
 * An AppCompatTextView that sets its typeface from FontCache, using a font type read from its XML
 * attributes and defaulting to type 2.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.tordefen.screenrecorder.screen.recorder.ui.font.FontCache;

public class FontTextView extends AppCompatTextView {

    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context, attrs);
    }

    private void applyFont(Context context, AttributeSet attrs) {
        // Views built in code with null attributes skip this step and keep the default typeface.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs,
                    com.tordefen.screenrecorder.screen.recorder.Styleables.StrokeTextViewStyleable.FontTextView);
            int fontType = 2;
            for (int i = 0, size = ta.getIndexCount(); i < size; i++) {
                int index = ta.getIndex(i);
                // Only index 0 of the styleable array is handled. getIndexCount covers only
                // attributes actually set, so an absent attribute leaves fontType at 2.
                switch (index) {
                    case 0:
                        fontType = ta.getInteger(index, 2);
                        break;
                }
            }
            ta.recycle();
            setTypeface(FontCache.getTypeface(context, fontType));
        }
    }
}
