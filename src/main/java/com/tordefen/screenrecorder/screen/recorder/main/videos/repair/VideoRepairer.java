/*
 * Repairs a broken recorded MP4 on a background thread. If the file's track formats can be read
 * and force is false, it is copied unchanged to the output. Otherwise video size, frame rate,
 * sample rate and channel count are taken from the path, the file's attached metadata, the current
 * recording settings or other recordings, and handed to MediaRepairer. MediaRepairer's callbacks
 * are forwarded to this class's Listener. The volatile running flag is shared by the caller's
 * thread and the worker, and setVideoPath and setOutputPath must be called before repair.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.repair;

import static android.media.MediaFormat.KEY_CHANNEL_COUNT;
import static android.media.MediaFormat.KEY_SAMPLE_RATE;

import android.content.Context;
import android.media.MediaFormat;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRepairer;
import com.tordefen.screenrecorder.screen.recorder.media.metadata.FileMetadata;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaMuxerWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.repair.Mp4Repairer;
import com.tordefen.screenrecorder.screen.recorder.media.source.SourceException;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 视频修复
 */
public class VideoRepairer implements Mp4Repairer.RepairListener {
	/**
	 * One mebibyte per read in copyFile, so a 10 MiB file is copied in ten passes, each reporting
	 * progress.
	 */
	private static final int BUFFER_SIZE = 1024 * 1024;
	private static final String TAG = "vidrep";

	public enum Orientation {
		Horizontal,
		Vertical,
		NONE,
	}

