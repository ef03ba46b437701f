/*
 * Captures one screen frame from a MediaProjection by mirroring the display into an ImageReader
 * through a virtual display. The result is posted to a callback as a Bitmap, a packed pixel buffer
 * or a saved file path. dispatchCapture starts a worker thread that, under the instance lock,
 * tries each entry of supportedFormats from formatIndex onward. For each entry, startImageReader
 * builds a fresh reader and display, the image listener sets frameReady under frameLock, and
 * acquireBitmap or acquireFrame reads the latest image. Every attempt ends in stop(), which
 * releases the display, the reader and its handler thread.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tordefen.screenrecorder.screen.recorder.media.util.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ScreenshotCapturer {

	/**
	 * Result of acquireFrame: format is the reader's PixelFormat value, and buffer holds height
	 * rows of width pixels with no row padding.
	 */
	public static class Frame2 {

		public int format;
		public int width;
		public int height;
		ByteBuffer buffer;

	}

	public interface FrameCallback<T> {
		void onResult(T frame);
	}

	private enum CaptureType {
		BITMAP, BUFFER, FILE
	}

	// Pixel format with red and blue swapped relative to ARGB_8888 bitmaps
	private static final int FORMAT_BGRA_8888 = 5;

	// Formats tried in order until the image reader accepts one
	private static int[] supportedFormats = {PixelFormat.RGBA_8888, PixelFormat.RGBX_8888, PixelFormat.RGB_565,
			FORMAT_BGRA_8888};

	/**
	 * A non-positive value in either field makes startImageReader use the display's real pixel
	 * size instead.
	 */
	private int customWidth = -1;
	private int customHeight = -1;
	/**
	 * Guarded by frameLock; set by the image listener and cleared each time a new reader is built.
	 */
	private boolean frameReady = false;
	private final Object frameLock = new Object();

	private Context context;
	private int densityDpi;

	private VirtualDisplay virtualDisplay;

	private ImageReader imageReader;
	private Handler handler;
	/**
	 * Index into supportedFormats of the format being tried. It advances past each rejected format
	 * and is never reset, so later captures start from the last format that worked.
	 */
	private int formatIndex = 0;

	/**
	 * Caches the real display density so the virtual display renders at the same dpi as the
	 * screen.
	 */
	public ScreenshotCapturer(Context context) {
		this.context = context;
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
		densityDpi = metrics.densityDpi;
	}

	/**
	 * Calls stop() first so a previous reader, display and handler thread are released before new
	 * ones are made. Any failure other than SecurityException becomes
	 * UnsupportedOperationException, which dispatchCapture reads as "try the next format".
	 */
	private synchronized void startImageReader(int imageFormat, MediaProjection mediaProjection) {
		try {
			stop();

			int width = customWidth;
			int height = customHeight;
			if (width <= 0 || height <= 0) {
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
				width = metrics.widthPixels;
				height = metrics.heightPixels;
			}

			HandlerThread handlerThread = new HandlerThread("image reader");
			handlerThread.start();
			handler = new Handler(handlerThread.getLooper());

			frameReady = false;
			// Two buffers let acquireLatestImage drop an older frame in favour of the newest.
			imageReader = ImageReader.newInstance(width, height, imageFormat, 2);
			imageReader.setOnImageAvailableListener(imageListener, handler);

			if (mediaProjection != null) {
				if (virtualDisplay != null) {
					virtualDisplay.release();
				}
				virtualDisplay = mediaProjection.createVirtualDisplay("AppScreenShot", width, height, densityDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
			}
		} catch (SecurityException e) {
			MediaLog.error("dsst", e.getMessage());
			stop();
			throw e;
		} catch (Exception e) {
			MediaLog.error("dsst", "Invalid image format " + imageFormat);
			stop();
			throw new UnsupportedOperationException("Invalid image format " + imageFormat);
		}
	}

	/**
	 * Runs on the reader's handler thread and only signals, leaving image acquisition to the
	 * capture thread waiting on frameLock.
	 */
	private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader imageReader) {
			synchronized (frameLock) {
				frameReady = true;
				frameLock.notifyAll();
			}
		}
	};

	private synchronized void releaseVirtualDisplay() {
		if (virtualDisplay != null) {
			virtualDisplay.release();
			virtualDisplay = null;
		}
	}

	public synchronized void captureBitmap(MediaProjection mediaProjection, FrameCallback<Bitmap> frameCallback) {
		captureBitmap(mediaProjection, frameCallback, null);
	}

	public synchronized void captureBitmap(MediaProjection mediaProjection, FrameCallback<Bitmap> frameCallback, Handler handler) {
		dispatchCapture(CaptureType.BITMAP, null, mediaProjection, frameCallback, handler);
	}

	/**
	 * A null projection posts a null result at once. Otherwise the capture runs on a new thread,
	 * so the calling thread is never blocked.
	 */
	private synchronized <E> void dispatchCapture(final CaptureType captureType, final String savePath, final MediaProjection mediaProjection, final FrameCallback<E> frameCallback, Handler callbackHandler) {
		final Handler resultCallbackHandler = resolveHandler(callbackHandler);

		if (mediaProjection == null) {
			postResult(resultCallbackHandler, frameCallback, null);
		} else {

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Short pause before the first attempt; an interrupt only cuts it short.
						Thread.sleep(300);
					} catch (InterruptedException e) {

					}
					E value = null;

					// Holding the instance lock keeps stop() and other captures from changing the
					// reader, display or formatIndex mid-attempt.
					synchronized (ScreenshotCapturer.this) {
					while (formatIndex < supportedFormats.length) {
						try {
							startImageReader(supportedFormats[formatIndex], mediaProjection);

							if (captureType == CaptureType.BITMAP) {
								value = (E) acquireBitmap();
							} else if (captureType == CaptureType.BUFFER) {
								value = (E) acquireFrame();
							} else if (captureType == CaptureType.FILE) {
								value = (E) saveToFile(savePath);
							}
						} catch (UnsupportedOperationException e1) {
							stop();
							formatIndex++;
							continue;
						} catch (Exception e2) {
							stop();
							break;
						} catch (Throwable throwable) {
							stop();
							throw throwable;
						}
						// Cleanup also follows success, so each capture builds its own reader and
						// display.
						stop();
						break;
					}
					}

					// value stays null when every format was rejected, no frame arrived in time or
					// the capture failed.
					postResult(resultCallbackHandler, frameCallback, value);
				}


			}).start();
		}
	}

	/**
	 * Does nothing when frameCallback is null; the result is simply dropped.
	 */
	private static <E> void postResult(Handler handler, final FrameCallback<E> frameCallback, final E value) {
		if (handler == null || frameCallback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				frameCallback.onResult(value);
			}
		});
	}

	/**
	 * Runs on the caller's thread, so by default the callback lands on the caller's looper, or on
	 * the main looper if the caller has none.
	 */
	private static Handler resolveHandler(Handler handler) {
		if (handler == null) {
			Looper looper = Looper.myLooper();
			if (looper != null) {
				handler = new Handler(looper);
			} else {
				handler = new Handler(Looper.getMainLooper());
			}
		}
		return handler;
	}

	/**
	 * All three 32-bit formats decode as ARGB_8888. Any unknown format yields null, which
	 * acquireBitmap returns as its result.
	 */
	private static Bitmap.Config toBitmapConfig(int format) {
		Bitmap.Config bitmapConfig = null;
		switch (format) {
			case PixelFormat.RGB_565:
				bitmapConfig = Bitmap.Config.RGB_565;
				break;
			case FORMAT_BGRA_8888:
				bitmapConfig = Bitmap.Config.ARGB_8888;
				break;
			case PixelFormat.RGBA_8888:
				bitmapConfig = Bitmap.Config.ARGB_8888;
				break;
			case PixelFormat.RGBX_8888:
				bitmapConfig = Bitmap.Config.ARGB_8888;
				break;
			default:
				break;
		}
		return bitmapConfig;
	}

	/**
	 * The matrix takes output red from input blue and output blue from input red, keeping green
	 * and alpha. The bitmap is redrawn onto itself in place, so it must be mutable.
	 */
	private static void swapRedBlue(Bitmap bitmap) {
		ColorMatrix colorMatrix = new ColorMatrix(new float[]{
				0, 0, 1f, 0, 0,
				0, 1f, 0, 0, 0,
				1f, 0, 0, 0, 0,
				0, 0, 0, 1f, 0
		});
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
		Paint paint = new Paint();
		paint.setColorFilter(colorFilter);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.save();
	}


	/**
	 * Waits at most 200 ms for the listener's signal and returns null if none comes.
	 */
	private synchronized Bitmap acquireBitmap() {
		Bitmap bitmap = null;

		if (imageReader == null) {
			return bitmap;
		}

		long startMs = System.currentTimeMillis();
		synchronized (frameLock) {
			if (!frameReady) {
				try {
					frameLock.wait(200);
				} catch (InterruptedException e) {
				}

				if (!frameReady) {
					return bitmap;
				}
			}
		}

		if (formatIndex >= supportedFormats.length) {
			return bitmap;
		}

		int pixelFormat = supportedFormats[formatIndex];

		Bitmap.Config bitmapConfig = toBitmapConfig(pixelFormat);
		if (bitmapConfig == null) {
			return null;
		}

		Image image = imageReader.acquireLatestImage();

		if (image == null) {
			return bitmap;
		}

		int width = image.getWidth();
		int height = image.getHeight();

		Image.Plane[] planes = image.getPlanes();

		ByteBuffer buffer = planes[0].getBuffer();

		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();

		// The temporary width counts the row padding so copyPixelsFromBuffer consumes the padded
		// rows exactly. For example, width 1080, pixelStride 4 and rowStride 4352 give a
		// 1088-pixel-wide bitmap, which is then cropped back to 1080.
		bitmap = Bitmap.createBitmap(rowStride / pixelStride, height, bitmapConfig);

		bitmap.copyPixelsFromBuffer(buffer);

		if (width * pixelStride != rowStride) {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
		}

		// The X byte of RGBX carries no alpha, so the bitmap is marked opaque.
		if (pixelFormat == PixelFormat.RGBX_8888) {
			bitmap.setHasAlpha(false);
		} else if (pixelFormat == FORMAT_BGRA_8888) {
			// The cropped bitmap from createBitmap may be immutable, and swapRedBlue draws into
			// it.
			if (!bitmap.isMutable()) {
				bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			}
			swapRedBlue(bitmap);
		}

		image.close();

		long cost = System.currentTimeMillis() - startMs;
		MediaLog.info("dsst", "cost " + cost + "ms");

		return bitmap;
	}

	private synchronized Frame2 acquireFrame() {
		Frame2 frame = null;

		if (imageReader == null) {
			return frame;
		}

		long startMs = System.currentTimeMillis();
		synchronized (frameLock) {
			if (!frameReady) {
				try {
					frameLock.wait(200);
				} catch (InterruptedException e) {
				}

				if (!frameReady) {
					return frame;
				}
			}
		}

		if (formatIndex >= supportedFormats.length) {
			return frame;
		}

		Image image = imageReader.acquireLatestImage();

		if (image == null) {
			return frame;
		}

		int width = image.getWidth();
		int height = image.getHeight();

		Image.Plane[] planes = image.getPlanes();

		ByteBuffer buffer = planes[0].getBuffer();

		int pixelStride = planes[0].getPixelStride();
		int rowStride = planes[0].getRowStride();

		// Copy rows without their padding into a tightly packed buffer
		if (width * pixelStride != rowStride) {
			// Copies the whole padded plane, then takes width * pixelStride bytes from the start
			// of each row. For example, with rowStride 4352 and width 1080 at 4 bytes, row i is
			// read from byte 4352 * i and its 4320 bytes are kept.
			byte[] tmp = new byte[buffer.capacity()];
			buffer.get(tmp);
			buffer = ByteBuffer.allocate(width * height * pixelStride);
			for (int i = 0; i < height; ++i) {
				buffer.put(tmp, i * rowStride, width * pixelStride);
			}
			((Buffer) buffer).clear();
		}

		// When rows carry no padding, buffer is the image plane's own buffer rather than a copy.
		frame = new Frame2();
		frame.format = supportedFormats[formatIndex];
		frame.width = width;
		frame.height = height;
		frame.buffer = buffer;

		image.close();

		long cost = System.currentTimeMillis() - startMs;
		MediaLog.info("dsst", "cost " + cost + "ms");

		return frame;
	}

	/**
	 * Returns null for an empty path, a missing frame or an IOException. A path ending in ".png"
	 * is written as PNG and any other path as JPEG, both at quality 100, and the file is passed to
	 * FileHelper.scanFile after it is closed.
	 */
	private synchronized String saveToFile(String savePath) {
		if (TextUtils.isEmpty(savePath)) {
			return null;
		}

		Bitmap bitmap = acquireBitmap();
		if (bitmap == null) {
			return null;
		}

		try {
			Bitmap.CompressFormat compressFormat = savePath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

			FileOutputStream fileOutputStream = new FileOutputStream(savePath);
			bitmap.compress(compressFormat, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			FileHelper.scanFile(savePath);
			return savePath;
		} catch (IOException e) {
			MediaLog.error("dsst", "failed to write image content");
		}

		return null;
	}


	/**
	 * Releases the virtual display before closing the reader whose surface it drew into, then lets
	 * the handler thread finish queued messages and quit. Fields are nulled, so repeated calls do
	 * nothing.
	 */
	public synchronized void stop() {
		releaseVirtualDisplay();

		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}

		if (handler != null) {
			handler.getLooper().quitSafely();
			handler = null;
		}
	}

}
