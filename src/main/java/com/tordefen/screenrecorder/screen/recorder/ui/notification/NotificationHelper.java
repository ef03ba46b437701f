/*
 * Builds concrete notifications and handles the broadcasts their action buttons send back. Each
 * builder defines an anonymous BaseNotification that supplies content and a click intent, passes
 * them to BuiltNotification.NotificationBuilder, and returns its result, which may be null.
 * buildScreenshotNotification goes through ContentBuilder, which turns string resource ids,
 * bitmaps and action buttons into both a collapsed and an expanded view. handleNotificationAction
 * is the receiving side for the GIF preview, delete and share actions. It reads the file path from
 * the Bundle stored under the action name and acts on the file. It then removes heads-up window
 * 204 and notification "204_"/204 and collapses the status bar.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuReceiver;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureDeleter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.HeadsUpWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.ScreenshotOperator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;

public class NotificationHelper {

	/**
	 * The title becomes both the notification title and the two-line body text, and the small
	 * button shows the open string. No icon, large image or action buttons are set, and only the
	 * collapsed view is built.
	 */
	public static BuiltNotification buildSceneGuideNotification(final Context context,
			final String title, final String type) {
		final Resources res = context.getResources();
		NotificationSource source = new BaseNotification<String>(context, title) {
			@Override
			public BaseNotification.NotificationContent buildContent(Context context, String data) {
				NotificationContent content = new NotificationContent();
				content.maxLines = 2;
				content.content = new SpannableStringBuilder(data);
				content.smallButton = res.getString(R.string.durec_common_open);
				return content;
			}

			@Override
			public Intent getClickIntent() {
				Intent intent = new Intent(context, DuReceiver.class);
				// The delete_by_id_tag extra makes NotificationBuilder add delete_by_type to the
				// click broadcast.
				intent.setAction("com.tordefen.screenrecorder.screen.recorder.action.SCENE_GUIDE_CLICK");
				intent.putExtra("type", type);
				intent.putExtra("from", "scene_guide");
				intent.putExtra("delete_by_id_tag", true);
				return intent;
			}
		};

		String tag = "SCENE_GUIDE";
		// Each call takes a fresh id under SCENE_GUIDE, counting down from Integer.MAX_VALUE - 1,
		// so several guides can be shown at once. The same id also serves as the click
		// PendingIntent's request code.
		int id = NotificationIdRegistry.nextId(tag);
		final BuiltNotification.NotificationBuilder builder =
				new BuiltNotification.NotificationBuilder(context, id, tag);
		// getClickIntent and createRemoteViews run here, before build, and build throws if either
		// the click intent or the content view is null.
		builder.setContentTitle(title).setClickIntent(source.getClickIntent())
				.setContentView(source.createRemoteViews()).setRequestCode(id).setPendingFlags(
				PendingIntent.FLAG_UPDATE_CURRENT).setListener(
				new BuiltNotification.Listener() {
					@Override
					public void onAction() {

					}
				});
		return builder.build();
	}

	public static BuiltNotification buildScreenshotNotification(Context context, Bitmap icon,
			String path) {
		// One Bundle holding the file path is shared by the three buttons and the click intent,
		// and each broadcast stores it under its own action name.
		Bundle bundle = new Bundle();
		bundle.putString("file_path", path);

		BaseNotification.ActionButton shareBtn = new BaseNotification.ActionButton();
		shareBtn.iconRes = R.drawable.durec_noti_share_icon_selector;
		shareBtn.action = "com.tordefen.screenrecorder.screen.recorder.notification.SHARE_SCREENSHOT";
		shareBtn.extras = bundle;

		BaseNotification.ActionButton editlBtn = new BaseNotification.ActionButton();
		editlBtn.iconRes = R.drawable.durec_noti_edit_icon_selector;
		editlBtn.action = "com.tordefen.screenrecorder.screen.recorder.notification.EDIT_SCREENSHOT";
		editlBtn.extras = bundle;

		BaseNotification.ActionButton deleteBtn = new BaseNotification.ActionButton();
		deleteBtn.iconRes = R.drawable.durec_noti_delete_icon_selector;
		deleteBtn.action = "com.tordefen.screenrecorder.screen.recorder.notification.DELETE_SCREENSHOT";
		deleteBtn.extras = bundle;

		BaseNotification.ActionButton[] actionButtons = { shareBtn, editlBtn, deleteBtn };
		// The fixed id 203 and tag "203_" mean each new screenshot notification takes the same id
		// and tag as the previous one. The bitmap serves as both the small rounded icon and the
		// expanded large image.
		return new ContentBuilder(context).setNotificationId(203)
				.setTag("203_")
				.setIcon(icon)
				.setLargeImage(icon)
				.setTitleRes(R.string.durec_recorder_screenshot_noti_title)
				.setContentRes(R.string.durec_recorder_screenshot_noti_sub_title)
				.setButtonRes(R.string.durec_recorder_screenshot_noti_check)
				.setActionName("com.tordefen.screenrecorder.screen.recorder.notification.WATCH_SCREENSHOT")
				.setExtras(bundle)
				.setPlayVisible(false)
				.setCornerMarkVisible(true)
				.setButtons(actionButtons)
				.build();
	}

	private static void reportGifDelete() {
		ReportHelper.getInstance();
		ReportHelper.reportEvent("record_details", "gif_delete", "noti");
	}

	static void onGifDeleteSuccess() {
		reportGifDeleteSuccess();
	}

	private static void reportGifDeleteSuccess() {
		ReportHelper.getInstance();
		ReportHelper.reportEvent("record_details", "gif_delete_success", "noti");
	}

	static void onGifDeleteFail() {
		reportGifDeleteFail();
	}

	private static void reportGifDeleteFail() {
		ReportHelper.getInstance();
		ReportHelper.reportEvent("record_details", "gif_delete_fail", "noti");
	}

	/**
	 * The extras Bundle is looked up under the action string itself, matching how createBroadcast
	 * and ContentBuilder store it. An empty action or a missing file path does nothing, and any
	 * action other than the three GIF actions is ignored.
	 */
	public static void handleNotificationAction(Context context, Intent intent) {
		String action = intent.getAction();
		if (!TextUtils.isEmpty(action)) {
			Bundle extras = intent.getBundleExtra(action);
			String filePath = null;
			if (extras != null) {
				filePath = extras.getString("file_path");
			}

			if (!TextUtils.isEmpty(filePath)) {
				if ("com.tordefen.screenrecorder.screen.recorder.notification.PREVIEW_GIF".equals(action)) {
					ArrayList<String> fileList = new ArrayList<String>();
					fileList.add(filePath);
					MediaPreviewBuilder.create()
							.setPaths(fileList)
							.setCurrentItem(0)
							.setFrom("notification")
							.launch(DuRecorderApplication.getAppContext());

					// 关闭消息提示条
					HeadsUpWindowManager.getInstance().remove(204);

					// 移除 Notification
					NotificationHelper2.cancelById(DuRecorderApplication.getAppContext(),
							"204_", 204);

					// 收起状态栏
					DeviceUtils.collapseStatusBar(context);

					ReportHelper.getInstance();
					ReportHelper.reportEvent("record_details", "gif_click", "noti");
				} else if ("com.tordefen.screenrecorder.screen.recorder.notification.DELETE_GIF".equals(action)) {
					ArrayList<String> fileList = new ArrayList<String>();
					fileList.add(filePath);

					// Deletion reports through the callback: onDeleted reports success and
					// onSkipped reports failure. The cleanup and the gif_delete event below follow
					// straight on from this call and do not depend on the callback.
					MediaNavigator.removePictures(DuRecorderApplication.getAppContext(),
							fileList, new PictureDeleter.DeleteCallback() {
						@Override
						public void onDeleted() {
							onGifDeleteSuccess();
						}
						@Override
						public void onSkipped() {
							onGifDeleteFail();
						}
					});

					HeadsUpWindowManager.getInstance().remove(204);
					// 移除 Notification
					NotificationHelper2.cancelById(DuRecorderApplication.getAppContext(),
							"204_", 204);

					// 收起状态栏
					DeviceUtils.collapseStatusBar(context);

					reportGifDelete();
				} else if ("com.tordefen.screenrecorder.screen.recorder.notification.SHARE_GIF".equals(action)) {
					//分享
					ScreenshotOperator.shareScreenshot(DuRecorderApplication.getAppContext(),
							filePath, "noti");
					// 关闭消息提示条
					HeadsUpWindowManager.getInstance().remove(204);
					// 移除 Notification
					NotificationHelper2.cancelById(DuRecorderApplication.getAppContext(),
							"204_", 204);

					// 收起状态栏
					DeviceUtils.collapseStatusBar(context);
				}
			}
		}
	}

	/**
	 * Collects the settings for a resource-driven notification before build. titleRes, contentRes
	 * and buttonRes are read unconditionally, and tag must be non-empty, so each of these needs
	 * setting first.
	 */
	public static class ContentBuilder {
		private Context context;
		private Bitmap icon;
		private int titleRes;
		private int contentRes;
		private int buttonRes;
		private String actionName;
		private Bundle extras;
		private boolean showPlay;
		private boolean showCornerMark;
		/**
		 * Defaults to 0, which passes the -1 check in NotificationBuilder.
		 */
		private int notificationId;
		private String tag;
		private BaseNotification.ActionButton[] buttons;
		private Bitmap largeImage;

		public ContentBuilder(Context context) {
			this.context = context;
		}

		public ContentBuilder setNotificationId(int id) {
			this.notificationId = id;
			return this;
		}

		public ContentBuilder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		public ContentBuilder setIcon(Bitmap icon) {
			this.icon = icon;
			return this;
		}

		public ContentBuilder setLargeImage(Bitmap largeImage) {
			this.largeImage = largeImage;
			return this;
		}

		public ContentBuilder setTitleRes(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public ContentBuilder setContentRes(int contentRes) {
			this.contentRes = contentRes;
			return this;
		}

		public ContentBuilder setButtonRes(int buttonRes) {
			this.buttonRes = buttonRes;
			return this;
		}

		public ContentBuilder setActionName(String actionName) {
			this.actionName = actionName;
			return this;
		}

		public ContentBuilder setExtras(Bundle extras) {
			this.extras = extras;
			return this;
		}

		public ContentBuilder setPlayVisible(boolean playVisible) {
			this.showPlay = playVisible;
			return this;
		}

		public ContentBuilder setCornerMarkVisible(boolean visible) {
			this.showCornerMark = visible;
			return this;
		}

		public ContentBuilder setButtons(BaseNotification.ActionButton[] buttons) {
			this.buttons = buttons;
			return this;
		}

		public BuiltNotification build() {
			final Resources res = context.getResources();
			// A raw BaseNotification with null data. buildContent ignores the data and copies this
			// builder's fields, so only values set before build count.
			BaseNotification source = new BaseNotification(context, null) {
				@Override
				public BaseNotification.NotificationContent buildContent(Context context,
						Object data) {
					NotificationContent content = new NotificationContent();
					content.icon = icon;
					content.maxLines = 2;
					content.title = new SpannableStringBuilder(res.getString(titleRes));
					content.content = new SpannableStringBuilder(res.getString(contentRes));
					content.smallButton = res.getString(buttonRes);
					content.showPlay = showPlay;
					content.showCornerMark = showCornerMark;
					content.largeImage = largeImage;
					content.buttons = buttons;
					return content;
				}

				@Override
				public Intent getClickIntent() {
					Intent intent = new Intent(context, DuReceiver.class);
					intent.setAction(actionName);
					// Extras are stored under the action name, the same convention createBroadcast
					// uses, so handleNotificationAction can read them with getBundleExtra(action).
					intent.putExtra(actionName, extras);
					intent.setPackage(context.getPackageName());
					return intent;
				}
			};

			final BuiltNotification.NotificationBuilder builder =
					new BuiltNotification.NotificationBuilder(context, notificationId, tag);

			// createRemoteViews and createCustomView each call buildContent, so the content is
			// built twice: once for the collapsed view and once for the expanded view with the
			// large image and buttons. The notification id doubles as the click request code, and
			// FLAG_UPDATE_CURRENT refreshes that PendingIntent's extras.
			builder.setContentTitle(res.getString(titleRes))
					.setClickIntent(source.getClickIntent())
					.setContentView(source.createRemoteViews())
					.setBigContentView(source.createCustomView())
					.setRequestCode(notificationId)
					.setPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);

			return builder.build();
		}
	}
}
