/*
 * Runs a draggable floating screenshot button as a set of static calls. enable and disable save
 * the on/off flag in ScreenshotPrefs, show or release the window, and send a local broadcast with
 * the new state. show builds one ScreenshotWindow on first use and places it at the stored
 * position, or else at the one given to setSavedPosition. suspend hides the window but keeps it,
 * and marks that the next show must not add the ScreenshotManager listener again; release clears
 * everything. A tap takes a screenshot, and after five idle seconds the button dims and may tuck
 * part way past the edge.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.DragFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.report.timing.IplReporter;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class ScreenshotWindowManager {
	private static ScreenshotManager controller;
	private static ScreenshotWindow window;
	private static Point savedPosition;
	private static boolean skipNextShow = false;

	public static void enable(Context context) {
		ScreenshotPrefs.setEnabled(true);
		show(context);
		Intent intent = new Intent("action_screenshot_enable_change");
		intent.putExtra("extra_screenshot_enable", true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void disable(Context context) {
		ScreenshotPrefs.setEnabled(false);
		// Writing -1 means the next show finds no stored position and falls back to savedPosition
		// or the window's defaults.
		storePosition(-1, -1);
		release(context);
		Intent intent = new Intent("action_screenshot_enable_change");
		intent.putExtra("extra_screenshot_enable", false);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void show(Context context) {
		Context appContext = context.getApplicationContext();
		if (window == null) {
			Pair<Integer, Integer> pos = loadSavedPosition();
			window = new ScreenshotWindow(appContext);
			// Both coordinates must be non-negative to count as stored. Example: prefs hold
			// (-1,-1) and savedPosition is (100,200), so the window goes to 100,200 and that
			// position is also written to prefs.
			if (pos.first >= 0 && pos.second >= 0) {
				window.setPosition(pos.first, pos.second);
			} else if (savedPosition != null) {
				window.setPosition(savedPosition.x, savedPosition.y);
				storePosition(savedPosition.x, savedPosition.y);
			}
		}
		window.show();
		// suspend did not remove the listener, so a show that follows it clears the flag and skips
		// adding the listener a second time.
		if (skipNextShow) {
			skipNextShow = false;
		} else {
			controller = ScreenshotManager.getInstance(appContext);
			controller.addListener(controllerListener);
		}
	}

	public static void suspend(Context context) {
		if (window != null) {
			window.dismiss();
			skipNextShow = true;
		}
	}

	public static void release(Context context) {
		// Resetting the flag lets a later show register the listener afresh after the full
		// teardown below.
		skipNextShow = false;
		if (window != null) {
			window.dismiss();
			window = null;
		}
		if (controller != null) {
			controller.removeListener(controllerListener);
			controller = null;
		}
	}

	/**
	 * Only recorded in memory; show uses it and persists it only when prefs hold no position.
	 */
	public static void setSavedPosition(int x, int y) {
		if (savedPosition == null) {
			savedPosition = new Point();
		}
		savedPosition.set(x, y);
	}

	private static void storePosition(int x, int y) {
		ScreenshotPrefs.setPositionX(x);
		ScreenshotPrefs.setPositionY(y);
	}

	private static Pair<Integer, Integer> loadSavedPosition() {
		return new Pair<Integer, Integer>(
		    ScreenshotPrefs.getPositionX(), ScreenshotPrefs.getPositionY());
	}

	public static void onConfigurationChanged(Configuration newConfig) {
		if (window != null) {
			window.onConfigurationChanged(newConfig);
		}
	}

	private static class ScreenshotWindow extends DragFloatingWindow {
		private ScreenshotWindow.FadeHandler fadeHandler;
		private FrameLayout draggableView;

		public ScreenshotWindow(Context context) {
			super(context);
			fadeHandler = new ScreenshotWindow.FadeHandler();
			draggableView = new FrameLayout(this.context);
			draggableView.setId(R.id.screenshot_draggable_view);
			draggableView.setOnClickListener(clickListener);
			draggableView.setBackgroundResource(R.drawable.durec_float_window_screenshot_selector);
			setContentView(draggableView);
			ScreenshotWindow.DragCallback callback = new ScreenshotWindow.DragCallback();
			callback.init(context, this);
			callback.setWindow(this);
			setDragListener(callback);
		}

		@Override
		public void show() {
			super.show();
			fadeHandler.scheduleHide();

		}

		@Override
		public void dismiss() {
			super.dismiss();
			// Cancelling after dismiss drops any pending fade, so it cannot change a hidden view,
			// and it restores margin and alpha.
			fadeHandler.cancelHide();
		}

		@Override
		protected int getDefaultWidth() {
			return context.getResources().getDimensionPixelSize(R.dimen.durec_function_float_window_size);
		}

		@Override
		protected int getDefaultHeight() {
			return context.getResources().getDimensionPixelSize(R.dimen.durec_function_float_window_size);
		}

		@Override
		protected int getDefaultY() {
			return WindowUtils.getWindowOffset(context, 2);
		}

		@Override
		protected String getReportName() {
			return "ScreenshotWindow";
		}

		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// controller is null before the first registering show and after release, so taps
				// then do nothing; a result of 5 skips the tag and both reports.
				if (controller != null) {
					int result = controller.takeScreenshot();
					if (result != 5) {
						controller.setReportTag("window");
						reportScreenshotClick();
						IplReporter.reportScreenshotClick();
					}
				}
			}
		};

		public void onConfigurationChanged(Configuration newConfig) {
			// After 500 ms the window is moved to x 0 and the default y offset. The stored prefs
			// position is not updated here.
			ThreadUtils.postDelayed(new Runnable() {
				@Override
				public void run() {
					layoutParams.x = 0;
					layoutParams.y = WindowUtils.getWindowOffset(context, 2);
					refresh();
				}
			}, 500);
			fadeHandler.scheduleHide();
		}

		private void reportScreenshotClick() {
			ReportHelper.init(context);
			ReportHelper.reportEvent("record_details", "screenshot", "window");
		}

		class DragCallback extends DefaultDragListener {

			@Override
			public void onPress() {
				super.onPress();
				// Pressing restores full opacity and a zero margin, and stops the fade timer while
				// the user drags.
				fadeHandler.cancelHide();
			}

			@Override
			public void onFlingEnd() {
				if (window != null) {
					// The position is saved only when a fling ends and the window still exists, so
					// it survives until a later show reads it.
					storePosition(window.getX(), window.getY());
					fadeHandler.scheduleHide();
				}
			}

			@Override
			public void onAdsorbSuccess() {
				// Dropping the button on the adsorb target turns the whole feature off, which also
				// clears the stored position.
				disable(ScreenshotWindow.this.context);
			}
		}

		// Dims the window and tucks it partly behind the screen edge after 5 seconds idle.
		private class FadeHandler {
			/**
			 * Bound to the main looper, so the alpha and margin changes run on the UI thread
			 * whatever thread schedules them.
			 */
			Handler handler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						if (content != null) {
							content.setAlpha(0.7f);
						}
						if (getEdgeDirection() != 0) {
							// Example: width 100 gives setMargin(-30) before snapToEdge; this
							// happens only when getEdgeDirection is non-zero.
							float percent = ScreenshotWindow.this.getWidth() * 0.3f;
							setMargin((int) -percent);
							snapToEdge();
						}
						break;
					}
				}
			};

			void scheduleHide() {
				// Removing first keeps at most one pending fade, so each call restarts the full
				// 5000 ms countdown.
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 5000);
			}

			void cancelHide() {
				handler.removeMessages(1);
				setMargin(0);
				if (content != null) {
					content.setAlpha(1.0f);
				}
			}
		}
	}

	/**
	 * One static instance, so removeListener in release gets the same object that show passed to
	 * addListener. Around a capture it calls stopServices(32) and then startServices(32, null).
	 */
	private static ScreenshotManager.ScreenshotListener controllerListener = new ScreenshotManager.ScreenshotListener() {
		@Override
		public void onStart() {
			ServiceController.stopServices(32);
		}

		@Override
		public void onEnd() {
			ServiceController.startServices(32, null);
		}
	};

}
