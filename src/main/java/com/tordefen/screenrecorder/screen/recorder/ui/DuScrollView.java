/*
 * A ScrollView whose two touch handlers swallow IllegalArgumentException and IllegalStateException
 * from the superclass and return false. The event is then treated as not intercepted or not
 * consumed, and the exception does not propagate.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DuScrollView extends ScrollView {

	public DuScrollView(Context context) {
		super(context);
	}

	public DuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DuScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean result = false;
		// When the superclass throws, result stays false, so the touch is left to the children.
		try {
			result = super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Do nothing here
		} catch (IllegalStateException e) {
			// Do nothing here
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = false;
		try {
			result = super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Do nothing here
		} catch (IllegalStateException e) {
			// Do nothing here
		}
		return result;
	}

}
