/*
 * Assembles an Android Notification whose taps and dismissals go as broadcasts to DuReceiver
 * rather than straight to their targets. NotificationBuilder collects the title, click intent,
 * RemoteViews and PendingIntent settings through chained setters. build then creates a
 * NotificationCompat builder and attaches a delete intent and a click intent, both carrying the
 * notification id and tag. It wraps the result, with its id, tag and listener, in a
 * BuiltNotification. Each target intent's extras are merged into its broadcast, with the target's
 * class, activity flags and action recorded as extras.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.facebook.ads.R;
import com.tordefen.screenrecorder.screen.recorder.DuReceiver;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

/**
 * Result of NotificationBuilder.build: the id and tag used to post or cancel it, the notification
 * itself and an optional listener.
 */
public class BuiltNotification {
	public int id;
	public String tag;
	public android.app.Notification notification;
	public Listener listener;

	public static class NotificationBuilder {
		private Context context;
		private int id;
		private String tag;
		private CharSequence contentTitle;
		private Intent clickIntent;
		private Intent dismissIntent;
		private RemoteViews contentView;
		private RemoteViews bigContentView;
		/**
		 * Defaults are request code 0 and FLAG_ONE_SHOT unless the caller overrides them.
		 */
		private int requestCode = 0;
		private int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
		private Listener listener;

		public NotificationBuilder(Context context, int mId, String mTag) {
			this.context = context;
			id = mId;
			tag = mTag;
		}

		/**
		 * Every broadcast carries the id and tag so the receiver can tell which notification
		 * fired. An id of -1 or an empty tag is rejected here, which makes both PendingIntent
		 * builders throw.
		 */
		private Intent createIdTagIntent() {
			Logger.info("dnbir",
					"create pending intent , mId=" + id + ",mTag=" + tag);

			if (id == -1 || TextUtils.isEmpty(tag)) {
				throw new IllegalArgumentException("Please set notification id&tag!");
			}

			Intent intent = new Intent();
			intent.putExtra("notification_id", id);
			intent.putExtra("notification_tag", tag);
			return intent;
		}

		protected BuiltNotification build() {
			// This call runs the id/tag check, so a bad id or tag throws before anything else is
			// built. A null return, when no valid small icon exists, makes build return null.
			NotificationCompat.Builder mBuilder = createCompatBuilder(context);
			if (mBuilder != null) {
				if (contentTitle != null) {
					mBuilder.setContentTitle(contentTitle);
				}

				mBuilder.setContentIntent(createClickPendingIntent(context));
				try {
					Notification mNotification = mBuilder.build();
					// A missing contentView throws IllegalArgumentException. Only
					// NoSuchMethodError is caught below, so this exception reaches the caller.
					if (this.contentView != null) {
						mNotification.contentView = this.contentView;
						if (bigContentView != null) {
							mNotification.bigContentView = bigContentView;
						}
					} else {
						throw new IllegalArgumentException("Notification contentView is null!");
					}

					// This is an assignment, not an OR, so it replaces any flags the compat
					// builder set with just FLAG_AUTO_CANCEL.
					mNotification.flags = Notification.FLAG_AUTO_CANCEL;
					mNotification.when = System.currentTimeMillis();
					BuiltNotification builtNotification = new BuiltNotification();
					builtNotification.id = id;
					builtNotification.tag = tag;
					builtNotification.notification = mNotification;
					builtNotification.listener = listener;
					return builtNotification;
				} catch (NoSuchMethodError e) {
					ReportHelper.getInstance();
					ReportHelper.reportCrash("录制或者截屏，创建通知异常:" + id, e);
				}
			}

			return null;
		}

