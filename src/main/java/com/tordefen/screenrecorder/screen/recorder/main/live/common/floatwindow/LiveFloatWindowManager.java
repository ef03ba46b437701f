/*
 * Keeps one floating live-stream control on screen: a draggable center button with a radial menu
 * of four sub-buttons that stop, pause or resume, toggle comments and open tools while streaming.
 * show() builds the views once and starts the chat callback, the elapsed-time ticker and the chat
 * windows, then places the button and starts a StateWatcher that dims or shrinks it after idle
 * periods. A stream listener attached by register() starts or tears down viewer polling, donation
 * overlays, analytics and the result screen. A local broadcast receiver pauses overlays while
 * component positions are adjusted, and destroy() undoes every registration and clears the
 * singleton.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoListener;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoSource;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.GoalDataHelper;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationGoalManager;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationRankManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.ConnectionQuality;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating.LiveChatFloatingManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating2.LivePanelManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.stream.ViewerPollController;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.stream.ViewerStats;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat.ChatServiceManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.FloatingActionMenu;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.MenuStateListener;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.ViewBounds;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.button.FloatButton;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.CostStats;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

/**
 * Singleton reached through getInstance; destroy() nulls sInstance, so the next getInstance call
 * builds a new manager with new views.
 */
public class LiveFloatWindowManager {
	private Context mContext;
	private static LiveFloatWindowManager sInstance;
	private LiveFloatCenterView mLiveFloatView;
	private FloatDragListener mDragListener;
	private View.OnClickListener mLiveViewClickListener;
	private FloatingActionMenu mRadialMenu;
	private FloatButton mStopLiveButton;
	private FloatButton mLiveCommentButton;
	private ImageView mLiveCommentButtonIcon;
	private FloatButton mLiveToolsButton;
	private ImageView mLiveResumeButtonIcon;
	private FloatButton mLiveResumeButton;
	/**
	 * mIsRunning is set by show() and cleared only by destroy(); mIsSuspended is set by hide().
	 * With both false, show() treats the call as a first display.
	 */
	private boolean mIsRunning = false;
	private boolean mIsSuspended = false;

	/**
	 * Drives the time display through message code 69; created lazily in startLive().
	 */
	private Handler mTimerHandler;
	/**
	 * Static; set on a first show() and released in destroy().
	 */
	private static ScreenshotManager mScreenshotManager;
	private CustomDialog mStopLiveDialog;

	private StateWatcher mStateWatcher;
	private Point mPosition;
	/**
	 * Time bookkeeping: startTime is the elapsedRealtime at startLive(), pauseTime the start of
	 * the current pause (0 when not paused), lastTime the total paused ms so far. Shown duration =
	 * now - startTime - lastTime; e.g. started at 10000, paused 20000 to 25000, at 30000 it shows
	 * 30000 - 10000 - 5000 = 15000 ms.
	 */
	private boolean mbPause = false;
	private long startTime = 0;
	private long pauseTime = 0;
	private long lastTime = 0;

