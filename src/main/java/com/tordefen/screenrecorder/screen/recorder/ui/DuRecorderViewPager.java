/*
 * A ViewPager that can turn off swiping and can size its height to its tallest child. When
 * scrollable is false, both touch handlers return false without calling the superclass, so the
 * pager neither intercepts nor consumes touches.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class DuRecorderViewPager extends ViewPager {

	private boolean scrollable = true;

	private boolean wrapContent = false;

	public DuRecorderViewPager(Context context) {
		super(context);
	}

	public DuRecorderViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setWrapContent(boolean wrapContent) {
		this.wrapContent = wrapContent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures every attached child with no height limit, then forces the largest result as an
		// exact height. With no children the pager gets height 0.
		if (wrapContent) {
			int maxChildHeight = 0;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.measure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int childHeight = child.getMeasuredHeight();
				if (childHeight > maxChildHeight) {
					maxChildHeight = childHeight;
				}
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight,
					MeasureSpec.EXACTLY);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// IllegalArgumentException and IllegalStateException from ViewPager touch handling are
		// swallowed, and the event is reported as not handled.
		try {
			if (scrollable) {
				result = super.onTouchEvent(event);
			}
		} catch (IllegalArgumentException e) {
			// Do nothing here
		} catch (IllegalStateException e) {
			// Do nothing here
		}
		return result;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean result = false;
		// Same guard as onTouchEvent, applied to interception.
		try {
			if (scrollable) {
				result = super.onInterceptTouchEvent(event);
			}
		} catch (IllegalArgumentException e) {
			// Do nothing here
		} catch (IllegalStateException e) {
			// Do nothing here
		}
		return result;
	}
}