		/**
		 * Records the target's class in intent, when Class.forName can load it, along with its
		 * action, so the receiver can rebuild the target. A class that can't be loaded only has
		 * its stack trace printed.
		 */
		private void putTargetExtras(Intent intent, Intent targetIntent) {
			ComponentName componentName = targetIntent.getComponent();
			Logger.info("dnbir", "handleIntent,componentName=" + componentName);
			if (componentName != null) {
				Class<?> cls = null;
				try {
					cls = Class.forName(componentName.getClassName());
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				if (cls != null) {
					intent.putExtra("target_class", cls);
					if (Activity.class.isAssignableFrom(cls)) {
						// The target's own flags are saved as an extra before the next line
						// overwrites them with the broadcast intent's flags.
						int flags = targetIntent.getFlags();
						Logger.info("dnbir", "handleIntent,flags=" + flags);
						intent.putExtra("activity_flag", flags);
						targetIntent.setFlags(intent.getFlags());
					}
				}
			}

			String action = targetIntent.getAction();
			if (action != null) {
				intent.putExtra("target_action", action);
			}
		}

		protected NotificationCompat.Builder createCompatBuilder(Context context) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			Intent intent = new Intent(context, DuReceiver.class);
			intent.setAction("com.tordefen.screenrecorder.screen.recorder.NOTIFICATION_CLEAR_MANUALLY");
			// fillIn merges the other intent's extras and, with FILL_IN_DATA, its data. The action
			// and DuReceiver component set here stay, because FILL_IN_ACTION and FILL_IN_COMPONENT
			// are not passed.
			intent.fillIn(createIdTagIntent(), Intent.FILL_IN_DATA);
			if (dismissIntent != null) {
				putTargetExtras(intent, dismissIntent);
				intent.fillIn(dismissIntent, Intent.FILL_IN_DATA);
			}

			// The request code (tag + id).hashCode() gives each id/tag pair its own delete
			// PendingIntent; for example, tag "203_" with id 203 hashes the string "203_203".
			mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, (tag + id).hashCode(), intent,
					PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
			mBuilder.setPriority(1000);

			Bitmap largeIcon = ((BitmapDrawable) context.getResources().getDrawable(
					com.tordefen.screenrecorder.editor.R.drawable.durec_app_icon)).getBitmap();
			if (largeIcon != null) {
				mBuilder.setLargeIcon(largeIcon);
			}

			// Prefers the dedicated notification icon and falls back to the app icon. With neither
			// valid it returns null, and build then returns null.
			if (NotificationIconCheck.isValidIconRes(com.tordefen.screenrecorder.editor.R.drawable.durec_notification_icon)) {
				mBuilder.setSmallIcon(com.tordefen.screenrecorder.editor.R.drawable.durec_notification_icon);
			} else if (NotificationIconCheck.isValidIconRes(com.tordefen.screenrecorder.editor.R.drawable.durec_app_icon)) {
				mBuilder.setSmallIcon(com.tordefen.screenrecorder.editor.R.drawable.durec_app_icon);
			} else {
				return null;
			}

			mBuilder.setAutoCancel(true);
			return mBuilder;
		}

		protected PendingIntent createClickPendingIntent(Context context) {
			Intent intent = new Intent(context, DuReceiver.class);
			intent.setAction("com.tordefen.screenrecorder.screen.recorder.NOTIFICATION_CLICK");
			intent.fillIn(createIdTagIntent(), Intent.FILL_IN_DATA);
			if (clickIntent != null) {
				// Adds delete_by_type when the click intent has no extras or carries
				// delete_by_id_tag, as the scene guide intent does.
				if (clickIntent.getExtras() == null
						|| clickIntent.getExtras().containsKey("delete_by_id_tag")) {
					intent.putExtra("delete_by_type", true);
				}

				putTargetExtras(intent, clickIntent);
				intent.fillIn(clickIntent, Intent.FILL_IN_DATA);
				// Uses the configured request code and flags. With the defaults, every
				// notification built this way shares request code 0 and FLAG_ONE_SHOT.
				return PendingIntent.getBroadcast(context, requestCode, intent, pendingFlags);
			} else {
				throw new IllegalArgumentException("Notification click intent is null!");
			}
		}

		public NotificationBuilder setContentTitle(CharSequence contentTitle) {
			this.contentTitle = contentTitle;
			return this;
		}

		public NotificationBuilder setClickIntent(Intent intent) {
			this.clickIntent = intent;
			return this;
		}

		public NotificationBuilder setContentView(RemoteViews contentView) {
			this.contentView = contentView;
			return this;
		}

		public NotificationBuilder setBigContentView(RemoteViews bigContentView) {
			this.bigContentView = bigContentView;
			return this;
		}

		public NotificationBuilder setListener(Listener listener) {
			this.listener = listener;
			return this;
		}

		public NotificationBuilder setRequestCode(int mRequestCode) {
			this.requestCode = mRequestCode;
			return this;
		}

		public NotificationBuilder setPendingFlags(int flags) {
			this.pendingFlags = flags;
			return this;
		}

	}

	public interface Listener {
		void onAction();
	}
}