	private final MediaRepairer.RepairParams params = new MediaRepairer.RepairParams();
	private Listener listener;
	private MediaRepairer mediaRepairer;
	private Orientation orientation = Orientation.NONE;
	/**
	 * Volatile because cancel clears it on the caller's thread while the worker's copy loop and
	 * audio search poll it.
	 */
	private volatile boolean running = false;
	/**
	 * Starts at -1 so the first updateProgress(0) call always reaches the listener.
	 */
	private int lastProgress = -1;
	private String videoPath;
	private String outputPath;
	/**
	 * Filled by loadAttachInfo on the worker thread and updated by setVideoSize and prepareParams.
	 * It is written to the output on success or back to the source on error.
	 */
	private FileMetadata attachInfo;

	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	public VideoRepairer(Context ctx) {
		this.mediaRepairer = new MediaRepairer(ctx);
		this.mediaRepairer.setListener(this);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setVideoPath(String path) {
		this.videoPath = path;
		this.mediaRepairer.setSourcePath(path);
	}

	public void setOutputPath(String path) {
		this.outputPath = path;
		this.mediaRepairer.setOutputPath(path);
	}

	public void repair(boolean force) {
		// A second call while a repair is in progress is silently ignored.
		if (running) {
			return;
		}

		final String path = videoPath;
		// Thrown on the caller's thread before running is set, so no listener event fires for a
		// missing file.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			throw new IllegalArgumentException("The broken video <" + path + "> is not exists");
		}
		// Set before the worker starts so that copyFile's loop and tryRecordedAudioParams see a
		// live run.
		running = true;
		notifyStart();
		updateProgress(0);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Passing true keeps only recordings of the same basic or non-basic kind as the
				// broken file.
				mediaRepairer.addFiles(listRecordedFiles(path, true));

				loadAttachInfo(path);

				// Index 0 of this array is read as the audio format by resolveAudioParams.
				MediaFormat[] formats = MediaUtil.getTrackFormats(path);
				// 如果视频可以播放, 这里会返回true, 则直接复制原始文件到目标文件中;
				if (!force && handlePlayable(formats)) {
					// handlePlayable has already sent the final event. If the copy fails, it
					// returns false and the full repair runs instead.
					return;
				}

				try {
					prepareParams(path, formats, attachInfo);

					// do repair
					mediaRepairer.setParams(params);
					mediaRepairer.repair();
				} catch (SourceException e) {
					// A SourceException from prepareParams ends the run: running is cleared,
					// onError is sent and the metadata is written back to the source file.
					notifyError(e);
				}
			}
		}).start();
	}

	/**
	 * Clearing running stops copyFile's loop and the audio search between files.
	 */
	public void cancel() {
		this.mediaRepairer.cancel();
		this.running = false;
	}

	/**
	 * @param formats 需要查询的formates
	 * @return 如果有formats且复制成功, 则返回true, 否则返回false;
	 */
	private boolean handlePlayable(MediaFormat[] formats) {
		// Needs at least one of the first two formats, so only files with a readable track are
		// treated as playable.
		if (formats == null || (formats[1] == null && formats[0] == null)) {
			return false;
		}
		final String path = videoPath;
		final String output = outputPath;
		if (copyFile(path, output)) {
			Logger.info(TAG, "The broken video <" + path + "> is a playable mp4.");
			// copyFile also returns true when cancel stopped its loop early. In that case the
			// partial output is deleted and onComplete is sent instead of onFinished.
			if (running) {
				notifyFinished(output);
			} else {
				notifyComplete();
				FileHelper.deleteRecursively(new File(output));
			}
			return true;
		}

		return false;
	}

	/**
	 * A read failure is swallowed and replaced by empty metadata. When the metadata has no path,
	 * its title is set to the file name.
	 */
	private void loadAttachInfo(String path) {
		try {
			attachInfo = FileMetadata.read(new File(path));
		} catch (IOException e) {
		}
		if (attachInfo == null) {
			attachInfo = new FileMetadata();
		}
		if (TextUtils.isEmpty(attachInfo.getPath())) {
			attachInfo.setTitle(new File(path).getName());
		}
	}

	/**
	 * The broken file's own path is tried first, then the path stored in the metadata. The first
	 * one that parses supplies every value and skips the rest. Otherwise video and then audio
	 * values are resolved, and the method throws if width, height or frame rate is not positive.
	 */
	private void prepareParams(String path, MediaFormat[] formats, FileMetadata info) throws SourceException {
		if (applyParamsFromPath(path) || applyParamsFromPath(info.getPath())) {
			return;
		}
		resolveVideoParams(info);
		resolveAudioParams(formats != null ? formats[0] : null);
		Logger.info(TAG, params.toString());
		if (params.width <= 0 || params.height <= 0 || params.frameRate <= 0) {
			throw new SourceException("prepare video params failed");
		}

		// Copies the chosen frame rate into the metadata so the file written later carries it.
		if (info.getFrameRate() <= 0) {
			info.setFrameRate(params.frameRate);
		}
	}

	private boolean applyParamsFromPath(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		int[] params = MediaMuxerWrapper.parseTrackInfo(path);
		if (params != null) {
			Logger.info(TAG, "prepare params from path:" + params[0] + " " + params[1]
					+ " " + params[2] + " " + params[3] + " " + params[4]);
			// A parsed frame rate of zero or less becomes 25. For example, {1280, 720, 0, a, b}
			// gives 1280x720 at 25 fps.
			this.params.setValues(params[0], params[1], params[2] > 0 ? params[2] : 25, params[3], params[4]);
			return true;
		}
		return false;
	}

	/**
	 * Stored sizes are swapped here: a last size of 720x1280 gives params of 1280x720. When the
	 * first and last orientations differ, or the last size is square, another resolution option is
	 * used in the first size's orientation. Without stored sizes, the current settings apply. A
	 * positive frame rate from the metadata always wins.
	 */
	private void resolveVideoParams(FileMetadata info) throws SourceException {
		Size firstSize = info.getFirstSize();
		Size lastSize = info.getLastSize();
		if (firstSize != null) {
			Logger.info(TAG, "get video params from attach info");
			if (lastSize != null) {
				// Detect orientation changed
				boolean firstPortrait = firstSize.getHeight() > firstSize.getWidth();
				boolean lastPortrait = lastSize.getHeight() > lastSize.getWidth();

				if (firstPortrait != lastPortrait || lastSize.getWidth() == lastSize.getHeight()) {
					// Some unexpected situation, switch to another resolution
					Size nextSize = nextResolution(firstSize, lastSize);
					if (nextSize == null) {
						throw new SourceException("There is no resolution settings!");
					}
					Logger.info(TAG, "firstSize:" + firstSize.toString() + " lastSize:" + lastSize.toString() +
							" nextSize:" + nextSize.toString());
					// nextSize is wider than tall, so a portrait first size gets the smaller side
					// as width. For example, 1280x720 becomes 720x1280.
					params.width = firstPortrait ? nextSize.getHeight() : nextSize.getWidth();
					params.height = firstPortrait ? nextSize.getWidth() : nextSize.getHeight();
				} else {
					params.width = lastSize.getHeight();
					params.height = lastSize.getWidth();
				}
			} else {
				params.width = firstSize.getHeight();
				params.height = firstSize.getWidth();
			}
			params.frameRate = MediaRecordParams.getVideoFrameRate();
		} else {
			applyCurrentSettings();
		}
		// The first call records the size as the metadata's first size; later calls record it as
		// the last size.
		setVideoSize(params.width, params.height);

		int frameRate = info.getFrameRate();
		if (frameRate > 0) {
			params.frameRate = frameRate;
		}
	}

	/**
	 * Compares sides regardless of orientation, so 720x1280 matches a 1280x720 option. Returns -1
	 * when nothing matches.
	 */
	private static int indexOfResolution(Size size) {
		List<Pair<Integer, Integer>> options = MediaRecordParams.getResolutionOptions();
		if (options != null && !options.isEmpty()) {
			int width = Math.max(size.getWidth(), size.getHeight());
			int height = Math.min(size.getWidth(), size.getHeight());
			for (int i = 0; i < options.size(); i++) {
				Pair<Integer, Integer> option = options.get(i);
				if (width == Math.max(option.first, option.second) && height == Math.min(option.first, option.second)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Reflects lastIndex across index, with fallbacks. With size 4: index 1 and last 1 give 0;
	 * index 1 and last 2 give -1, which becomes 3. Index 2 and last 1 give 3; index 3 and last 2
	 * give 4, which becomes 1. A result still out of range falls back to index.
	 */
	private static int nextIndex(int index, int lastIndex, int size) {
		int result;
		if (lastIndex >= index) {
			result = index - (lastIndex - index + 1);
			if (result < 0) {
				result = lastIndex + 1;
			}
		} else {
			result = index - lastIndex + index;
			if (result >= size) {
				result = lastIndex - 1;
			}
		}
		return result >= 0 && result < size ? result : index;
	}

	/**
	 * Returns null when no options exist, and the caller then throws. With a single option,
	 * firstSize is returned as is, not reordered to landscape.
	 */
	private static Size nextResolution(Size firstSize, Size lastSize) {
		List<Pair<Integer, Integer>> options = MediaRecordParams.getResolutionOptions();
		if (options == null || options.isEmpty()) {
			return null;
		}
		if (options.size() == 1) {
			return firstSize;
		}
		int firstIndex = indexOfResolution(firstSize);
		int lastIndex = indexOfResolution(lastSize);
		int nextIndex = nextIndex(firstIndex, lastIndex, options.size());
		// Negative only when firstSize is not among the options and the fallbacks are out of
		// range. The first size is then returned with its longer side as width.
		if (nextIndex < 0) {
			return new Size(Math.max(firstSize.getWidth(), firstSize.getHeight()),
					Math.min(firstSize.getWidth(), firstSize.getHeight()));
		}
		Pair<Integer, Integer> option = options.get(nextIndex);
		return new Size(Math.max(option.first, option.second), Math.min(option.first, option.second));
	}

	private void setVideoSize(int w, int h) {
		FileMetadata info = attachInfo;
		if (info.getFirstSize() == null) {
			info.setFirstSize(w, h);
		} else {
			info.setLastSize(w, h);
		}
	}

	/**
	 * Vertical forces portrait, Horizontal forces landscape, and NONE keeps the settings pair as
	 * stored.
	 */
	private void applyCurrentSettings() {
		Logger.info(TAG, "get video params from current setting");
		Pair<Integer, Integer> resolution = MediaRecordParams.getVideoResolution();
		int width = Math.max(resolution.first, resolution.second);
		int height = Math.min(resolution.first, resolution.second);
		if (orientation == Orientation.Vertical) {
			params.width = height;
			params.height = width;
		} else if (orientation == Orientation.Horizontal) {
			params.width = width;
			params.height = height;
		} else {
			params.width = resolution.first;
			params.height = resolution.second;
		}
		params.frameRate = MediaRecordParams.getVideoFrameRate();
	}

	/**
	 * The broken file's audio format is used if it has both keys. Otherwise other recordings are
	 * searched, and the last fallback is 44100 Hz mono.
	 */
	private void resolveAudioParams(MediaFormat format) {
		if (format != null && format.containsKey(KEY_SAMPLE_RATE) && format.containsKey(KEY_CHANNEL_COUNT)) {
			Logger.info(TAG, "get audio params from broken file");
			params.sampleRate = format.getInteger(KEY_SAMPLE_RATE);
			params.channelCount = format.getInteger(KEY_CHANNEL_COUNT);
			return;
		}
		if (!tryRecordedAudioParams()) {
			Logger.info(TAG, "get default audio params");
			params.sampleRate = 44100;
			params.channelCount = 1;
		}
	}

	/**
	 * The list is sorted newest first. The search walks from the start index toward newer files,
	 * then from the start index toward older ones, so the start file is read twice. Cancellation
	 * or any exception yields false.
	 */
	private boolean tryRecordedAudioParams() {
		try {
			Logger.info(TAG, "get audio params from recorded video");
			List<File> files = listRecordedFiles(videoPath, false);
			if (files.isEmpty()) {
				return false;
			}

			int start = findStartIndex(videoPath, files);
			// 尝试前面的文件
			for (int i = start; i >= 0; i--) {
				if (!running) {
					return false;
				}
				File file = files.get(i);
				if (readAudioParams(file)) {
					return true;
				}
			}
			// 尝试后面的文件
			for (int i = start; i < files.size(); i++) {
				if (!running) {
					return false;
				}
				File file = files.get(i);
				if (readAudioParams(file)) {
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Returns the index just before the first file older than the broken one. With times [50, 40,
	 * 30] and 35, it returns 1. If none is older, or the first already is, it returns 0.
	 */
	private static int findStartIndex(String path, List<File> files) {
		int start = 0;
		long time = new File(path).lastModified();
		for (int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			if (file.lastModified() < time) {
				if (i > 0) {
					start = i - 1;
				}
				break;
			}
		}
		return start;
	}

	/**
	 * Only formats[0] is checked. Missing keys or a null array throw, and tryRecordedAudioParams
	 * swallows the exception.
	 */
	private boolean readAudioParams(File file) {
		MediaFormat[] formats = MediaUtil.getTrackFormats(file.getPath());
		if (formats[0] != null) {
			params.sampleRate = formats[0].getInteger(KEY_SAMPLE_RATE);
			params.channelCount = formats[0].getInteger(KEY_CHANNEL_COUNT);
			return true;
		}
		return false;
	}

	private void notifyStart() {
		if (listener != null) {
			listener.onStart(this);
		}
	}

	/**
	 * Running is cleared before the listener is called. The metadata is written to the result file
	 * only after onFinished returns.
	 */
	private void notifyFinished(String path) {
		running = false;
		if (listener != null) {
			listener.onFinished(this, path);
		}

		if (attachInfo != null) {
			try {
				FileMetadata.write(new File(path), attachInfo, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Repeated values are dropped, so identical progress reports reach the listener once.
	 */
	private void updateProgress(int progress) {
		if (progress != lastProgress) {
			lastProgress = progress;
			if (listener != null) {
				listener.onProgress(this, progress);
			}
		}
	}

	private void notifyComplete() {
		if (listener != null) {
			listener.onComplete(this);
		}
	}

	/**
	 * Writing the metadata back to the source keeps the computed sizes and frame rate for a later
	 * attempt.
	 */
	private void notifyError(Exception e) {
		Logger.info(TAG, "notifyError: " + e);
		running = false;

		if (listener != null) {
			listener.onError(this, e);
		}

		if (attachInfo != null) {
			try {
				FileMetadata.write(new File(videoPath), attachInfo, false);
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public void onStart(Mp4Repairer repairer) {
	}

	@Override
	public void onProgress(Mp4Repairer repairer, int progress) {
		updateProgress(progress);
	}

	@Override
	public void onSuccess(Mp4Repairer repairer, String path) {
		notifyFinished(path);
	}

	@Override
	public void onError(Mp4Repairer repairer, Exception e) {
		notifyError(e);
	}

	@Override
	public void onCancel(Mp4Repairer repairer) {
		notifyComplete();
	}

	// #begin 复制文件相关
	private boolean copyFile(String inputFile, String outFile) {
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			File file = new File(inputFile);
			if (!file.exists()) {
				return false;
			}
			in = new FileInputStream(inputFile);
			out = new FileOutputStream(outFile);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			long total = in.available();
			long readTotal = 0;
			while (running && (read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
				readTotal = readTotal + read;
				updateProgress((int) Math.min(100 * readTotal / total, 100));
			}
			// Both paths are passed to FileHelper.scanFiles after the loop, even when cancel cut
			// the copy short.
			FileHelper.scanFiles(new String[]{inputFile, outFile}, null);
			return true;
		} catch (Exception e) {
			FileHelper.deleteRecursively(new File(outFile));
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
		return false;
	}

	/**
	 * A target whose name contains "_basic_" counts as basic. With filtering on, basic targets
	 * keep files whose metadata type is 1, and others keep files with unreadable metadata or
	 * another type. Names starting with "Repaired_" are always skipped.
	 */
	private static List<File> listRecordedFiles(String target, boolean filter) {
		boolean basic = target.contains("_basic_");
		List<File> files = new ArrayList<File>();
		for (String folder : StoragePaths.VideoEditDirs.getRecordMasterDirs()) {
			if (!TextUtils.isEmpty(folder)) {
				File[] children = new File(folder).listFiles();
				if (children == null || children.length <= 0) {
					continue;
				}
				for (File file : children) {
					if (file.isFile() && file.getName().endsWith(".mp4") &&
							!file.getName().startsWith("Repaired_")) {
						FileMetadata info = null;
						try {
							info = FileMetadata.read(file);
						} catch (IOException ignore) {
						}

						if (!filter || (!basic && (info == null || info.getType() != 1)) ||
								(basic && info != null && info.getType() == 1)) {
							files.add(file);
						}
					}
				}
			}
		}

		Collections.sort(files,newestFirstComparator);
		return files;
	}

	/**
	 * The difference is clamped to -1..1 before the int cast, so large gaps in modification time
	 * cannot overflow.
	 */
	private static final Comparator<File> newestFirstComparator = new Comparator<File>() {
		private int compareByModified(File file1, File file2) {
			long result = file2.lastModified() - file1.lastModified();
			result = Math.max(Math.min(result, 1), -1);
			return (int) result;
		}

		@Override
		public int compare(File file1, File file2) {
			return compareByModified(file1, file2);
		}
	};

	/**
	 * onStart and the initial onProgress(0) come from repair's calling thread. onFinished follows
	 * a successful copy or repair, onComplete follows a cancel, and onError follows any failure.
	 */
	public interface Listener {

		void onStart(VideoRepairer repairer);

		void onProgress(VideoRepairer repairer, int progress);

		void onError(VideoRepairer repairer, Exception error);

		void onFinished(VideoRepairer repairer, String videoPath);

		void onComplete(VideoRepairer repairer);
	}
}
