/*
 * Toggle switch made of a track and a thumb. A click on the thumb or the container flips the
 * checked state, tells the listener the new value, and slides the thumb with a 250 ms translationX
 * animation. The thumb's travel is measured in onLayout. Before layout the travel is 0 and
 * animateThumb does nothing, so onLayout reapplies a checked state set earlier.
 */
package com.tordefen.screenrecorder.editor.main.settings;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;

/**
 * 自定义开关按钮
 */
public class DurecSwitchButton extends FrameLayout implements View.OnClickListener {
	
	private CheckedChangeListener checkedListener;
	
	private ObjectAnimator slideAnimator;
	
	/**
	 * Distance the thumb slides: the switch width minus the thumb width. For example, 60 px minus
	 * 24 px gives 36 px.
	 */
	private float thumbTravel;
	
	private boolean checked;

	View trackView;

	View thumbView;

	public DurecSwitchButton(Context context) {
		this(context, null);
	}

	public DurecSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DurecSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        initViews();
	}

	private void initViews() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.durec_switch_btn_layout,    null);
        trackView = contentView.findViewById(R.id.durec_switch_track);
        thumbView = contentView.findViewById(R.id.durec_switch_thumb);
        // The thumb needs its own listener because it takes clicks that land on it before the
        // container sees them.
        thumbView.setOnClickListener(this);
        setOnClickListener(this);
        addView(contentView);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		thumbTravel = getWidth() - thumbView.getWidth();
		// Only the checked state needs a move here, since an unchecked thumb already sits at
		// translation 0.
		if (thumbTravel != 0 && checked) {
		    animateThumb(checked);
		}
	}

	public void setOnCheckedChangeListener(CheckedChangeListener listener) {
		checkedListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (slideAnimator != null) {
			// A running slide is cancelled so the new one starts from the thumb's current
			// position.
			if (slideAnimator.isStarted()) {
				slideAnimator.cancel();
			}
		}
		animateThumb(!checked);
		if (checkedListener != null) {
			// The listener gets the new value before the field flips, so during the callback
			// checked still holds the old value.
			checkedListener.onCheckedChanged(!checked);
		}
		checked = !checked;
	}

	/**
	 * 设置当前选中选项
	 */
	public void setChecked(boolean checked) {
		// Unlike a click, this does not notify the listener.
		animateThumb(checked);
		this.checked = checked;
	}

	private void animateThumb(boolean checked) {
		// 选中则平移到右端，否则平移到左端
		if (thumbTravel != 0) {
			float left = checked ? thumbTravel : 0;
			slideAnimator = ObjectAnimator.ofFloat(thumbView, View.TRANSLATION_X, left);
			slideAnimator.setDuration(250);
            slideAnimator.addListener(new ThumbAnimatorListener(this, checked));
			slideAnimator.start();
		}
	}
}
