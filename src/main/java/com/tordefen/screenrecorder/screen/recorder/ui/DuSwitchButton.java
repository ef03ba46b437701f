/*
 * An on/off switch built from a track view and a thumb view that slides horizontally. Clicks on
 * the thumb or on the frame go to onClick, where a ClickInterceptor may block them; otherwise the
 * state flips with a 250 ms slide and the listener is notified. setChecked changes state silently
 * and without animation. The slide distance is only known after layout, so onLayout reapplies the
 * checked position and drawables.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;

public class DuSwitchButton extends FrameLayout implements View.OnClickListener {

	private View track;
	private View thumb;

	private ObjectAnimator animator;

	/**
	 * Frame width minus thumb width, in px. It is 0 until the first layout, so position changes
	 * made before then have no visible effect.
	 */
	private float thumbTravel;

	private boolean checked;

	private CheckedChangeListener changeListener;
	private ClickInterceptor clickInterceptor;

	public DuSwitchButton(Context context) {
		this(context, null);
	}

	public DuSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DuSwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.durec_switch_btn_layout, null);
		track = view.findViewById(R.id.durec_switch_track);
		thumb = view.findViewById(R.id.durec_switch_thumb);
		thumb.setOnClickListener(this);

		setOnClickListener(this);
		addView(view);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		thumbTravel = getWidth() - thumb.getWidth();

		// Only the checked state needs repositioning, since an unchecked thumb rests at
		// translation 0.
		if (thumbTravel != 0 && checked) {
			thumb.setTranslationX(thumbTravel);
			setSwitchResource(checked);
		}
	}

	public void setClickInterceptor(ClickInterceptor interceptor) {
		clickInterceptor = interceptor;
	}

	public void setOnCheckedChangeListener(CheckedChangeListener listener) {
		changeListener = listener;
	}

	@Override
	public void onClick(View view) {
		// An interceptor that returns true consumes the click before the enabled check, so the
		// state stays unchanged.
		if (clickInterceptor != null && clickInterceptor.onClickIntercept(checked)) {
			return;
		}

		if (isEnabled()) {
			setCheckedInternal(!checked, true);
		}
	}

	private void setCheckedInternal(boolean checked, boolean animated) {
		if (this.checked != checked) {
			// Cancelling a running slide lets the new one start from the thumb's current
			// translation, because ofFloat with a single value animates from the present value.
			if (animator != null && animator.isStarted()) {
				animator.cancel();
			}

			if (animated) {
				animateThumb(checked);
				// Invoke the listener if exist
				if (changeListener != null) {
					// this.checked still holds the old value here, so !this.checked equals the new
					// state. The listener fires before the field is updated and before the slide
					// finishes.
					changeListener.onCheckedChanged(this, !this.checked);
				}
			} else {
				// On this non-animated path the listener is not called.
				setThumbToCheckedState(checked);
				setSwitchResource(checked);
			}
			this.checked = checked;
		}
	}

	public void setChecked(boolean checked) {
		setCheckedInternal(checked, false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		thumb.setEnabled(enabled);
	}

	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		thumb.setClickable(clickable);
	}

	public boolean getCheckStatus() {
		return checked;
	}

	private void animateThumb(final boolean checked) {
		// Before the first layout nothing moves, and the drawables are not swapped by this method.
		if (thumbTravel != 0) {
			float offset = checked ? thumbTravel : 0.0f;
			animator = ObjectAnimator.ofFloat(thumb, View.TRANSLATION_X, offset);
			animator.setDuration(250);
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					super.onAnimationEnd(animation);
					// Drawables switch when the slide begins, not when it ends.
					setSwitchResource(checked);
				}
			});
			animator.start();
		}
	}

	private void setThumbToCheckedState(boolean checked) {
		if (thumbTravel != 0) {
			float offset = checked ? thumbTravel : 0.0f;
			thumb.setTranslationX(offset);
		}
	}

	private void setSwitchResource(boolean checked) {
		track.setBackgroundResource(checked ? R.drawable.durec_switch_btn_track_checked
				: R.drawable.durec_switch_btn_track_normal);
		thumb.setBackgroundResource(checked ? R.drawable.durec_switch_btn_thumb_checked
				: R.drawable.durec_switch_btn_thumb_normal);
	}

	public static interface CheckedChangeListener {
		void onCheckedChanged(DuSwitchButton switchBtn, boolean checked);
	}

	public static interface ClickInterceptor {
		boolean onClickIntercept(boolean currentState);
	}

}
