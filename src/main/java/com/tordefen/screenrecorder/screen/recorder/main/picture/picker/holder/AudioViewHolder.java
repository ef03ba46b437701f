/*
 * Binds one audio row of the music picker and drives its play and add actions through the shared
 * AudioPlayer singleton. bind stores the item, position and context, then sets the play button
 * from the player's state when the player's current path is this row's path. Tapping play, or the
 * row itself, starts playback; first it shows a confirmation dialog when the network type check
 * matches and the static pendingLoad flag is not yet set. Tapping add on an unflagged item
 * test-plays its path, downloads it with FileDownloadTask and hands the saved file to the select
 * listener, while a flagged item is test-played and handed over directly. Download start and end
 * are announced with local broadcasts, and each step reports an analytics event under
 * trim_details.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.network.download.DownloadRequest;
import com.tordefen.screenrecorder.screen.recorder.network.download.FileDownloadTask;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment.MusicPickerFragment2;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment.OnlineMusicFragment;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.OnlineMusicFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.AudioItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.widget.AudioPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.MusicFormatReport;
import com.tordefen.screenrecorder.screen.recorder.media.util.FileTypeDetector;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class AudioViewHolder extends PickerViewHolder implements View.OnClickListener, AudioPlayer.PlayerListener {
    private static final String TAG = "AudioViewHolder";
    private AudioItem audioItem;
    private TextView titleView;
    private ImageView playButton;
    private ImageView addButton;
    private ProgressBar playLoading;
    private Context context;

    private AudioPlayer audioPlayer;
    /**
     * Static, so the 300 ms tap guard in onPlayClicked is shared by every audio row rather than
     * kept per row: a play tap on one row 200 ms after a tap on another row is ignored too.
     */
    private static long lastClickTime = 0;
    private ProgressBar addLoading;
    private ProgressBar downloadProgress;
    /**
     * Position from the last bind; createDownloadTask captures it, the analytics keys use it, and
     * the onItemCheck call for flagged items passes it.
     */
    private int itemPosition;
    /**
     * Only looks up views; the button listeners and the item state are attached in bind.
     */
    public AudioViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.audio_name);
        playButton = itemView.findViewById(R.id.audio_play);
        addButton = itemView.findViewById(R.id.audio_add);
        playLoading = itemView.findViewById(R.id.audio_play_loading);
        addLoading = itemView.findViewById(R.id.audio_add_loading);
        downloadProgress = itemView.findViewById(R.id.audio_download);
    }

    @Override
    public void bind(MediaItem item, final int position) {
        super.bind(item, position);
        // Replaces the listener the base constructor put on the item view, so a tap anywhere on
        // the row goes through playButton, including its tap guard and network prompt.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playButton.performClick();
            }
        });
        context = itemView.getContext();
        this.audioItem = (AudioItem) item;
        // The player is a single shared instance, so every row talks to one player; only the row
        // whose path passes isCurrentPath shows anything but the idle play icon.
        this.audioPlayer = AudioPlayer.getInstance();
        this.itemPosition = position;

        // A recycled holder may still show progress from an earlier download, so unflagged items
        // get the bar shown and reset to 0; flagged items hide it.
        if (!audioItem.isFlagged()) {
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgress.setProgress(0);
        } else {
            downloadProgress.setVisibility(View.GONE);
        }
        titleView.setText(((AudioItem) item).getDisplayName());
        addLoading.setVisibility(View.GONE);
        playButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // Must run after audioItem and audioPlayer are assigned above, because it reads both.
        updatePlayState(audioItem);
    }

    /**
     * When the player's current path is this item's path, the holder passes itself to
     * playWithListener so a recycled row gets the callbacks for the track it now shows. It then
     * maps the state: PREPARED shows the spinner, PLAYING shows the pause icon, and any other
     * state shows the play icon. Rows for other paths go back to the idle play icon with the
     * spinner hidden.
     */
    private void updatePlayState(AudioItem audioItem) {
        if (audioPlayer.isCurrentPath(audioItem.getPath())) {
            Logger.info(TAG, "current play is :" + audioItem.getDisplayName());
            audioPlayer.playWithListener(audioItem.getPath(), this);
            AudioPlayer.PlayerState state = AudioPlayer.getInstance().getState();
            Logger.info(TAG, "current play state is :" + state);
            if (state == AudioPlayer.PlayerState.PREPARED) {
                setLoadingVisible(playButton, playLoading, true);
            } else if (state == AudioPlayer.PlayerState.PLAYING) {
                playButton.setImageResource(R.drawable.durec_music_select_pause_selector);
            } else {
                playButton.setImageResource(R.drawable.durec_music_select_play_selector);
            }
        } else {
            setLoadingVisible(playButton, playLoading, false);
            playButton.setImageResource(R.drawable.durec_music_select_play_selector);
        }
    }

    /**
     * Builds a warning dialog from the emoji layout with its title hidden; the confirm and cancel
     * listeners must dismiss it themselves, and both callers do.
     */
    private void showConfirmDialog(Context dialogContext, String msg, DialogInterface.OnClickListener confirm, DialogInterface.OnClickListener cancel) {
        View dialogContent = LayoutInflater.from(dialogContext).inflate(R.layout.durec_emoji_dialog_layout, null);
        dialogContent.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) dialogContent.findViewById(R.id.emoji_icon))
                .setImageResource(R.drawable.durec_emoji_dialog_warn);
        ((TextView) dialogContent.findViewById(R.id.emoji_message)).setText(msg);
        new CustomDialog.Builder(dialogContext)
                .setCustomView(dialogContent)
                .setPositiveButton(R.string.durec_common_confirm, confirm)
                .setNegativeButton(R.string.durec_common_cancel, cancel)
                .setCancelable(true).show4();
    }

    /**
     * Registers this holder for the path before prepareAndPlay, so the player's prepare and start
     * callbacks for this path can reach this row.
     */
    private void startPlaying(final AudioItem audioItem) {
        audioPlayer.playWithListener(audioItem.getPath(), this);
        audioPlayer.prepareAndPlay(audioItem.getPath());
    }

    /**
     * Toggles a button and its spinner in opposite directions: true shows viewToShow and hides
     * viewToHide, false does the reverse. It serves both the play pair and the add pair.
     */
    private void setLoadingVisible(View viewToHide, View viewToShow, Boolean visible) {
        viewToShow.setVisibility(visible ? View.VISIBLE : View.GONE);
        viewToHide.setVisibility(visible ? View.GONE : View.VISIBLE);

    }

    /**
     * Shows the add spinner, then test-plays the remote path with playWithCallback and starts the
     * download only if that succeeds. On failure it shows the unsupported-format toast, restores
     * the add button and sends MUSIC_DOWNLOAD_END to pair with the START broadcast below.
     */
    private void downloadMusic(AudioItem audioItem) {
        setLoadingVisible(addButton, addLoading, true);
        audioPlayer.playWithCallback(audioItem.getPath(), new AudioPlayer.ResultCallback() {
            @Override
            public void onResult(boolean playResult, String type) {
                if (playResult) {
                    createDownloadTask().execute();
                } else {
                    ToastUtils.show(R.string.durec_nonsupport_music);
                    setLoadingVisible(addButton, addLoading, false);
                    LocalBroadcastManager.getInstance(AudioViewHolder.this.context).sendBroadcast(new Intent("com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_END"));
                }
            }
        });
        // START is sent at once, before the test-play result arrives; the matching END comes from
        // the failure branch above or from onDownloadSuccess, onDownloadFailed or
        // onDownloadCancelled.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_START"));
    }

    /**
     * Copies audioItem and itemPosition into finals first, because RecyclerView may rebind this
     * holder to another row while the download runs. Success is applied to the item and position
     * that started the download, while progress and failure update whichever row this holder shows
     * at that moment.
     */
    private FileDownloadTask createDownloadTask() {
        final AudioItem downloadItem = audioItem;
        final int downloadPosition = itemPosition;
        String desPath = OnlineMusicFileManager.getInstance().buildFilePath(downloadItem.getDisplayName());
        FileDownloadTask task = new FileDownloadTask(desPath, downloadItem.getPath(), "MusicPickerFragment",
                new DownloadRequest.DownloadListener() {

                    @Override
                    public void onProgress(int percent) {
                        AudioViewHolder.this.onDownloadProgress(percent);
                    }

                    @Override
                    public void onSuccess(String path) {
                        AudioViewHolder.this.onDownloadSuccess(path, downloadItem, downloadPosition);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        AudioViewHolder.this.onDownloadFailed(errorMsg);
                    }

                    @Override
                    public void onComplete() {
                        // The task's onComplete goes to onDownloadCancelled, which only resets the
                        // add button and progress bar and sends MUSIC_DOWNLOAD_END.
                        AudioViewHolder.this.onDownloadCancelled();
                    }
                });
        return task;
    }


    @Override
    public void onClick(View view) {
        if (view == addButton) {
            onAddClicked();
        } else if (view == playButton) {

            onPlayClicked();
        }
    }

    /**
     * Reports the click, then branches on isFlagged. An unflagged item needs a download: offline
     * it gets a toast and failure code 3, and on network type 4 it needs a confirmation unless
     * pendingLoad is set. A flagged item is test-played and, if playable, handed to selectListener
     * with its duration filled in.
     */
    private void onAddClicked() {
        reportAddClick();
        if (!audioItem.isFlagged()) {
            if (NetworkUtils.isNetworkConnected(context)) {
                int networkType = NetworkUtils.getSimpleNetworkType(context);
                // pendingLoad is static and is set when the user confirms this prompt or the play
                // prompt, so after one confirmation neither dialog appears while the flag stays
                // true.
                if (networkType == 4 && !OnlineMusicFragment.pendingLoad) {
                    showConfirmDialog(context, context.getString(R.string.durec_mobile_network_download_prompt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            OnlineMusicFragment.pendingLoad = true;
                            dialogInterface.dismiss();
                            downloadMusic(audioItem);
                            reportEvent("musicdown_nowifi_ok", null);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ToastUtils.show(R.string.durec_download_music_cancel);
                        }
                    });
                    // Reported as soon as the dialog is shown; the confirm handler reports
                    // musicdown_nowifi_ok separately.
                    reportEvent("musicdown_nowifi", null);
                } else {
                    // 已联网
                    downloadMusic(audioItem);
                }
            } else {
                //提示需要联网
                ToastUtils.show(R.string.durec_fail_download_music);
                reportDownloadFail(String.valueOf(3));
            }
        } else {
            String path = audioItem.getPath();
            //本地路径或者已经下载过的音乐，播放成功之后直接回调add
            audioPlayer.playWithCallback(path, new AudioPlayer.ResultCallback() {
                @Override
                public void onResult(boolean playResult, String type) {
                    if (playResult) {
                        if (selectListener != null) {
                            AppSettings.recordAdShowTime(OnlineMusicFileManager.getInstance().extractFileName(path));
                            // A stored duration of 0 is replaced by one read from the file, so the
                            // listener gets a real length unless extraction also returns 0.
                            if (audioItem.getAudioDuration() == 0) {
                                long duration = FileHelper.extractDuration(path);
                                audioItem.setAudioDuration(duration);
                            }
                            // When selectListener is null nothing is selected, even though the
                            // item played.
                            selectListener.onItemCheck(itemPosition, audioItem);
                            reportEvent("music_select_suc", MusicPickerFragment2.musicSource);
                        }
                    } else {
                        Logger.info(TAG, "add music,type is not supported.");
                        ToastUtils.show(R.string.durec_nonsupport_music);
                        reportMediaInfo(audioItem.getPath(), type);
                    }
                }
            });

        }
    }

    /**
     * Ignores taps within 300 ms of the last accepted tap on any row. For example, taps at 1000
     * and 1250 ms run once; a third tap at 1320 runs again, because lastClickTime was only updated
     * at 1000 (320 ≥ 300).
     */
    private void onPlayClicked() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 300) {
            Logger.info(TAG, "click frequently!");
        } else {
            lastClickTime = now;
            // Affects analytics only: a tap on the row the player already holds counts as a stop,
            // and any other tap counts as a start. Playback itself is decided below.
            if (audioPlayer.isCurrentPath(audioItem.getPath())) {
                reportPlayStop();
            } else {
                reportPlayStart();
            }
            if (!audioItem.isFlagged()) {
                // An unflagged item whose path the player already holds skips the network checks
                // and goes straight to startPlaying.
                if (audioPlayer.isCurrentPath(audioItem.getPath())) {
                    startPlaying(audioItem);
                } else {
                    if (NetworkUtils.isNetworkConnected(context)) {
                        int networkType = NetworkUtils.getSimpleNetworkType(context);
                        if (networkType == 4 && !OnlineMusicFragment.pendingLoad) {
                            showConfirmDialog(context, context.getString(R.string.durec_mobile_network_play_prompt), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    OnlineMusicFragment.pendingLoad = true;
                                    startPlaying(audioItem);
                                    dialogInterface.dismiss();
                                    reportEvent("musicplay_nowifi_ok", null);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ToastUtils.show(R.string.durec_play_music_cancel);
                                }
                            });
                            reportEvent("musicplay_nowifi", null);
                        } else {
                            // 已联网
                            startPlaying(audioItem);
                        }
                    } else {
                        //提示需要联网
                        ToastUtils.show(R.string.durec_fail_play_music);
                        // Uses the same code 3 that onAddClicked reports for its no-network case.
                        reportPlayFail(String.valueOf(3));
                    }
                }

            } else {
                //本地路径或者已经下载过的音乐，直接播放
                startPlaying(audioItem);
            }
        }
    }

    /**
     * 上报音频错误信息
     */
    private void reportMediaInfo(String path, String msg) {
        // Reads the MIME type of the first track only; format stays empty when that entry is null.
        // The MIME type, the detected file type, the file name and the player's message are logged
        // and passed to MusicFormatReport.
        String format = "";
        MediaFormat[] formats = MediaUtil.getTrackFormats(path);
        if (formats[0] != null) {
            format = formats[0].getString(MediaFormat.KEY_MIME);
        }
        String type = FileTypeDetector.detectFormat(path);
        String name = FileHelper.getFileName(path);
        Logger.info(TAG, "name = " + name + ", mime = " + format + " , type = " + type + ", msg = " + msg);
        MusicFormatReport.reportFormatError(name, format, type, msg);
    }

    /**
     * Receives the item and position captured when the download started. The path is switched to
     * the local file, and the item is flagged so later taps take the flagged branches. Its
     * duration is then read from the new file before selectListener gets it.
     */
    private void onDownloadSuccess(String path, AudioItem item, int position) {
        item.setPath(path);
        item.setFlagged(true);
        long duration = FileHelper.extractDuration(path);
        item.setAudioDuration(duration);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_END"));
        if (selectListener != null) {
            AppSettings.recordAdShowTime(OnlineMusicFileManager.getInstance().extractFileName(path));
            selectListener.onItemCheck(position, item);
            reportEvent("music_select_suc", MusicPickerFragment2.musicSource);
        }
        reportEvent("musicdown_success", "online");
        // FileHelper.insertAudio runs on a ThreadUtils worker, not on the thread that delivered
        // onSuccess.
        recordDownloadedMusic(path);
    }

    private void recordDownloadedMusic(final String path) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                FileHelper.insertAudio(path);
            }
        });
    }

    /**
     * Resets the add button and progress bar to 0, reports the error text under musicdown_fail,
     * and sends MUSIC_DOWNLOAD_END.
     */
    private void onDownloadFailed(String errMsg) {
        setLoadingVisible(addButton, addLoading, false);
        downloadProgress.setProgress(0);
        ToastUtils.show(R.string.durec_fail_download_music);
        reportDownloadFail(errMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_END"));
    }

    private void onDownloadCancelled() {
        setLoadingVisible(addButton, addLoading, false);
        downloadProgress.setProgress(0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_END"));
    }

    /**
     * A positive percent swaps the add spinner back to the add button and moves the bar. A value
     * of 0 or less changes nothing, so the spinner stays until real progress arrives.
     */
    private void onDownloadProgress(int percent) {
        if (percent > 0) {
            setLoadingVisible(addButton, addLoading, false);
            if (downloadProgress != null) {
                downloadProgress.setProgress(percent);
            }
        }
    }

    @Override
    public void onPrepare() {
        Logger.info(TAG, "player prepared." + audioItem.getDisplayName());
        setLoadingVisible(playButton, playLoading, true);
    }

    @Override
    public void onStart() {
        Logger.info(TAG, "player start." + audioItem.getDisplayName());
        setLoadingVisible(playButton, playLoading, false);
        playButton.setImageResource(R.drawable.durec_music_select_pause_selector);
        reportEvent("musicplay_success", MusicPickerFragment2.musicSource);
    }

    @Override
    public void onStop() {
        Logger.info(TAG, "player stop." + audioItem.getDisplayName());
        setLoadingVisible(playButton, playLoading, false);
        playButton.setImageResource(R.drawable.durec_music_select_play_selector);
    }

    @Override
    public void onComplete() {
        Logger.info(TAG, "player complete." + audioItem.getDisplayName());
        setLoadingVisible(playButton, playLoading, false);
        playButton.setImageResource(R.drawable.durec_music_select_play_selector);
    }

    /**
     * Every code restores the play icon and is reported. Codes 2 and 7 show no toast, 8 shows the
     * download-failure toast, and any other code shows the unsupported-format toast; code 10 also
     * sends the track format report.
     */
    @Override
    public void onError(String msg, int what) {
        Logger.info(TAG, "player error." + audioItem.getDisplayName());
        setLoadingVisible(playButton, playLoading, false);
        playButton.setImageResource(R.drawable.durec_music_select_play_selector);
        if (what == 2 || what == 7 || what == 8) {
            if (what == 8) {
                ToastUtils.show(R.string.durec_fail_download_music);
            }
        } else {
            ToastUtils.show(R.string.durec_nonsupport_music);
            if (what == 10) {
                reportMediaInfo(audioItem.getPath(), msg);
            }
        }
        reportPlayFail(String.valueOf(what));
        reportPlayError("pick music error:" + what + "_" + (audioItem != null ? audioItem.getPath() : ""));
    }

    private void reportPlayStart() {
        ReportHelper.getInstance().reportEvent("trim_details", "music_select_play", buildPlaySourceKey());
    }

    private void reportPlayStop() {
        ReportHelper.getInstance().reportEvent("trim_details", "music_select_stop", null);
    }

    private void reportAddClick() {
        ReportHelper.getInstance().reportEvent("trim_details", "music_select", buildPlaySourceKey());
    }

    private void reportEvent(String eventId, String value) {
        ReportHelper.getInstance().reportEvent("trim_details", eventId, value);
    }

    /**
     * Online sources give online_<category>_<position> and others give local_<position>; for
     * example, category pop at position 5 gives online_pop_5, and a local track at position 2
     * gives local_2.
     */
    private String buildPlaySourceKey() {
        boolean isOnline = TextUtils.equals(MusicPickerFragment2.musicSource, "online");
        return (isOnline ? "online" : "local") + (isOnline ? "_" + OnlineMusicFragment.currentCategory : "") + "_" + itemPosition;
    }

    private void reportDownloadFail(String msg) {
        reportEvent("musicdown_fail", buildMusicKey() + "_" + msg);
    }

    private void reportPlayFail(String msg) {
        reportEvent("musicplay_fail", buildMusicKey() + "_" + msg);
    }

    private void reportPlayError(String msg) {
        ReportHelper.getInstance().reportEvent("trim_details", "play_audio_error", msg);
    }

    /**
     * Same shape as buildPlaySourceKey but ends with the display name, and it treats the source as
     * online only when musicSource equals online_music. Failure events then read like
     * local_song.mp3_3 for the no-network case.
     */
    private String buildMusicKey() {
        boolean isOnline = TextUtils.equals(MusicPickerFragment2.musicSource, "online_music");
        return (isOnline ? "online" : "local") + (isOnline ? "_" + OnlineMusicFragment.currentCategory : "") + "_" + audioItem.getDisplayName();
    }
}
