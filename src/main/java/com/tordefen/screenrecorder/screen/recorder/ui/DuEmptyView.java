/*
 * A FrameLayout that inflates a fixed layout with an icon and a message. Callers set either one
 * from a resource id, a bitmap or a string.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.playup.R;

/**
 * A view to display the empty message
 */
public class DuEmptyView extends FrameLayout {

	private ImageView icon;
	private TextView message;
	private Context context;

	public DuEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	public DuEmptyView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DuEmptyView(Context context) {
		this(context, null);
	}

	/**
	 * The other constructors chain to the three-argument one, which calls this method, so icon and
	 * message exist before any setter runs. inflate attaches the layout to this view as its root.
	 */
	private void initViews() {
		inflate(context, com.tordefen.screenrecorder.editor.R.layout.durec_empty_view_layout, this);
		icon = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_empty_icon);
		message = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_empty_message);
	}

	public void setIcon(int id) {
		icon.setImageResource(id);
	}

	public void setIcon(Bitmap iconBitmap) {
		icon.setImageBitmap(iconBitmap);
	}

	public void setMessage(int id) {
		setMessage(context.getString(id));
	}

	public void setMessage(String messageStr) {
		message.setText(messageStr);
	}

}