	/**
	 * Shared by all four sub-buttons; comparing the clicked view against the stored button fields
	 * picks the action.
	 */
	private View.OnClickListener mOnSubButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks during the open or close animation are dropped.
			if (mRadialMenu.isAnimating()) {
				return;
			}
			// The menu is closed with animation before any action runs, the stop dialog included.
			closeMenu(true);
			if (isLiving()) {
				if (v == mStopLiveButton) {
					onStopClick();
				} else if (v == mLiveCommentButton) {
					toggleComment();
				} else if (v == mLiveToolsButton) {
					openTools();
				} else if (v == mLiveResumeButton) {
					togglePause();
				}
			} else {
				// When nothing is live no action runs, and the menu is closed again without
				// animation.
				if (mRadialMenu != null) {
					mRadialMenu.close(false);
				}
			}

		}
	};


	/**
	 * On each chat message, and only when the account is logged in, makes the center button
	 * clickable and shows the sender's avatar with the small default live icon passed along.
	 */
	private ChatCallback mChatInfoListener = new ChatCallback() {
		@Override
		public void onMessage(String sender) {
			boolean loggedIn = LiveManager.isLoggedIn(mContext);
			if (mLiveFloatView != null && loggedIn) {
				mLiveFloatView.setClickable(true);
				mLiveFloatView.showAvatar(sender, R.drawable.durec_live_default_icon_small);
			}
		}
	};

	/**
	 * Last computed live duration in ms; TimerHandler refreshes it every 200 ms except while
	 * paused, and reportLiveEnd logs it as the session duration.
	 */
	private long mElapsedTime = 0;

	/**
	 * Stream lifecycle callbacks; stop and connect failure both end in finishLive, which stops
	 * timers, polling and donations before reportLiveEnd closes the overlays and opens the result
	 * screen.
	 */
	private LiveStreamManager.LiveStreamListener mLiveSessionListener
			= new LiveStreamManager.LiveStreamListener() {
		@Override
		public void onLiveBegin(AccountListener info) {
			// Viewer polling and donation overlays run only for YouTube; finishLive stops them
			// under the same check.
			if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
				ViewerPollController controller = ViewerPollController.getInstance();
				controller.start(null);
				startDonations();
			}

			// Each new session starts unpaused.
			mbPause = false;
		}

		@Override
		public void onLiveStop(AccountListener mInfo) {
			// Services code 2 is started with a from=live bundle on stop, on connect failure and
			// on start failure.
			Bundle data = new Bundle();
			data.putString("from", "live");
			ServiceController.startServices(2, data);

			if (mLiveFloatView != null) {
				mLiveFloatView.onDetached();

				// mRadialMenu is built together with mLiveFloatView in ensureViews, so the view
				// null check also covers the menu.
				if (mRadialMenu.isOpened()) {
					closeMenu(true);
				}
			}

			finishLive(mInfo);
		}

		@Override
		public void onConnectFailed() {
			Bundle data = new Bundle();
			data.putString("from", "live");
			ServiceController.startServices(2, data);

			if (mLiveFloatView != null) {
				mLiveFloatView.onDetached();
				// Unlike onLiveStop, the button is also expanded here.
				mLiveFloatView.expand();

				if (mRadialMenu.isOpened()) {
					closeMenu(true);
				}
			}

			// This callback carries no info object, so the current live info is fetched from the
			// stream manager.
			LiveStreamManager streamManager = LiveStreamManager.getInstance(mContext);
			finishLive(streamManager.getLiveInfo());
		}

		@Override
		public void onStartCancelled() {

		}

		// Shared teardown for stop and connect failure: cancels the pending tick, stops YouTube
		// polling and donations, clears the pause flag, pauses services code 16, then runs
		// reportLiveEnd.
		private void finishLive(AccountListener mInfo) {
			if (mTimerHandler != null) {
				mTimerHandler.removeMessages(69);
			}

			if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
				ViewerPollController controller = ViewerPollController.getInstance();
				controller.stop();
				// mInfo is dereferenced here and in reportLiveEnd, so callers must pass a non-null
				// info; its session id keys the viewer statistics report.
				ViewerStats.reportAndReset(mInfo.getSessionId());
				stopDonations();
			}

			mbPause = false;
			ServiceController.pauseServices(16);
			reportLiveEnd(mInfo);
		}

		@Override
		public void onStartFailed(int code, Exception e) {
			// A failed start only restarts services code 2; none of the finishLive teardown runs.
			Bundle data = new Bundle();
			data.putString("from", "live");
			ServiceController.startServices(2, data);
		}

		@Override
		public void onNeedLogin() {

		}

		@Override
		public void onNeedMobilePermission() {

		}

		@Override
		public void onStatus(ConnectionQuality status, String message) {
			// BAD shows a poor-network toast and GOOD a reconnect-success toast; any other status
			// is ignored, and the center view's status indicator is not touched here.
			if (status == ConnectionQuality.BAD) {
				ToastUtils.showLong(R.string.durec_network_status_poor);
			} else if (status == ConnectionQuality.GOOD) {
				Logger.info("LiveFloatWindowManager", "REC SUCCESS.");
				ToastUtils.showLong(R.string.durec_live_recon_success);
			}
		}

		// Final cleanup: hides and resets the panel and floating chat, resumes then stops
		// LiveManager, opens the result screen with the play URL, thumbnail and counts from info,
		// logs duration and cost quota per platform, and detaches the listeners before resetting
		// the platform selection.
		private void reportLiveEnd(AccountListener info) {
			LivePanelManager.getInstance().hide(DuRecorderApplication.getAppContext());
			LiveChatFloatingManager.getInstance().hide(DuRecorderApplication.getAppContext());
			LivePanelManager.reset();
			LiveChatFloatingManager.reset();

			// Both LiveManager steps are skipped when no platform is selected.
			if (!PlatformSelector.PlatformType.UNSELECTED.equals(PlatformSelector.getSelected())) {
				LiveManager.resume();
			}

			if (!PlatformSelector.PlatformType.UNSELECTED.equals(PlatformSelector.getSelected())) {
				LiveManager.stop();
			}

			String playUrl = info.getResultPlayUrl();
			String thumbUrl = info.getResultThumbUrl();
			int watchCount = info.getResultViewCount();
			int commentCount = info.getResultChatCount();

			// Live screens are closed before the result screen opens.
			LiveManager.closeLiveScreens();
			LiveManager.openLiveResult(mContext, playUrl, thumbUrl, watchCount, commentCount);

			// Only the three known platforms log duration; the selection is read before
			// PlatformSelector.reset at the end of this method.
			if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
				LiveEventLogger.logDuration("YouTube", mElapsedTime);
			} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
				LiveEventLogger.logDuration("Facebook", mElapsedTime);
			} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
				LiveEventLogger.logDuration("Twitch", mElapsedTime);
			}

			if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
				// endTask returns the quota spent by the platform's cost task; nothing is logged
				// when it is zero or negative.
				int quota = CostStats.endTask(CostStats.youtubeLive);
				if (quota > 0) {
					LiveEventLogger.logQuota("YouTube", quota);
				}
			} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
				int quota = CostStats.endTask(CostStats.facebookLive);
				if (quota > 0) {
					LiveEventLogger.logQuota("Facebook", quota);
				}
			} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
				int quota = CostStats.endTask(CostStats.twitchLive);
				if (quota > 0) {
					LiveEventLogger.logQuota("Twitch", quota);
				}
			}
			LiveManager.removeChatCallback(mChatInfoListener);
			LiveStreamManager.getInstance(mContext).clearListeners();

			PlatformSelector.reset(mContext);
		}

	};

	private LiveFloatWindowManager(Context context) {
		// Holds the application context so the long-lived singleton does not keep an Activity
		// alive.
		mContext = context.getApplicationContext();
	}

	/**
	 * The context is only used when the instance is first created; later calls return the existing
	 * instance whatever context they pass.
	 */
	public static LiveFloatWindowManager getInstance(Context context) {
		if (sInstance == null) {
			synchronized (LiveFloatWindowManager.class) {
				if (sInstance == null) {
					sInstance = new LiveFloatWindowManager(context);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Needed before stream lifecycle callbacks arrive here; destroy() calls unregister().
	 */
	public void register() {
		LiveStreamManager streamManager = LiveStreamManager.getInstance(mContext);
		streamManager.addListener(mLiveSessionListener);

	}

	public void unregister() {
		LiveStreamManager streamManager = LiveStreamManager.getInstance(mContext);
		streamManager.removeListener(mLiveSessionListener);

	}

	private static void storePosition(int x, int y) {
		LiveSettings.setPositionX(x);
		LiveSettings.setPositionY(y);
	}

	/**
	 * Package-private entry that persists the button's top-left position; FloatDragListener calls
	 * it when a fling ends.
	 */
	static void savePosition(int x, int y) {
		storePosition(x, y);
	}

	/**
	 * Negative coordinates from settings mean no saved position, as getDefaultPosition checks.
	 */
	private static Pair<Integer, Integer> getSavedPosition() {
		return new Pair<>(LiveSettings.getPositionX(), LiveSettings.getPositionY());
	}

	/**
	 * Creates the views on first use, then places the button: at the saved or default position on
	 * a first display, or at its current position after hide(). Only a first display adds the
	 * screenshot listener and the adjust receiver; after hide() it just clears the suspended flag.
	 */
	public void show() {

		ensureViews();
		if (mStateWatcher == null) {
			mStateWatcher = new StateWatcher();
		}

		boolean first = !mIsSuspended && !mIsRunning;
		if (first) {
			Point pos = getDefaultPosition();
			applyPosition(pos.x, pos.y);
		} else {
			// -1 tells applyPosition to keep the view's current coordinates.
			applyPosition(-1, -1);
		}

		mIsRunning = true;
		if (mIsSuspended) {
			mIsSuspended = false;
		} else {
			mScreenshotManager = ScreenshotManager.getInstance(mContext);
			mScreenshotManager.addListener(screenshotListener);

			registerReceiver();
		}
	}

	/**
	 * Stops services code 16 while a screenshot is taken and starts them again when it ends.
	 */
	private static ScreenshotManager.ScreenshotListener screenshotListener = new ScreenshotManager.ScreenshotListener() {
		@Override
		public void onStart() {
			ServiceController.stopServices(16);
		}

		@Override
		public void onEnd() {
			ServiceController.startServices(16, null);
		}

	};

	/**
	 * Removes the button and menu from the window but leaves the ticker, watcher and receivers
	 * running; show() brings them back at their last position.
	 */
	public void hide() {
		mIsSuspended = true;

		if (mLiveFloatView != null) {
			mLiveFloatView.dismiss();
		}

		if (mRadialMenu != null) {
			mRadialMenu.close(false);
			mRadialMenu.removeFromWindow();
		}


	}

	public void destroy() {
		unregisterReceiver();
		if (mLiveFloatView != null) {
			mLiveFloatView.dismiss();
		}

		if (mRadialMenu != null) {
			mRadialMenu.close(false);
			mRadialMenu.removeFromWindow();
		}

		if (mStateWatcher != null) {
			mStateWatcher.stop();
			mStateWatcher = null;
		}

		if (mTimerHandler != null) {
			mTimerHandler.removeMessages(69);
		}

		if (mScreenshotManager != null) {
			mScreenshotManager.removeListener(screenshotListener);
			mScreenshotManager = null;
		}

		// external resource.
		unregister();

		mIsRunning = false;
		mIsSuspended = false;
		sInstance = null;
	}

	/**
	 * Stays true while hidden by hide(); only destroy() clears it.
	 */
	public boolean isShowing() {
		return mIsRunning;
	}

	/**
	 * Requires that show() has already built the menu.
	 */
	public boolean isMenuOpen() {
		return mRadialMenu.isOpened();
	}

	/**
	 * Views and the live session setup are made once per instance; later show() calls reuse them.
	 */
	private void ensureViews() {
		if (mLiveFloatView == null) {
			initLiveView();
			createViews();
			// startLive runs from here, so the timer counts from the first show() of this
			// instance.
			startLive();
		}


	}

	/**
	 * Listeners are cached in fields; the drag listener is bound to the view that existed when it
	 * was first created.
	 */
	private void initLiveView() {
		mLiveFloatView = new LiveFloatCenterView(mContext);

		if (mDragListener == null) {
			mDragListener = new FloatDragListener();
			mDragListener.setWindow(mLiveFloatView);
		}

		if (mLiveViewClickListener == null) {
			mLiveViewClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicks are switched off during menu animations and by applyPosition, so taps
					// at those times are dropped.
					if (!mLiveFloatView.isClickable()) {
						return;
					}

					if (!mRadialMenu.isAnimating()) {

						if (ToolboxManager.isShowing()) {
							ToolboxManager.dismiss();
						}

						// While a regular recording is running, a tap only shows a toast.
						if (FloatingWindowManager.getInstance(mContext).isRecording()) {
							ToastUtils.showLong(R.string.durec_can_not_start_live_while_record);
							return;
						}
						onLiveButtonClick();
					}
				}
			};
		}

		mLiveFloatView.setDragListener(mDragListener);
		mLiveFloatView.setOnClickListener(mLiveViewClickListener);
	}

	/**
	 * Shows the button at (x, y), or where it already is when x is -1, sizes it to the center-size
	 * dimension, disables clicks, expands it and restarts the idle watcher. The menu is shown at
	 * (x, y) only when the button was not yet visible.
	 */
	private void applyPosition(int x, int y) {
		if (mLiveFloatView != null) {

			if (!mLiveFloatView.isShowing()) {
				mRadialMenu.show(x, y);
			}
			if (x != -1) {
				mLiveFloatView.setPosition(x, y);
			}
			mLiveFloatView.show();
			final Resources res = mContext.getResources();
			int size = res.getDimensionPixelSize(R.dimen.durec_float_center_size);
			mLiveFloatView.setWidth(size);
			mLiveFloatView.setHeight(size);
			mLiveFloatView.refresh();

			if (mLiveFloatView.isClickable()) {
				mLiveFloatView.setClickable(false);
			}

			mLiveFloatView.expand();
		}

		if (mStateWatcher != null) {
			mStateWatcher.start();
		}
	}

	/**
	 * Returns the saved position when both coordinates are non-negative, otherwise x 0 at half the
	 * screen height plus 30 px; e.g. a 1920 px tall screen gives (0, 990). The same Point object
	 * is reused across calls.
	 */
	private Point getDefaultPosition() {
		if (mPosition == null) {
			mPosition = new Point();
		}

		Pair<Integer, Integer> pos = getSavedPosition();
		if (pos.first >= 0 && pos.second >= 0) {
			mPosition.x = pos.first;
			mPosition.y = pos.second;
		} else {
			mPosition.x = 0;
			mPosition.y = WindowUtils.getScreenHeight(mContext) / 2 + 30;
		}

		return mPosition;
	}

	private void createViews() {
		createButtons();
		createRadialMenu();
	}

	/**
	 * One builder serves all four buttons: each build() takes the content set just before it, and
	 * every button shares size, content margins, background and click listener.
	 */
	private void createButtons() {
		final Resources res = mContext.getResources();
		int btnSize = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
		FrameLayout.LayoutParams btnParam = new FrameLayout.LayoutParams(btnSize, btnSize);
		FloatButton.FloatButtonBuilder builder = new FloatButton.FloatButtonBuilder(mContext);
		builder.setBackground(res.getDrawable(R.drawable.durec_float_sub_button_bg_selector))
				.setLayoutParams(btnParam);
		FrameLayout.LayoutParams contentParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		int btnContentMargin = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_content_margin);
		contentParam.setMargins(btnContentMargin, btnContentMargin, btnContentMargin, btnContentMargin);


		ImageView stopLiveButtonIcon = new ImageView(mContext);
		// The comment and resume icons are kept in fields because startLive, toggleComment and
		// togglePause swap their images later.
		mLiveCommentButtonIcon = new ImageView(mContext);
		ImageView liveToolsButtonIcon = new ImageView(mContext);
		mLiveResumeButtonIcon = new ImageView(mContext);

		stopLiveButtonIcon.setImageResource(R.drawable.durec_livefloat_stoplive_selector);
		mLiveCommentButtonIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
		liveToolsButtonIcon.setImageResource(R.drawable.durec_livefloat_tools_selector);
		mLiveResumeButtonIcon.setImageResource(R.drawable.durec_livefloat_pause_selector);

		mStopLiveButton = builder.setContent(stopLiveButtonIcon, contentParam).build();
		mStopLiveButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
		mStopLiveButton.setOnClickListener(mOnSubButtonClickListener);

		mLiveCommentButton = builder.setContent(mLiveCommentButtonIcon, contentParam).build();
		mLiveCommentButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
		mLiveCommentButton.setOnClickListener(mOnSubButtonClickListener);

		mLiveToolsButton = builder.setContent(liveToolsButtonIcon, contentParam).build();
		mLiveToolsButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
		mLiveToolsButton.setOnClickListener(mOnSubButtonClickListener);


		mLiveResumeButton = builder.setContent(mLiveResumeButtonIcon, contentParam).build();
		mLiveResumeButton.setBackgroundResource(R.drawable.durec_livefloat_item_bg);
		mLiveResumeButton.setOnClickListener(mOnSubButtonClickListener);
	}

	/**
	 * Items are added in the order stop, resume, comment, tools. Start angles come from edge side
	 * 1 and are replaced by updateAngles before each open; menu open and close events switch the
	 * center view's clickability.
	 */
	private void createRadialMenu() {
		final int edgeSide = 1;
		int[] angles = WindowUtils.getSubButtonAngles(edgeSide);
		mRadialMenu = new FloatingActionMenu.Builder(mContext)
				.addItem(mStopLiveButton, mStopLiveButton.getLayoutParams())
				.addItem(mLiveResumeButton, mLiveResumeButton.getLayoutParams())
				.addItem(mLiveCommentButton, mLiveCommentButton.getLayoutParams())
				.addItem(mLiveToolsButton, mLiveToolsButton.getLayoutParams())
				.setStartAngle(angles[0])
				.setEndAngle(angles[1])
				.setListener(new MenuStateListener() {
					@Override
					public void onOpened() {
						mLiveFloatView.setClickable(true);
					}

					@Override
					public void onOpening() {
						mLiveFloatView.setClickable(false);
					}

					@Override
					public void onClosed() {
						mLiveFloatView.setClickable(true);
					}

					@Override
					public void onClosing() {
						mLiveFloatView.setClickable(false);
					}
				})
				.setAnchor(new ViewBounds(mLiveFloatView.getView()))
				.build();
	}

	/**
	 * The radius comes from the WindowUtils spacing for the item count and is recomputed before
	 * every open.
	 */
	private void updateRadius() {
		int count = mRadialMenu.getItemCount();
		int menuSpacing = WindowUtils.getSubButtonSpacing(mContext.getResources(), count);
		mRadialMenu.setRadius(menuSpacing);
	}

	private void updateAngles() {
		final int edge = mLiveFloatView.getEdgeDirection();
		int[] angles = WindowUtils.getSubButtonAngles(edge);
		if (mRadialMenu != null) {
			mRadialMenu.setStartAngle(angles[0]);
			mRadialMenu.setEndAngle(angles[1]);
		}
	}

	/**
	 * Maps GOOD, BAD and NODATA to view status 1, 2 and 3; BAD and NODATA also show the
	 * poor-network toast, and other values change nothing.
	 */
	private void setNetworkStatus(ConnectionQuality status) {
		if (mLiveFloatView == null) {
			return;
		}
		if (status == ConnectionQuality.GOOD) {
			mLiveFloatView.setStatus(1);
		} else if (status == ConnectionQuality.BAD) {
			mLiveFloatView.setStatus(2);

			// poor status prompt.
			ToastUtils.show(R.string.durec_network_status_poor);
		} else if (status == ConnectionQuality.NODATA) {
			mLiveFloatView.setStatus(3);
			ToastUtils.show(R.string.durec_network_status_poor);
		}
	}

	/**
	 * Drag start turns off auto-dim and closes the menu, each move keeps the menu anchored, and a
	 * finished fling saves the position and turns auto-dim back on.
	 */
	class FloatDragListener extends DragFloatingWindow.DefaultDragListener {

		@Override
		public void onStart(WindowManager.LayoutParams params) {
			setAutoHideDisabled(true);
			closeMenu(false);
			mLiveFloatView.restore(true);
		}

		@Override
		public void onMove(WindowManager.LayoutParams params) {
			// The menu position is refreshed on a later pass of the menu view's message queue
			// rather than inside the move callback.
			mRadialMenu.post(new Runnable() {
				@Override
				public void run() {
					if (mRadialMenu != null) {
						mRadialMenu.updatePosition();
					}
				}
			});
		}

		@Override
		public void onFlingEnd() {
			mLiveFloatView.restore();
			if (mLiveFloatView != null) {
				savePosition(mLiveFloatView.getX(), mLiveFloatView.getY());
			}
			setAutoHideDisabled(false);

		}
	}

	/**
	 * Pulls the button away from a screen edge when the menu ring would not fit: size is the menu
	 * radius plus half the button width, and the center must be at least size from both ends of
	 * the axis. Example: radius 200 and width 100 give size 250; a center x of 120 animates x to
	 * 200, putting the center at 250. Returns true when an animation started; its listener then
	 * opens the menu.
	 */
	private boolean snapToEdge(DragFloatingWindow.MoveEndListener listener) {
		int radius = mRadialMenu.getRadius();
		int viewRadius = mLiveFloatView.getWidth() / 2;
		int size = radius + viewRadius;

		int centerX = mLiveFloatView.getX() + viewRadius;
		int centerY = mLiveFloatView.getY() + viewRadius;
		final int edge = mLiveFloatView.getEdgeDirection();
		// on edges 0 and 3 the menu fans out horizontally, otherwise vertically
		if (edge == 0 || edge == 3) {
			if (centerX < size) {
				mLiveFloatView.animateToX(size - viewRadius, listener);
				return true;
			} else if (centerX > (WindowUtils.getScreenWidth(mContext) - size)) {
				mLiveFloatView.animateToX(WindowUtils.getScreenWidth(mContext) - size - viewRadius, listener);
				return true;
			}
		} else {
			if (centerY < size) {
				mLiveFloatView.animateToY(size - viewRadius, listener);
				return true;
			} else if (centerY > (WindowUtils.getScreenHeight(mContext) - size)) {
				mLiveFloatView.animateToY(WindowUtils.getScreenHeight(mContext) - size - viewRadius, listener);
				return true;
			}
		}
		return false;
	}

	/**
	 * On edge 0 the button is restored; on any other edge its position is recomputed.
	 */
	private void toggleLiveDisplay() {
		final int edgeSide = mLiveFloatView.getEdgeDirection();
		if (edgeSide == 0) {
			mLiveFloatView.restore();
		} else {
			mLiveFloatView.updatePosition();
		}

	}

	/**
	 * Disabling stops the watcher and restores full opacity; enabling restarts its idle countdown.
	 * Does nothing until the watcher, view and menu all exist.
	 */
	private void setAutoHideDisabled(boolean disabled) {
		if (mStateWatcher == null || mLiveFloatView == null || mRadialMenu == null) {
			return;
		}
		if (disabled) {
			mStateWatcher.stop();
			mStateWatcher.setDimmed(false);
		} else {
			mStateWatcher.start();
		}
	}


	/**
	 * Attaches the chat callback and live info, marks the network good, resets the time display,
	 * starts the ticker from now, and shows or hides the floating chat and panel from the saved
	 * LiveManager flags; the panel's comment area is hidden on YouTube and shown otherwise.
	 */
	private void startLive() {
		LiveManager.addChatCallback(mChatInfoListener);
		LiveManager.setAccountListener(LiveStreamManager.getInstance(mContext).getLiveInfo());
		setNetworkStatus(ConnectionQuality.GOOD);

		mLiveFloatView.resetTime();
		mLiveFloatView.onDetached();
		startTime = SystemClock.elapsedRealtime();
		if (mTimerHandler == null) {
			mTimerHandler = new TimerHandler();
		}

		// Removing first leaves exactly one pending tick.
		mTimerHandler.removeMessages(69);
		mTimerHandler.sendEmptyMessage(69);

		// The comment icon is set to match the window's shown state, so the next toggleComment
		// flips both together.
		if (LiveManager.isCommentWindowShown()) {
			mLiveCommentButtonIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
			LiveChatFloatingManager.getInstance().show(DuRecorderApplication.getAppContext());
		} else {
			mLiveCommentButtonIcon.setImageResource(R.drawable.durec_livefloat_comment_close_selector);
			LiveChatFloatingManager.getInstance().hide(DuRecorderApplication.getAppContext());
		}

		if (LiveManager.isChatEnabled()) {
			LivePanelManager chatPanelManager = LivePanelManager.getInstance();
			chatPanelManager.show(DuRecorderApplication.getAppContext());

			if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
				chatPanelManager.setCommentVisibility(View.GONE);
			} else {
				chatPanelManager.setCommentVisibility(View.VISIBLE);
			}
		} else {
			LivePanelManager.getInstance().hide(DuRecorderApplication.getAppContext());
		}
	}

	private boolean isLiving() {
		return LiveStreamManager.getInstance(mContext).isLive();
	}

	private boolean isLoggedIn() {
		return LiveManager.isLoggedIn(mContext);
	}

	/**
	 * An open menu is closed; otherwise a half-shown button is restored and, only while live, the
	 * menu opens and the time is shown. Either way the idle countdown restarts and the button is
	 * restored.
	 */
	private void onLiveButtonClick() {
		if (isMenuOpen()) {
			closeMenu(true);
		} else {
			if (mLiveFloatView.isHalfShown()) {
				mLiveFloatView.restore();
			}
			if (isLiving()) {
				Logger.info("LiveFloatWindowManager", "livein");
				mLiveFloatView.setClickable(false);
				openMenu(true, new Runnable() {
					@Override
					public void run() {
						mLiveFloatView.showTime();
						mLiveFloatView.setClickable(true);
					}
				});
			}
		}

		setAutoHideDisabled(false);
		mLiveFloatView.restore();
	}

	private void onStopClick() {
		showStopDialog();
	}

	/**
	 * Refreshes radius and angles for the current edge, then either waits for the snapToEdge
	 * animation before opening, or, when no move is needed, runs the callback at once and opens
	 * the menu 50 ms later.
	 */
	private void openMenu(boolean animate, final Runnable run) {
		if (isMenuOpen()) {
			return;
		}
		updateRadius();
		updateAngles();

		boolean snap = snapToEdge(new DragFloatingWindow.MoveEndListener() {
			@Override
			public void onMoveEnd() {
				mLiveFloatView.setClickable(true);
				mLiveFloatView.setVisibility(View.VISIBLE);
				mRadialMenu.open(animate, false);
				if (run != null) {
					run.run();
				}
			}
		});
		if (!snap) {
			mLiveFloatView.showTime();
			mLiveFloatView.setClickable(true);
			mLiveFloatView.postDelayedRun(new Runnable() {
				@Override
				public void run() {
					mLiveFloatView.setVisibility(View.VISIBLE);
					mRadialMenu.open(animate, false);
				}
			}, 50);
			if (run != null) {
				run.run();
			}
		}
	}

	/**
	 * Closes only when the menu is open or opening, but calls onDetached on the view whenever the
	 * menu exists.
	 */
	private void closeMenu(boolean animate) {
		if (mRadialMenu != null) {
			if (mRadialMenu.isOpened() || mRadialMenu.isOpening()) {
				mRadialMenu.close(animate);
			}

			if (mLiveFloatView != null) {
				mLiveFloatView.onDetached();
			}
		}
	}

	/**
	 * Does nothing while the previous stop dialog is still showing; the callback stores the
	 * created dialog so this check works. OK stops the stream and logs the click, cancel only
	 * closes.
	 */
	private void showStopDialog() {
		if (mStopLiveDialog != null && mStopLiveDialog.isShowing()) {
			return;
		}

		LiveToolsReporter.reportLiveStopDialogShow();
		View customView = LayoutInflater.from(mContext).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
		TextView emojiTitle = customView.findViewById(R.id.emoji_title);
		emojiTitle.setVisibility(View.GONE);
		TextView emojiMessage = customView.findViewById(R.id.emoji_message);
		emojiMessage.setText(R.string.durec_stop_live_prompt);
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext)
				.setCustomView(customView)
				.setCancelable(true)
				.setPositiveButton(R.string.durec_common_ok, (dialog, which) -> {
					stopLive();
					dialog.dismiss();
					LiveToolsReporter.reportLiveStopOkClick();
				})
				.setNegativeButton(R.string.durec_common_cancel, null);
		DialogActivity.DialogCreatedCallback mDialogCreatedCallback = new DialogActivity.DialogCreatedCallback() {
			@Override
			public void onDialogCreated(CustomDialog dialog) {
				mStopLiveDialog = dialog;
			}
		};
		DialogActivity.show(mContext, builder, true, true,
				mDialogCreatedCallback, "\u505c\u6b62\u76f4\u64ad\u5bf9\u8bdd\u6846"); // "停止直播对话框"
	}

	/**
	 * Releases the stream, disconnects chat asynchronously and logs the stop for the selected
	 * platform.
	 */
	private void stopLive() {

		LiveStreamManager streamManager = LiveStreamManager.getInstance(mContext);
		streamManager.release();
		ChatServiceManager.getInstance().disconnectAsync();

		if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
			LiveEventLogger.logStop("YouTube");
		} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
			LiveEventLogger.logStop("Facebook");
		} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
			LiveEventLogger.logStop("Twitch");
		}
	}

	/**
	 * Flips the floating chat window, keeps the icon and the saved LiveManager flag in step with
	 * it, and logs open or close per platform.
	 */
	private void toggleComment() {
		if (LiveChatFloatingManager.getInstance().isShowing()) {
			LiveChatFloatingManager.getInstance().hide(DuRecorderApplication.getAppContext());
			mLiveCommentButtonIcon.setImageResource(R.drawable.durec_livefloat_comment_close_selector);
			LiveManager.setCommentWindowShown(false);

			if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
				LiveEventLogger.logCommentClose("YouTube");
			} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
				LiveEventLogger.logCommentClose("Facebook");
			} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
				LiveEventLogger.logCommentClose("Twitch");
			}
		} else {
			LiveChatFloatingManager.getInstance().show(DuRecorderApplication.getAppContext());
			mLiveCommentButtonIcon.setImageResource(R.drawable.durec_livefloat_comment_selector);
			LiveManager.setCommentWindowShown(true);

			if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
				LiveEventLogger.logCommentOpen("YouTube");
			} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
				LiveEventLogger.logCommentOpen("Facebook");
			} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
				LiveEventLogger.logCommentOpen("Twitch");
			}
		}

	}

	/**
	 * Pausing records pauseTime; resuming adds the paused span to lastTime so the ticker leaves it
	 * out. Example: paused at 40000 and resumed at 46000 adds 6000 ms. The button blinks while
	 * paused.
	 */
	private void togglePause() {
		mbPause = !mbPause;
		if (mbPause) {
			pauseTime = SystemClock.elapsedRealtime();
			LiveStreamManager.getInstance(mContext).pauseRecording();
			mLiveResumeButtonIcon.setImageResource(R.drawable.durec_livefloat_resume_selector);
			mLiveFloatView.setBlinking(true);
			ToastUtils.show(R.string.durec_live_pause_prompt);

			LiveEventLogger.logPause();
		} else {
			if (pauseTime > 0) {
				lastTime += SystemClock.elapsedRealtime() - pauseTime;
			}
			pauseTime = 0;
			mLiveFloatView.setBlinking(false);
			LiveStreamManager.getInstance(mContext).resumeRecording();
			mLiveResumeButtonIcon.setImageResource(R.drawable.durec_livefloat_pause_selector);

			LiveEventLogger.logContinue();
		}
	}

	private void openTools() {
		LiveManager.showLiveTools(mContext);
		if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
			LiveEventLogger.logTools("YouTube");
		} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
			LiveEventLogger.logTools("Facebook");
		} else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
			LiveEventLogger.logTools("Twitch");
		}
	}

	/**
	 * Bound to the Looper of the thread that first runs startLive. Each tick computes the elapsed
	 * time, redraws it and schedules the next one 200 ms later; while paused the last value is
	 * redrawn unchanged.
	 */
	private class TimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A null view ends the loop, since no new tick is scheduled.
			if (msg.what == 69 && mLiveFloatView != null) {
				removeMessages(69);
				if (!mbPause) {
					mElapsedTime = SystemClock.elapsedRealtime() - startTime - lastTime;
				}
				mLiveFloatView.updateTime(mElapsedTime);
				sendEmptyMessageDelayed(69, 200);
			}
		}
	}

	/**
	 * Static hook for configuration changes; ignored when no instance exists.
	 */
	public static void onConfigurationChanged(Configuration newConfig) {
		if (sInstance != null) {
			sInstance.applyOrientation(newConfig);
		}
	}

	private void applyOrientation(Configuration newConfig) {
		Logger.info("LiveFloatWindowManager", "setScreenOrientation:");
		if (mLiveFloatView != null) {
			mLiveFloatView.onScreenOrientationChanged(newConfig);
		}
		// The menu is closed without animation once the view has handled the new orientation.
		closeMenu(false);
	}

	public void updateLiveIcon() {
		if (mLiveFloatView != null) {
			mLiveFloatView.showIcon(R.drawable.durec_livefloat_live_selector);
		}
	}


	/**
	 * On the start action, hides chat, dims the camera, hides the panel, stops services code 62
	 * and hides donations, with mAdjusting set. The complete action clears the flag, shows them
	 * again and restarts services 62 with a brush_type drag bundle.
	 */
	private BroadcastReceiver adjustReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("action_start_adjust_live_component_location".equals(action)) {
				mAdjusting = true;

				if (LiveChatFloatingManager.getInstance().isShowing()) {
					LiveChatFloatingManager.getInstance().hide(DuRecorderApplication.getAppContext());
				}

				if (CameraWindowManager.getInstance(mContext).isShowing()) {
					CameraWindowManager.getInstance(mContext).dimWindow();
				}

				if (YoutubeSettings.getInstance().isLiveListingShown()) {
					LivePanelManager.getInstance().hide(DuRecorderApplication.getAppContext());
				}

				ServiceController.stopServices(62);
				hideDonations();
			} else if ("action_complete_adjust_live_component_location".equals(action)) {
				mAdjusting = false;

				if (YoutubeSettings.getInstance().isLiveNoticeShown()) {
					LiveChatFloatingManager.getInstance().show(DuRecorderApplication.getAppContext());
				}
				CameraWindowManager.getInstance(mContext).applyPosition();
				if (YoutubeSettings.getInstance().isLiveListingShown()) {
					LivePanelManager chatPanelManager = LivePanelManager.getInstance();
					chatPanelManager.show(DuRecorderApplication.getAppContext());

					if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
						chatPanelManager.setCommentVisibility(View.GONE);
					} else {
						chatPanelManager.setCommentVisibility(View.VISIBLE);
					}
				}

				Bundle data = new Bundle();
				data.putString("brush_type", "drag");
				ServiceController.startServices(62, data);

				showDonations();
			}
		}
	};

	/**
	 * Keeps the receiver from being registered or unregistered twice.
	 */
	private boolean mRegistered = false;

	private void registerReceiver() {
		if (!mRegistered) {

			mRegistered = true;
			IntentFilter filter = new IntentFilter("action_start_adjust_live_component_location");
			filter.addAction("action_complete_adjust_live_component_location");

			LocalBroadcastManager.getInstance(mContext).registerReceiver(adjustReceiver, filter);
		}

	}

	private void unregisterReceiver() {
		if (mRegistered) {
			mRegistered = false;
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(adjustReceiver);
		}
	}

	/**
	 * True while components are being repositioned; donation and goal callbacks are dropped during
	 * that time.
	 */
	private boolean mAdjusting = false;

	/**
	 * Type 0 entries are queued for display when live notifications are on and always update the
	 * rank overlay; other types are only queued. With notifications off, a close event is logged
	 * instead of queueing.
	 */
	DonationInfoListener mDonationListener = new DonationInfoListener() {
		@Override
		public void onDonationInfo(DonationInfo info) {
			if (mAdjusting) {
				return;
			}

			Logger.info("live float", "donation type:" + info.getType() + " " + LiveToolsPreferences.isLiveNotiEnabled());
			if (info.getType() == 0) {
				if (LiveToolsPreferences.isLiveNotiEnabled()) {
					DonationInfoManager.enqueue(info);
				} else {
					LiveEventLogger.logBroadcasterShowDonation("close");
				}
				DonationRankManager.update(info);
			} else {
				if (LiveToolsPreferences.isLiveNotiEnabled()) {
					DonationInfoManager.enqueue(info);
				} else {
					LiveEventLogger.logBroadcasterShowSubscription("close");
				}
			}
		}
	};

	/**
	 * Sends the old and then the new goal data to the goal overlay, skipping whichever is null.
	 */
	GoalDataHelper.GoalListener mDonationProgressListener = new GoalDataHelper.GoalListener() {
		@Override
		public void onGoalChanged(GoalDataHelper.GoalData oldData, GoalDataHelper.GoalData newData) {
			if (mAdjusting) {
				return;
			}

			if (oldData != null) {
				DonationGoalManager.getInstance().update(oldData.type, oldData.targetAmount, oldData.currentAmount, oldData.percent);
			}
			if (newData != null) {
				DonationGoalManager.getInstance().update(newData.type, newData.targetAmount, newData.currentAmount, newData.percent);
			}

		}
	};

	/**
	 * Donation events are subscribed to only with overlay permission.
	 */
	private void registerDonation() {
		if (PermissionHelperProvider.getInstance().isFloatPermissionGranted(mContext)) {
			DonationInfoSource.getInstance().addListener(mDonationListener);
		}
	}

	private void unregisterDonation() {
		DonationInfoSource.getInstance().removeListener(mDonationListener);
		DonationInfoManager.dismiss();
	}

	private void registerDonationProgress() {
		GoalDataHelper.getInstance().addListener(mDonationProgressListener);
		DonationGoalManager.getInstance().show();

		// The goal source is started only if not yet running; unregisterDonationProgress stops it
		// the same way.
		if (!GoalDataHelper.getInstance().isStarted()) {
			GoalDataHelper.getInstance().start();
		}
	}

	private void unregisterDonationProgress() {
		GoalDataHelper.getInstance().removeListener(mDonationProgressListener);
		DonationGoalManager.getInstance().dismiss();
		if (GoalDataHelper.getInstance().isStarted()) {
			GoalDataHelper.getInstance().stop();
		}
	}

	/**
	 * With overlay permission, shows the goal overlay, subscribes to donation events and shows the
	 * rank overlay; without it nothing appears. stopDonations undoes all three without checking
	 * permission.
	 */
	private void startDonations() {
		if (PermissionHelperProvider.getInstance().isFloatPermissionGranted(mContext)) {
			registerDonationProgress();
			registerDonation();
			DonationRankManager.show();
		}
	}

	private void stopDonations() {
		DonationRankManager.dismiss();
		unregisterDonationProgress();
		unregisterDonation();
	}

	/**
	 * Used during adjustment: hides the rank and goal overlays but stays subscribed to goal
	 * updates; only the donation listener is removed and its queue dismissed.
	 */
	private void hideDonations() {
		DonationRankManager.setVisible(false);
		DonationGoalManager.getInstance().setVisible(false);

		unregisterDonation();
	}

	private void showDonations() {
		DonationRankManager.setVisible(true);
		DonationGoalManager.getInstance().setVisible(true);

		registerDonation();

	}


	/**
	 * Idle timer on the creating thread's Looper. Each second, while the button is shown, logged
	 * in and live, it compares the time since lastTick: an open menu after 5 s is closed and
	 * dimmed, a normal button dims after 2 s, and a dimmed button off edge 0 is redrawn after 3 s.
	 * Shrinking happens only off edge 0.
	 */
	private class StateWatcher {
		private long lastTick = -1;

		private Handler tickHandler = new Handler(Looper.myLooper()) {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					onTick();
				}
				// Rescheduled on every message, so the loop runs until stop() removes the pending
				// one.
				sendEmptyMessageDelayed(1, 1000);
			}
		};

		StateWatcher() {
			// Building the watcher starts the countdown at once.
			start();
		}

		/**
		 * Resets the idle reference time, replaces any pending tick with one due in 1 s and
		 * restores full opacity.
		 */
		void start() {
			lastTick = System.currentTimeMillis();

			tickHandler.removeMessages(1);
			tickHandler.sendEmptyMessageDelayed(1, 1000);

			lastTick = System.currentTimeMillis();
			setDimmed(false);
		}

		void stop() {
			tickHandler.removeMessages(1);
		}

		private void onTick() {
			if (!mLiveFloatView.isShown()) {
				return;
			}

			if (!isLoggedIn() || !isLiving()) {
				return;
			}

			switch (computeState()) {
				case 0:
					// Example: menu opened with no further taps; once more than 5000 ms have
					// passed since lastTick, the tick closes the menu, fades to 0.5 alpha and
					// resets lastTick for the next countdown.
					if (isTimeoutElapsed(5000)) {
						closeMenu(true);
						setDimmed(true);

						int edge = mLiveFloatView.getEdgeDirection();
						if (edge != 0) {
							mLiveFloatView.shrink();
						}
						lastTick = System.currentTimeMillis();
					}
					break;
				case 1:
					if (isTimeoutElapsed(2000)) {
						setDimmed(true);
						int edge = mLiveFloatView.getEdgeDirection();
						if (edge != 0) {
							mLiveFloatView.shrink();
						}
						lastTick = System.currentTimeMillis();
					}
					break;
				case 2:
					// A dimmed button on edge 0 stays as it is; on other edges toggleLiveDisplay
					// runs after 3 s.
					if (mLiveFloatView.getEdgeDirection() == 0
							|| !isTimeoutElapsed(3000)) {
						//nothing to do.
					} else {
						toggleLiveDisplay();
						lastTick = System.currentTimeMillis();
					}
					break;
			}
		}

		/**
		 * States 3 and 4 match no case in onTick, so half-shown or hidden buttons are left alone.
		 * Dimmed is seen only at exactly 0.5 alpha, so during the 300 ms fade the button still
		 * counts as normal.
		 */
		private int computeState() {
			// 0: menu open, 1: normal, 2: dimmed, 3: half shown, 4: not shown
			int state = 1;
			if (mRadialMenu.isOpened()) {
				state = 0;
			} else if (!mLiveFloatView.isShown()) {
				state = 4;
			} else if (isCollapsed()) {
				state = 3;
			} else if (mLiveFloatView.getAlpha() != 1.0f && mLiveFloatView.getAlpha() == 0.5f) {
				state = 2;
			}

			return state;
		}

		private boolean isCollapsed() {
			return mLiveFloatView.isHalfShown();
		}

		/**
		 * Dimming fades to half opacity over 300 ms; undimming sets full opacity at once.
		 */
		void setDimmed(boolean dimmed) {
			if (dimmed) {
				mLiveFloatView.animateView().alpha(0.5f).setDuration(300).start();
			} else {
				mLiveFloatView.setAlpha(1.0f);
			}
		}

		/**
		 * Strictly greater, so exactly timeout ms does not count yet; measured on wall-clock time,
		 * while the live timer uses elapsedRealtime.
		 */
		private boolean isTimeoutElapsed(long timeout) {
			return System.currentTimeMillis() - lastTick > timeout;
		}
	}
}
