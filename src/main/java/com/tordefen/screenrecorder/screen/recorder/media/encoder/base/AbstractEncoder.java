/*
 * Wraps a MediaCodec encoder as a media source with a prepare, begin, pause, resume and stop
 * lifecycle driven by two worker threads. The input thread takes raw MediaBuffers queued by
 * requestSample, copies each into a codec input buffer, hands the buffer back to its owner and
 * reserves one pending output. The output thread drains encoded buffers whenever outputs are
 * pending or a stop is under way. It requests a muxer track on the first format change and passes
 * samples on through notifySample. Those samples return through onBufferReady, which releases the
 * codec buffer and recycles the wrapper into a pool. All shared flags and lists are guarded by
 * stateLock, which is also the monitor every wait uses. prepare must run before begin, and
 * onFinish waits for both threads to exit before stopping and releasing the codec.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.base;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaSource;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBufferListener;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaCodecWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public abstract class AbstractEncoder extends MediaSource implements MediaBufferListener {

	/**
	 * Every change a thread may be waiting on is followed by notifyAll on this lock, since both
	 * workers and stop/onFinish block on it.
	 */
	protected final Object stateLock = new Object();
	protected MediaCodecWrapper codec;
	/**
	 * inputEos becomes true once end-of-stream has been queued or given up on; the output thread
	 * polls it while stopping before its final drain.
	 */
	protected boolean inputEos, outputEos;
	protected volatile boolean stopping;
	protected volatile boolean paused;
	private volatile boolean suspended;
	protected long pausedDurationUs = 0;
	private long pauseStartUs;
	protected volatile boolean started = false;
	protected Exception error = null;
	/**
	 * FIFO of raw buffers awaiting the input thread; each must get notifyListener exactly when it
	 * leaves this list, whether fed, rejected or flushed in onFinish.
	 */
	private List<MediaBuffer> pendingInputs = new ArrayList<>();
	/**
	 * Raised once per fed input; the output thread drains only while this is above zero unless
	 * stopping.
	 */
	private int pendingOutputCount;
	protected int maxInputSize = -1;
	protected MediaFormat outputFormat;
	private boolean stripCodecConfig = true;
	private volatile boolean released = false;
	/**
	 * Wrappers returned by onBufferReady, reused by onEncodedBuffer so a new MediaBuffer is not
	 * allocated for every frame.
	 */
	private List<MediaBuffer> bufferPool = new ArrayList<>();
	private long lastPtsUs = 0;
	/**
	 * Reused for every dequeue, so its fields are overwritten each time; onEncodedBuffer copies
	 * them before handing data on.
	 */
	private MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();

	@Override
	public abstract boolean isAudio();

	/**
	 * When this returns true, prepare immediately reads codec's input format, so the codec should
	 * be created by then.
	 */
	abstract protected boolean canPrepare();

	/**
	 * Reused by setParameter and cleared on each call, so only one key is sent at a time.
	 */
	private Bundle params = new Bundle();

	private volatile boolean outputRunning = false;
	private volatile boolean inputRunning = false;

	@Override
	public final boolean prepare() {
		super.prepare();

		// Release a codec left over from an earlier run
		if (codec != null) {
			// A codec from a previous run is finished before the flags below are reset for the new
			// one.
			markFinished();
		}

		released = false;
		// Stays -1 until the output thread sees the first output format and requests a track.
		trackIndex = -1;
		started = false;
		maxInputSize = -1;
		if (!canPrepare()) {
			return false;
		}
		MediaFormat format = null;
		try {
			format = codec.getInputFormat();
			if (!format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
				// Fall back to the capacity of the first input buffer
				ByteBuffer[] buffers = codec.getInputBuffers();
				if (buffers != null && buffers.length > 0) {
					ByteBuffer sampleBuffer = buffers[0];
					// Example: a first input buffer of capacity 65536 yields KEY_MAX_INPUT_SIZE
					// 65536; any exception in this block leaves maxInputSize at -1 and format
					// possibly null.
					format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleBuffer != null ? sampleBuffer.capacity() : 0);
				}
			}
			maxInputSize = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_MAX_INPUT_SIZE, -1);
		} catch (Exception ignored) {
		}
		notifyFormatChanged(format);
		onFormatReady(format);

		return true;
	}

	protected void onFormatReady(MediaFormat format) {
	}

	/**
	 * When false, no input thread is started, stop calls shouldSendEos itself, and the waits that
	 * check inputRunning ignore it.
	 */
	protected boolean usesInputThread() {
		return true;
	}

	@Override
	public final void begin() {
		logMessage("startRecording");
		synchronized (stateLock) {
			// Flags are reset under the lock before the threads start, so both threads see started
			// as true.
			started = true;
			stopping = false;
			paused = false;
			suspended = false;
			pausedDurationUs = 0;
			stateLock.notifyAll();
		}
		new Thread(new OutputRunnable(), (isAudio() ? "audio" : "video") + "encode out thread").start();
		if (usesInputThread()) {
			new Thread(new InputRunnable(), (isAudio() ? "audio" : "video") + "encode in thread").start();
		}
		onRecordingStarted();
	}

	protected void onRecordingStarted() {
	}

	@Override
	public final void stop() {
		logMessage("stopRecording " + isAudio() + " " + stopping + " " + started);
		synchronized (stateLock) {
			// Allow calling stop without a active recording
			if (!started) {
				// Stopping something never begun just tears it down.
				markFinished();
				return;
			}
			if (stopping) {
				return;
			}
			if (paused) {
				// Folds the final pause into the total, e.g. paused at 5,000,000 µs and stopped at
				// 7,000,000 µs adds 2,000,000 µs.
				pausedDurationUs += (System.nanoTime() / 1000 - pauseStartUs);
			}
			boolean inputThread = usesInputThread();
			try {
				// Blocks until each thread has set its running flag; an interrupt ends the wait
				// early and stopping is set anyway.
				while ((inputThread && !inputRunning) || !outputRunning) {
					stateLock.wait();
				}
			} catch (InterruptedException ignored) {
			}
			stopping = true;
			stateLock.notifyAll();
		}
		onRecordingStopped();

		if (!usesInputThread()) {
			// Without an input thread the subclass must signal end-of-stream here; the return
			// value is not used.
			shouldSendEos();
		}
	}

	protected void onRecordingStopped() {
	}

	@Override
	public final void pause() {
		logMessage("pauseRecording");
		synchronized (stateLock) {
			if (!started || stopping || paused) {
				return;
			}
			paused = true;
			// Start of the pause in microseconds; resume or stop adds the elapsed span to
			// pausedDurationUs.
			pauseStartUs = System.nanoTime() / 1000;
			stateLock.notifyAll();
			onPaused();
		}
	}

	protected void onPaused() {
	}

	@Override
	public final void resume() {
		logMessage("resumeRecording");
		synchronized (stateLock) {
			if (!started || stopping) {
				return;
			}
			if (paused) {
				pausedDurationUs += (System.nanoTime() / 1000 - pauseStartUs);
				paused = false;
				stateLock.notifyAll();
				onResumed();
			}
		}
	}

	protected void onResumed() {
	}

	@Override
	public void setOption(int preset) {

	}

	@Override
	public void mute() {
		logMessage("suspendRecording");
		synchronized (stateLock) {
			if (!started || stopping) {
				return;
			}
			// Repeated mute calls return early, so onSuspended runs once per suspension and
			// outside the lock.
			if (!suspended) {
				suspended = true;
			} else {
				return;
			}
		}
		onSuspended();
	}

	protected void onSuspended() {
	}

	@Override
	public void unmute() {
		logMessage("unSuspendRecording");
		synchronized (stateLock) {
			if (!started || stopping) {
				return;
			}
			if (suspended) {
				suspended = false;
			} else {
				return;
			}
		}
		onUnsuspended();
	}

	protected void onUnsuspended() {
	}

	@Override
	public void requestSample(MediaBuffer buffer) {
		// Rejected buffers, and buffers arriving while not recording, are returned at once;
		// accepted ones are queued and wake the input thread.
		if (acceptsBuffer(buffer)) {
			synchronized (stateLock) {
				if (!started || stopping) {
					buffer.notifyListener();
					return;
				}
				pendingInputs.add(buffer);
				stateLock.notifyAll();
			}
		} else {
			buffer.notifyListener();
		}
	}

	private class InputRunnable implements Runnable {

		@Override
		public void run() {
			synchronized (stateLock) {
				// Announcing itself lets a waiting stop proceed and lets notifyStarted pass once
				// both threads are up.
				inputRunning = true;
				stateLock.notifyAll();
			}
			notifyStarted();
			// Shadows the field; only used to time the end-of-stream input.
			long lastPtsUs = 0;

			while (!stopping) {
				MediaBuffer buffer = null;
				synchronized (stateLock) {
					// Waits only when nothing is queued; any notifyAll wakes it, so the list is
					// checked again below.
					if (!stopping && pendingInputs.isEmpty()) {
						try {
							stateLock.wait();
						} catch (InterruptedException e) {
							break;
						}
					}
					if (!pendingInputs.isEmpty()) {
						buffer = pendingInputs.remove(0);
					}
				}
				if (buffer != null) {
					lastPtsUs = buffer.timeUs;
					feedInput(buffer.data, buffer.getRemaining(), buffer.timeUs, buffer.info != null ? buffer.info.flags : 0);
					buffer.notifyListener();
					// One pending output per fed input, which wakes the output thread to drain.
					reservePendingOutput();
				}
			}

			// Send an empty end-of-stream input unless a subclass signalled it already
			if (!shouldSendEos() && !inputEos) {
				logMessage("sending EOS to encoder");
				// End-of-stream is stamped 10,000 µs after the last input, e.g. 1,000,000 becomes
				// 1,010,000; shouldSendEos returning true means the subclass already handled it.
				feedInput(null, 0, lastPtsUs + 10000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				inputEos = true;
			}

			synchronized (stateLock) {
				inputRunning = false;
				stateLock.notifyAll();
			}
		}

		private void feedInput(ByteBuffer input, int length, long pts, int flags) {
			if (!started || error != null || inputEos) {
				return;
			}
			try {
				// Empty (end-of-stream) input gives up after this many failed dequeues
				int emptyTries = 0;
				int bufferIndex;
				do {
					if (!started) {
						return;
					}
					synchronized (stateLock) {
						if (error != null) {
							return;
						}
					}
					// Only empty inputs count attempts: with a 50 ms dequeue timeout,
					// end-of-stream is abandoned after about ten timeouts (~500 ms), while real
					// data keeps retrying as long as started stays true and no error is recorded.
					if (length <= 0 && ++emptyTries > 10) {
						logMessage("stop send BUFFER_FLAG_END_OF_STREAM. saw input eos");
						inputEos = true;
						return;
					}
					bufferIndex = codec.dequeueInputBuffer(50000);
				} while (bufferIndex < 0);

				ByteBuffer inputBuffer = codec.getInputBuffer(bufferIndex);
				if (null != inputBuffer) {
					((Buffer) inputBuffer).clear();
					int count = length;
					if (input != null) {
						// Oversized input is truncated, e.g. 100000 bytes into a 65536-byte buffer
						// copies and queues only 65536.
						if (length > inputBuffer.remaining()) {
							count = inputBuffer.remaining();
						}
						((Buffer) input).position(0);
						((Buffer) input).limit(count);
						inputBuffer.put(input);
					}

					// An empty input or an end-of-stream flag marks inputEos, so no further input
					// is accepted.
					if (length <= 0 || (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						inputEos = true;
						logMessage("send BUFFER_FLAG_END_OF_STREAM");
						if (length <= 0) {
							length = 0;
						}
						codec.queueInputBuffer(bufferIndex, 0, length, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					} else {
						codec.queueInputBuffer(bufferIndex, 0, count, pts, 0);
					}
				}
			} catch (IllegalStateException e) {
				if (e instanceof MediaCodec.CodecException) {
					MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
					logMessage("feedInputBuffer error isTransient:" + codecException.isTransient() + " isRecoverable:" + codecException.isRecoverable());
				}
				e.printStackTrace();
				// A failed end-of-stream still sets inputEos so the output thread's wait can
				// finish; a failed data input records an error and stops, unless input has already
				// ended.
				if (length <= 0) {
					logMessage("send BUFFER_FLAG_END_OF_STREAM failed");
					inputEos = true;
					Logger.logError("send eos failed", e);
				} else if (!inputEos) {
					onError(new Exception("feedInputBuffer error", e));
				}
			}
		}
	}

	private class OutputRunnable implements Runnable {
		/**
		 * Only the first format change requests a track; later changes are only logged.
		 */
		private boolean formatReceived = false;

		@Override
		public void run() {
			synchronized (stateLock) {
				outputRunning = true;
				stateLock.notifyAll();
			}

			notifyStarted();

			try {
				while (true) {
					boolean stopping, pendingOutputs;
					synchronized (stateLock) {
						// A snapshot taken under the lock; this local shadows the field.
						stopping = AbstractEncoder.this.stopping;
						pendingOutputs = pendingOutputCount > 0;
					}

					if (stopping) {
						// When stopping, drain once, poll every 10 ms until input has ended, then
						// drain what remains before exiting.
						drainOutput();
						// wait inputEos
						synchronized (stateLock) {
							while (!inputEos) {
								stateLock.wait(10);
							}
						}
						drainOutput();
						break;
					}

					if (pendingOutputs) {
						drainOutput();
					} else {
						synchronized (stateLock) {
							// Rechecked under the lock so a stop notified just before this point
							// does not leave the thread waiting.
							if (!AbstractEncoder.this.stopping) {
								stateLock.wait();
							}
						}
					}
				}
			} catch (InterruptedException ignored) {
			}

			logMessage("Encoder thread exiting");
			// outputRunning is cleared before markFinished, so if onFinish runs on this thread its
			// wait for the flag to drop does not block on itself.
			synchronized (stateLock) {
				outputRunning = false;
				stateLock.notifyAll();
			}

			markFinished();
			// Listeners hear either the recorded error or a normal stop, never both.
			if (error != null) {
				notifyError(error);
			} else {
				notifyStopped();
			}
		}

		private void drainOutput() {
			if (!started || error != null || outputEos) {
				return;
			}

			// How long to wait for the next buffer to become available.
			final int TIMEOUT_USEC = 50000;
			// Number of empty polls before giving up
			int retryCount = 5;
			if (inputEos) {
				// if stop() has be called wait longer
				retryCount = 10;
			}
			int timeoutCount = 0;
			MediaCodec.BufferInfo info = outputInfo;
			try {
				while (true) {
					if (!started) {
						break;
					}
					if (error != null) {
						logMessage("has error ...");
						break;
					}
					int outputBufferIndex = codec.dequeueOutputBuffer(info, TIMEOUT_USEC);
					if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
						timeoutCount++;
						if (timeoutCount > retryCount) {
							// no output available yet
							if (inputEos) {
								logMessage("stop wait eos. saw out eos.");
								outputEos = true;
								notifyEnded();
								// When reached during a stop, pause returns at once because
								// stopping is already set.
								pause();
							}
							break;
						}
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						logMessage("INFO_OUTPUT_FORMAT_CHANGED");

						MediaFormat newFormat = codec.getOutputFormat();
						logMessage("output format:" + newFormat);
						if (!formatReceived) {
							formatReceived = true;
							trackIndex = requestTrack(newFormat);
						}
						logMessage("INFO_OUTPUT_FORMAT_CHANGED out");
					} else if (outputBufferIndex < 0) {
						MediaLog.warn("mer", "drain:unexpected result from encoder#dequeueOutputBuffer: " + outputBufferIndex);
					} else {
						ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);

						if (outputBuffer == null) {
							throw new RuntimeException("encoderOutputBuffer " + outputBufferIndex + " was null");
						}

						if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							logMessage("drain:BUFFER_FLAG_CODEC_CONFIG");
							// Config buffers get size zero unless keepCodecConfig was called, so
							// they are released below instead of being passed on.
							if (stripCodecConfig) {
								// Drop codec config data
								info.size = 0;
							}
						}
						// Non-empty buffers belong to onEncodedBuffer, which must release them;
						// empty ones are released here. Only data resets the timeout count.
						if (info.size != 0) {
							onEncodedBuffer(outputBufferIndex, outputBuffer, info);
							timeoutCount = 0;
						} else {
							codec.releaseOutputBuffer(outputBufferIndex, false);
						}

						if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							logMessage("saw out eos.");
							outputEos = true;
							notifyEnded();
							pause();
							break;
						}

						// A delivered video frame consumes one pending output; before input ends,
						// one frame is drained per call so the loop above can recheck state, after
						// it the drain continues to end-of-stream.
						if (info.size != 0) {
							synchronized (stateLock) {
								if (!isAudio()) {
									pendingOutputCount--;
								}
							}
							// Keep draining once input has ended
							if (!inputEos) {
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				if (e instanceof MediaCodec.CodecException) {
					MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
					logMessage("drainOutputBuffer error isTransient:" + codecException.isTransient() + " isRecoverable:" + codecException.isRecoverable());
				}
				e.printStackTrace();
				// Errors after input has ended are only printed, since the stream is closing.
				if (!inputEos) {
					onError(new Exception("drainOutputBuffer error", e));
				}
			}
		}
	}

	public void keepCodecConfig() {
		// Takes effect on any later drain; config buffers are then delivered like other samples.
		stripCodecConfig = false;
	}

	/**
	 * Increases the number of pending outputs while recording, locking on {@link #stateLock}.
	 *
	 * @return true if the number of pending outputs was increased
	 */
	protected boolean reservePendingOutput() {
		synchronized (stateLock) {
			if (!started || stopping) {
				return false;
			}
			pendingOutputCount++;
			stateLock.notifyAll();
			return true;
		}
	}

	/**
	 * @return true if the encoder should receive the buffer. If false the
	 * buffer will get a notifyListener call immediately without being
	 * handled.
	 */
	protected boolean acceptsBuffer(MediaBuffer mediaBuffer) {
		return true;
	}

	@Override
	protected void onFinish() {
		logMessage("release enc:");
		synchronized (stateLock) {
			if (released) {
				return;
			}
			stopping = true;
			inputEos = true;
			outputEos = true;
			stateLock.notifyAll();

			// Wait for the input and output threads
			boolean inputThread = usesInputThread();
			try {
				while ((inputThread && inputRunning) || outputRunning) {
					logMessage("wait InputRunnable and OutputRunnable stopped");
					stateLock.wait();
				}
			} catch (InterruptedException ignored) {
			}

			// Unreleased MediaBuffers shouldn't be leaked
			for (int i = pendingInputs.size() - 1; i >= 0; i--) {
				MediaBuffer buffer = pendingInputs.remove(i);
				buffer.notifyListener();
			}

			bufferPool.clear();

			if (codec != null) {
				try {
					// stop may throw, but release always runs and codec is cleared, so
					// onBufferReady skips release afterwards.
					codec.stop();
				} catch (Exception e) {
					Log.e("mer", "failed stop MediaCodec", e);
				} finally {
					logMessage("release MediaCodec enc");
					codec.release();
					codec = null;
				}
			}
			released = true;
		}
	}

	protected boolean shouldSendEos() {
		return false;
	}

	protected void onError(Exception error) {
		// The error is recorded before stop, so the output thread reports it through notifyError
		// on exit.
		this.error = error;
		stop();
	}

	/**
	 * Called on encoding thread
	 *
	 * @param bufferIndex Index of encoded buffer in MediaCodec
	 * @param outputBuffer Encoded buffer of MediaCodec
	 * @param info Info of encoded data
	 */
	protected void onEncodedBuffer(int bufferIndex, ByteBuffer outputBuffer, MediaCodec.BufferInfo info) {
		// Keep presentation times from going backwards
		if (info.presentationTimeUs < lastPtsUs) {
			// Clamps timestamps, e.g. a previous 2,000,000 µs followed by 1,990,000 µs is sent as
			// 2,000,000 µs.
			info.presentationTimeUs = lastPtsUs;
		}
		lastPtsUs = info.presentationTimeUs;
		MediaBuffer encodedBuffer;
		// Values are copied out of info because the drain loop reuses that object for the next
		// dequeue.
		synchronized (stateLock) {
			if (bufferPool.isEmpty()) {
				MediaCodec.BufferInfo newInfo = new MediaCodec.BufferInfo();
				newInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
				encodedBuffer = new MediaBuffer(this, bufferIndex, trackIndex, newInfo, outputBuffer, newInfo.presentationTimeUs);
			} else {
				encodedBuffer = bufferPool.remove(0);
				encodedBuffer.data = outputBuffer;
				encodedBuffer.info.set(info.offset, info.size, info.presentationTimeUs, info.flags);
				encodedBuffer.trackIndex = trackIndex;
				encodedBuffer.timeUs = encodedBuffer.info.presentationTimeUs;
				encodedBuffer.bufferIndex = bufferIndex;
			}
		}
		boolean notified = notifySample(encodedBuffer);
		// If no receiver took the sample, the codec buffer is released at once; otherwise the
		// receiver must call onBufferReady.
		if (!notified) {
			// Nobody took the buffer, hand it back to the codec
			codec.releaseOutputBuffer(bufferIndex, false);
		}
	}

	@Override
	public void onBufferReady(MediaBuffer mediaBuffer, boolean render) {
		// Held under the lock so a release here cannot interleave with codec teardown in onFinish;
		// the wrapper is pooled even if the release fails.
		synchronized (stateLock) {
			try {
				if (codec != null) {
					codec.releaseOutputBuffer(mediaBuffer.bufferIndex, render);
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			bufferPool.add(mediaBuffer);
		}
	}

	@Override
	protected void notifyStarted() {
		synchronized (stateLock) {
			// Both threads call this, and it only forwards once every running flag is set.
			if ((usesInputThread() && !inputRunning) || !outputRunning) {
				return;
			}
		}
		super.notifyStarted();
	}

	@Override
	protected int requestTrack(MediaFormat format) {
		// Video formats without a frame rate get getFrameRate() before the track is requested.
		if (!isAudio() && !format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
			format.setInteger(MediaFormat.KEY_FRAME_RATE, getFrameRate());
		}
		return super.requestTrack(format);
	}

	protected void setParameter(String key, int value) {
		synchronized (stateLock) {
			// Ignored unless recording; an IllegalStateException from the codec is swallowed.
			if (!started || stopping) {
				return;
			}
			params.clear();
			params.putInt(key, value);
			try {
				if (codec != null) {
					codec.setParameters(params);
				}
			} catch (IllegalStateException ignored) {
			}
		}
	}

	protected void logMessage(String message) {
		Log.i("mer", (isAudio() ? "[audio]" : "[video]") + message);
	}
}
