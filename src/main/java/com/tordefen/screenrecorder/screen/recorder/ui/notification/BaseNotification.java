/*
 * Turns content supplied by a subclass into RemoteViews for a notification. Subclasses implement
 * buildContent, and both view methods call it afresh each time. bindContent fills the shared icon,
 * title, text, small-button and play views. createCustomView then adds a large image and one
 * tappable icon per ActionButton. Each button's PendingIntent is a broadcast to DuReceiver whose
 * extras Bundle is stored under the button's action string, so the receiver reads it back using
 * that same action as the key.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuReceiver;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;

public abstract class BaseNotification<T> implements NotificationSource{
	private Context context;
	private T data;

	public BaseNotification(Context context, T data) {
		this.context = context;
		this.data = data;
	}

	/**
	 * Returns null unless a subclass overrides it. NotificationBuilder throws when its click
	 * intent is null, so any notification built through it needs an override.
	 */
	@Override
	public Intent getClickIntent() {
		return null;
	}

	@Override
	public RemoteViews createRemoteViews() {
		NotificationContent content = buildContent(context, data);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.durec_recorder_noti_layout);
		bindContent(remoteViews, content);
		return remoteViews;
	}

	/**
	 * Expanded form of createRemoteViews: it uses the same layout and bindings, then adds the
	 * large image and the action buttons.
	 */
	public RemoteViews createCustomView() {
		NotificationContent content = buildContent(context, data);
		RemoteViews remoteViews =
				new RemoteViews(context.getPackageName(), R.layout.durec_recorder_noti_layout);
		bindContent(remoteViews, content);
		// Removes whatever the layout already holds in the buttons container, so it ends up with
		// only the buttons added below.
		remoteViews.removeAllViews(R.id.buttons);
		if (content.largeImage != null) {
			remoteViews.setImageViewBitmap(R.id.durec_cn_large_image, content.largeImage);
			remoteViews.setViewVisibility(R.id.durec_cn_large_image, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.durec_cn_large_image, View.GONE);
		}

		// A null or empty array leaves the container empty.
		if (content.buttons != null && content.buttons.length > 0) {
			for (ActionButton button: content.buttons) {
				remoteViews.addView(R.id.buttons, createActionButton(
						context, button.iconRes, createBroadcast(context, button.action, button.extras)));
			}
		}
		return remoteViews;
	}

	private void bindContent(RemoteViews remoteViews, NotificationContent content) {
		if (content.icon != null) {
			Resources resources = context.getResources();
			// Scales the icon into a square durec_cn_icon_size pixels on a side with rounded
			// corners. If the helper returns null, the view keeps its existing image but is still
			// made visible.
			Bitmap bitmap = BitmapUtils.createRoundedBitmap(content.icon, resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size), resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size), resources.getDimension(R.dimen.durec_cn_icon_corner_radius));
			if (bitmap != null) {
				remoteViews.setImageViewBitmap(R.id.durec_cn_icon, bitmap);
			}
			// The corner mark is only touched when an icon exists; otherwise it keeps the layout's
			// own visibility.
			remoteViews.setViewVisibility(R.id.durec_cn_icon, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.durec_cn_corner_mark,
					content.showCornerMark ? View.VISIBLE : View.GONE);
		}

		if (content.title != null) {
			remoteViews.setTextViewText(R.id.durec_cn_title, content.title);
		} else {
			remoteViews.setInt(R.id.durec_cn_title, "setVisibility", View.GONE);
		}

		if (content.content != null) {
			remoteViews.setTextViewText(R.id.durec_cn_content, content.content);
			// maxLines is applied only when text is present, and NotificationContent defaults it
			// to 1.
			remoteViews.setInt(R.id.durec_cn_content, "setMaxLines", content.maxLines);
		} else {
			remoteViews.setInt(R.id.durec_cn_content, "setVisibility", View.GONE);
		}

		if (content.smallButton != null) {
			remoteViews.setTextViewText(R.id.durec_cn_small_button, content.smallButton);
		} else {
			remoteViews.setInt(R.id.durec_cn_small_button, "setVisibility", View.GONE);
		}

		remoteViews.setViewVisibility(R.id.durec_cn_play,
				content.showPlay ? View.VISIBLE : View.GONE);
	}

	private RemoteViews createActionButton(Context context, int icon, PendingIntent pendingIntent) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.durec_noti_action_btn_layout);
		remoteViews.setImageViewResource(R.id.action_view, icon);
		remoteViews.setOnClickPendingIntent(R.id.action_view, pendingIntent);
		return remoteViews;
	}

	/**
	 * Extras go under a key equal to the action, and the request code is action.hashCode().
	 * Buttons with different actions therefore get separate PendingIntents, while a repeat of the
	 * same action updates the existing one's extras through FLAG_UPDATE_CURRENT. For example, the
	 * three screenshot buttons share one Bundle but differ in action.
	 */
	private PendingIntent createBroadcast(Context context, String action, Bundle extras) {
		Intent intent = new Intent(context, DuReceiver.class);
		intent.setAction(action);
		intent.putExtra(action, extras);
		intent.setPackage(context.getPackageName());
		int rc = action.hashCode();
		return PendingIntent.getBroadcast(context,
				rc, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public abstract NotificationContent buildContent(Context context, T data);

	/**
	 * A plain holder. A null title, content or small button hides that view; a null icon, large
	 * image or buttons array leaves it untouched.
	 */
	public static class NotificationContent {
		public Bitmap icon;
		public boolean showCornerMark;
		public SpannableStringBuilder title;
		public int maxLines = 1;
		public SpannableStringBuilder content;
		public String smallButton;
		public boolean showPlay;

		public Bitmap largeImage;
		public ActionButton[] buttons;
	}

	public static class ActionButton {
		public int iconRes;
		public String action;
		public Bundle extras;
	}
}
