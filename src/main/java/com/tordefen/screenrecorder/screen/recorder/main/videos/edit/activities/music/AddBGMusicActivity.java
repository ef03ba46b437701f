/*
 * Lets the user place background music clips on a video's timeline, set each clip's trim range,
 * volume and looping, and write the result back into the shared edit info. Clips live in musicMap,
 * keyed by the snippet id that SnippetSeekBarContainer hands out. The seek bar works in output
 * time, while each MusicItem stores its start and end in source time, so every crossing between
 * them goes through toPlayerPosition or toTimelinePosition. Player listeners keep the BgmPlayer in
 * step with the video: progress moves the bar and the music position, and state changes pause,
 * reload or reseek the music. onPlayerPrepared reads duration, hasVideo and thumbnailGrabber, all
 * of which isVideoValid fills, to build the timeline and restore saved clips on the first prepare.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.util.LongSparseArray;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.AudioItem;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.BgmPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer.EditTimeUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetSeekBarContainer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.SnippetTimelineView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.VideoThumbnailList;
import com.tordefen.screenrecorder.screen.recorder.media.ThumbnailGrabber;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AddBGMusicActivity extends BaseVideoEditActivity implements View.OnClickListener {
    private static final String TAG = "AddBGMusicActivity";

    /**
     * Volume passed to the video player through player.setVolume and saved as musicInfo.volume;
     * each music clip keeps its own separate volume. It starts at 1 and is replaced from the saved
     * info in onCreate.
     */
    private float volume = 1;
    private BgmEditDialog musicDialog;
    /**
     * Music clips keyed by snippet id; the same value is MusicItem.id and the bar snippet's
     * snippetId, so removals and updates must use that key on both sides.
     */
    private final LongSparseArray<VideoEditInfo.MusicItem> musicMap = new LongSparseArray<>();

    private TextView timeText;
    private TextView leftTimeText;
    private TextView rightTimeText;
    private TextView mp3NameText;
    private ImageView deleteButton;
    private ImageView volumeButton;

    private VideoEditInfo editData;
    private BgmPlayer musicPlayer;

    /**
     * Renderers enabled on the editing player; the preview launches with a copy of this list plus
     * "BGMRender".
     */
    private String[] renderNames = {
            "SubtitleRender",
            "BackgroundRender",
            "CropRender",
            "RotateRender"
    };

    /**
     * Last playbackState reported by the player state listener; progress events advance the music
     * only while it equals 4.
     */
    private int playState = 1;
    /**
     * Source length in milliseconds from the media metadata, or 0 if it couldn't be read.
     */
    private long sourceDuration = 0;
    /**
     * Output length derived from sourceDuration in computeDuration; it is the seek bar's range and
     * the upper clamp in toPlayerPosition.
     */
    private long duration = 0;
    /**
     * Set from METADATA_KEY_HAS_AUDIO; it gates the volume button and is passed to BgmEditDialog.
     */
    private boolean hasVideo;
    private ThumbnailGrabber thumbnailGrabber;
    /**
     * Cleared after the first onPlayerPrepared, so the timeline is built and saved clips are
     * restored once, while later prepares only refresh.
     */
    private boolean firstLoad = true;
    private SnippetSeekBarContainer snippetSeekBar;
    /**
     * Snippet under the bar's center, or null; it decides whether the left button edits or adds,
     * and which clip delete removes.
     */
    private SnippetTimelineView.Snippet selectedSegment;
    private TextView leftButton;
    private TextView previewButton;
    private View infoContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; then no player, views or music
        // info are set up.
        if (!isFinishing()) {
            editData = EditInfoHolder.getEditInfo();
            // Reuse the saved volume; otherwise create an empty MusicInfo so that initMusicPlayer,
            // hasChanges and saveAndFinish can dereference editData.musicInfo directly.
            if (editData.musicInfo != null) {
                this.volume = editData.musicInfo.volume;
            } else {
                editData.musicInfo = new VideoEditInfo.MusicInfo();
            }
            setToolLayout(R.layout.durec_video_edit_add_music_layout);
            initMusicPlayer();
            initViews();
            setApplySpeedOnLoad(false);
        }
    }

    @Override
    protected void attachPlayer(VideoEditPlayer player) {
        player.enableRenderers(renderNames);
    }

    private void initViews() {
        snippetSeekBar = this.findViewById(R.id.durec_music_snippetbar_container);
        snippetSeekBar.setCenterSnippetListener(new SnippetTimelineView.CenterSnippetListener() {
            @Override
            public void onSnippetEntered(SnippetTimelineView.Snippet snippet) {
                selectedSegment = snippet;
                refreshMusicButtons();
            }

            @Override
            public void onSnippetLeft(SnippetTimelineView.Snippet snippet) {
                selectedSegment = null;
                refreshMusicButtons();
            }
        });
        snippetSeekBar.setCenterValueChangeListener(new SnippetTimelineView.CenterValueListener() {
            @Override
            public void onCenterValueChanged(long centerValue) {
                // The bar reports output time, but both players take source time, so the value is
                // converted before seeking; the label keeps the output value shown against
                // duration.
                long playerCenterValue = toTimelinePosition(centerValue);
                seekPlayer((int) playerCenterValue);
                musicPlayer.seekTo((int) playerCenterValue);
                timeText.setText(RangeSeekBarContainer.formatRange(centerValue, duration));
            }
        });

        snippetSeekBar.setSlideListener(new SnippetTimelineView.SlideListener() {

            private long lastUpdateTime = 0;

            @Override
            public void onSlideStart(int type) {
            }

            @Override
            public void onSlideProgress(int type, long value) {
                // Label updates are throttled to one per 100 ms; type 1 moves the left label, type
                // 2 the right, and other types change no label.
                if (System.currentTimeMillis() - lastUpdateTime >= 100) {
                    lastUpdateTime = System.currentTimeMillis();
                    if (type == 1) {
                        if (leftTimeText.getVisibility() == View.GONE) {
                            leftTimeText.setVisibility(View.VISIBLE);
                        }
                        leftTimeText.setText(RangeSeekBarContainer.formatRange(value, duration));
                    } else if (type == 2) {
                        if (rightTimeText.getVisibility() == View.GONE) {
                            rightTimeText.setVisibility(View.VISIBLE);
                        }
                        rightTimeText.setText(RangeSeekBarContainer.formatRange(value, duration));
                    }
                }
            }

            @Override
            public void onSlideEnd(int slideType) {
                // After any slide, the music is resynced to the video's current position.
                musicPlayer.seekTo((getPlayer().getCurrentPosition()));
                // Type 0 only reports; other types write the selected snippet's new edges back as
                // source time, so the stored item matches the bar.
                if (slideType == 0) {
                    TrimReport.reportVideoSlide("music");
                } else {
                    if (selectedSegment != null) {
                        VideoEditInfo.MusicItem item = musicMap.get(selectedSegment.snippetId);
                        if (item != null) {
                            item.startTime = toTimelinePosition(selectedSegment.startValue);
                            item.endTime = toTimelinePosition(selectedSegment.endValue);
                        }
                    }
                    TrimReport.reportMusicVideoSlider();
                }
                leftTimeText.setVisibility(View.GONE);
                rightTimeText.setVisibility(View.GONE);
                // Reset so the first progress event of the next slide updates the labels at once.
                lastUpdateTime = 0;
            }
        });
        final Resources resources = DuRecorderApplication.getAppContext().getResources();
        snippetSeekBar.layoutViews(
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_container_height),
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_height),
                resources.getDimensionPixelSize(R.dimen.durec_edit_video_snippet_bg_frame_width)
        );

        timeText = this.findViewById(R.id.durec_music_snippetbar_time);
        leftTimeText = this.findViewById(R.id.durec_music_snippetbar_left_time);
        rightTimeText = this.findViewById(R.id.durec_music_snippetbar_right_time);

        infoContainer = this.findViewById(R.id.add_music_info_container);
        mp3NameText = this.findViewById(R.id.add_music_mp3_name);

        deleteButton = findViewById(R.id.add_music_delete_mp3);
        deleteButton.setOnClickListener(this);

        leftButton = this.findViewById(R.id.add_music_left_btn);
        leftButton.setOnClickListener(this);

        previewButton = findViewById(R.id.add_music_preview_btn);
        previewButton.setOnClickListener(this);

        refreshMusicButtons();
    }


    private void initMusicPlayer() {
        // Clips start as the saved items; the state listener reloads them, sorted, each time
        // playback starts.
        musicPlayer = new BgmPlayer();
        musicPlayer.setProject(editData);
        musicPlayer.setAudioClips(editData.musicInfo.items);

        final VideoEditPlayer player = getPlayer();
        musicPlayer.setErrorListener(new com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer.OnErrorListener() {
            @Override
            public void onError(com.tordefen.screenrecorder.screen.recorder.main.player.bgm.BgmPlayer audioPlayer, Exception error) {
                // The toast and both stops go through postOnUiThread, so they run on the UI thread
                // whatever thread reports the error.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(R.string.durec_play_audio_error);
                        musicPlayer.stopPlayback();
                        player.pauseAll();
                    }
                });
            }
        });

        player.addProgressListener(new VideoEditPlayer2.OnProgressListener() {
            @Override
            public void onProgress(int progress, int duration) {
                // progress is source time; it becomes clamped output time for the label and the
                // bar, while the music gets the raw source value, and only while the video plays
                // in state 4.
                long playerPosition = toPlayerPosition(progress);
                timeText.setText(RangeSeekBarContainer.formatRange(playerPosition, AddBGMusicActivity.this.duration));
                snippetSeekBar.setSnippetSeekBarCenterValue(playerPosition);
                if (player.isVideoPlaying() && playState == 4) {
                    musicPlayer.updatePosition(progress);
                }
            }
        });

        player.addStateListener(new ExoPlayerWrapper.PlayerStateListener() {

            private boolean pendingResume = false;
            private boolean lastPlayWhenReady = false;

            @Override
            public void onStateChanged(boolean playWhenReady, int playbackState, int timelineChangeReason) {
                // A false playWhenReady always pauses the music. A false-to-true edge, tracked
                // through lastPlayWhenReady, reloads the clips in start order so edits made since
                // the last play apply, sets the video volume and seeks the music to the video.
                // Repeated true events skip this.
                playState = playbackState;
                if (!playWhenReady) {
                    musicPlayer.pausePlayback();
                } else if (!lastPlayWhenReady) {
                    musicPlayer.setAudioClips(AddBGMusicActivity.this.getSortedMusicItems());
                    player.setVolume(volume);
                    musicPlayer.seekTo(player.getCurrentPosition());
                }

                // Pause the music while the video stalls and resync it once the video continues
                if (playbackState == 3) {
                    pendingResume = true;
                    musicPlayer.pausePlayback();
                }

                // pendingResume is set only by state 3, so state 4 reseeks the music only after
                // such a pause.
                if (pendingResume && playbackState == 4) {
                    pendingResume = false;
                    musicPlayer.seekTo(player.getCurrentPosition());
                }

                lastPlayWhenReady = playWhenReady;
            }
        });
        player.addCompletionListener(new ExoPlayerWrapper.CompletionListener() {
            @Override
            public void onCompletion(ExoPlayerWrapper p) {
                musicPlayer.stopPlayback();
            }
        });

        // The volume button is built in code and added hidden over the player; onPlayerPrepared
        // and onDeleteClick show it when hasVideo holds and no clip exists.
        volumeButton = new ImageView(this);
        // dpToPx rounds, e.g. at density 3, 13.33 dp gives 39.99 and becomes 40 px.
        int padding = dpToPx(13.33f);
        volumeButton.setPadding(padding, padding, padding, padding);
        volumeButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        volumeButton.setImageResource(R.drawable.durec_volume_btn_selector);
        volumeButton.setVisibility(View.GONE);
        volumeButton.setOnClickListener(this);
        player.addView(volumeButton);
    }

    public void loadMetadata(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            // A missing duration key makes parseLong throw; the RuntimeException is swallowed, so
            // sourceDuration keeps its earlier value (0 on the first call) and hasVideo is left
            // untouched.
            sourceDuration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null;
        } catch (RuntimeException ignore) {
        } finally {
            try {
                // Failures while releasing are swallowed too, so loadMetadata never throws.
                mediaMetadataRetriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    protected boolean isVideoValid(final String path) {
        // loadMetadata() must run first, because computeDuration() derives duration from
        // sourceDuration.
        loadMetadata(path);
        // Validity depends only on thumbnail setup; metadata failures still let this return true.
        computeDuration();
        boolean initialized = false;
        try {
            initThumbnailRender(path);
            if (thumbnailGrabber != null) {
                // The grabber is released right after setVideoPath; onPlayerPrepared calls
                // setupDecoder on it before thumbnails are requested.
                thumbnailGrabber.release();
            }
            initialized = true;
        } catch (IOException ignore) {
        }

        // false only when initThumbnailRender threw IOException.
        return initialized;
    }

    private void computeDuration() {
        // The rounded output length of the whole source; it stays fixed for the rest of the
        // session.
        duration = EditTimeUtils.toRoundedOutputTime(editData, sourceDuration);
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        if (thumbnailGrabber != null) {
            // The decoder is set up on every prepare, because onPause releases the grabber.
            thumbnailGrabber.setupDecoder();
        }
        if (firstLoad) {
            initTimeline();
            restoreMusicSnippets();
            // The volume button appears only when hasVideo holds and no saved clip was restored.
            volumeButton.setVisibility(hasVideo && musicMap.size() <= 0 ? View.VISIBLE : View.GONE);
            firstLoad = false;
        }

        // These run on every prepare, not only the first.
        refreshMusicButtons();
        snippetSeekBar.refreshTimeline();
    }

    private void restoreMusicSnippets() {
        if (editData.musicInfo.items != null) {
            for (VideoEditInfo.MusicItem item : editData.musicInfo.items) {
                long startTime = toPlayerPosition(item.startTime);
                long endTime = toPlayerPosition(item.endTime);
                // Clips lying wholly outside the output range are skipped, and partial ones are
                // clipped; e.g. with duration 8000 an output range of 6000 to 8000 yields a
                // snippet at 6000 lasting 2000.
                if (endTime <= 0 || startTime >= duration) {
                    continue;
                }

                if (startTime < 0) {
                    startTime = 0;
                }
                if (endTime > duration) {
                    endTime = duration;
                }
                // This local duration shadows the field and holds the snippet length.
                long duration = endTime - startTime;
                // Clips the bar refuses, such as overlapping ones, are dropped; the saved list
                // then has more items than musicMap, so hasChanges reports a change.
                if (snippetSeekBar.canAddSnippet(startTime, duration)) {
                    // The newly returned snippet id becomes the key, while the original unclamped
                    // source times are stored.
                    addMusicToList(snippetSeekBar.addSnippet(startTime, duration), item.path, item.displayName, (int) item.rangeStart, (int) item.rangeEnd, item.volume, (int) item.startTime, (int) item.endTime, item.loop);
                }
            }
        }
    }

    private void initThumbnailRender(String path) throws IOException {
        thumbnailGrabber = new ThumbnailGrabber();
        // Thumbnail width is capped by a dimension resource before the path is set.
        int maxThumbnailWidth = getResources().getDimensionPixelOffset(R.dimen.durec_video_edit_snippet_min_side_max_width);
        thumbnailGrabber.setGrabMaxSmallWidth(maxThumbnailWidth);
        thumbnailGrabber.setVideoPath(path);
    }

    private ImageHandler handler;

    public void initTimeline() {
        // A dedicated thread decodes thumbnails; onDestroy quits its looper.
        HandlerThread imageGetHandlerThread = new HandlerThread("MusicImageGetHandler");
        imageGetHandlerThread.start();
        handler = new ImageHandler(imageGetHandlerThread.getLooper());

        snippetSeekBar.setDuration(duration);
        snippetSeekBar.setThumbnailBinder(new VideoThumbnailList.ThumbnailBinder() {
            @Override
            public int getCount() {
                // one thumbnail per 2000 ms of output
                int interval = 2000;
                // One thumbnail per 2000 ms, rounded up; e.g. duration 9500 gives ceil(4.75) = 5.
                return (int) Math.ceil(1f * duration / interval);
            }

            @Override
            public void bindThumbnail(VideoThumbnailList.ThumbnailHolder holder, int position) {
                // A recycled holder first drops the request for its previous position, and any
                // queued request for the new position is removed, so each position has at most one
                // pending message.
                handler.removeMessages(holder.position);
                holder.position = position;
                handler.removeMessages(position);
                Message msg = handler.obtainMessage(position, holder);
                // arg1 carries the count, so the handler can map the position to a time.
                msg.arg1 = getCount();
                msg.sendToTarget();
            }
        });

        // Called after duration and the binder are set, since both feed the ratio.
        snippetSeekBar.updateRatio();
    }

    private List<VideoEditInfo.MusicItem> getSortedMusicItems() {
        List<VideoEditInfo.MusicItem> array = new ArrayList<>();
        for (int i = 0; i < musicMap.size(); i++) {
            array.add(musicMap.valueAt(i));
        }
        Collections.sort(array, new Comparator() {
            @Override
            public int compare(Object t1, Object t2) {
                return compareItems((VideoEditInfo.MusicItem) t1, (VideoEditInfo.MusicItem) t2);
            }

            public int compareItems(VideoEditInfo.MusicItem first, VideoEditInfo.MusicItem second) {
                // The long difference is clamped to -1..1 before the int cast, because casting a
                // gap such as 3000000000 directly would wrap negative. Equal starts return 0, and
                // the stable sort keeps them in the map's ascending-id order.
                return (int) Math.max(Math.min(first.startTime - second.startTime, 1), -1);
            }
        });
        return array;
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            onDeleteClick();
        } else if (v == leftButton) {
            // One button: it edits the centered clip if there is one, otherwise it adds a clip.
            if (selectedSegment != null) {
                onEditClick();
            } else {
                onAddClick();
            }
        } else if (v == previewButton) {
            onPreviewClick();
        } else if (v == volumeButton) {
            onVolumeClick();
        }
    }

    private void onVolumeClick() {
        pausePlayer();
        showVolumeDialog();
    }

    private void onDeleteClick() {
        // With no selection, nothing is removed, but the player still pauses and the delete is
        // still reported.
        if (selectedSegment != null) {
            removeMusic(selectedSegment.snippetId);
        }

        pausePlayer();
        // Once the last clip is gone, the volume button returns if hasVideo holds.
        if (musicMap.size() == 0) {
            getPlayer();
            volumeButton.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        }
        TrimReport.reportMusicDelete();
    }

    private void onEditClick() {
        pausePlayer();
        VideoEditInfo.MusicItem item = musicMap.get(selectedSegment.snippetId);
        if (item != null) {
            // maxPreviewTime is the output-time gap from this clip's start to the next clip's
            // start, or to the end of the video.
            int leftProgress = (int) selectedSegment.startValue;
            int leftPosition = findMaxRightProgress(selectedSegment.snippetId, leftProgress);
            int maxPreviewTime = leftPosition - leftProgress;
            showBgmEditDialog(selectedSegment.snippetId, maxPreviewTime, item);
        }
    }

    private void onAddClick() {
        pausePlayer();
        // Adding is refused with a toast unless snippetSeekBar.canAddAtCenter(1000) holds.
        // onAudioSelected() repeats the check and returns without a toast.
        if (!snippetSeekBar.canAddAtCenter(1000)) {
            ToastUtils.showLong(R.string.durec_subtitle_duration_limit_prompt);
            return;
        }
        // Request code 1000 matches onActivityResult; only one item may be picked.
        MediaPickerBuilder.create().setMaxRestrict(true).setDataType(1)
                .setMaxCount(1).setPreviewEnabled(false).startForResult(this, 1000);
        TrimReport.reportAddMusic();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                // Only the first selected item is used, cast to AudioItem.
                ArrayList<Parcelable> audios = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (audios != null && audios.size() > 0) {
                    AudioItem audioItem = (AudioItem) audios.get(0);
                    onAudioSelected(audioItem);
                }
            }
        } else if (requestCode == 1) {
            // Request code 1 is the value onPreviewClick passes to
            // VideoEditPreviewActivity.launch; RESULT_OK saves and closes this editor as well.
            if (resultCode == RESULT_OK) {
                saveAndFinish();
            }
        }
    }

    private void onAudioSelected(AudioItem audioItem) {
        // The button is hidden before the check, so even a refused add hides it.
        volumeButton.setVisibility(View.GONE);
        if (!snippetSeekBar.canAddAtCenter(1000)) {
            return;
        }

        long durationSize = audioItem.getAudioDuration();
        // The snippet's real edges are read back from the bar rather than assumed from the audio
        // length.
        long snippetId = snippetSeekBar.addSnippetAtCenter(durationSize);

        SnippetTimelineView.Snippet snippet = snippetSeekBar.findSnippet(snippetId);

        int leftProgress = (int) snippet.startValue;
        int rightProgress = (int) snippet.endValue;

        int maxRightPosition = findMaxRightProgress(snippetId, leftProgress);
        int maxPreviewTime = maxRightPosition - leftProgress;
        // Loop when the gap exceeds the audio length; e.g. left 4000, next clip at 24000, audio
        // 8000 gives a gap of 20000 > 8000, so the right edge moves to 24000. An equal gap doesn't
        // loop.
        boolean loop = maxRightPosition - leftProgress > (int) durationSize;
        if (loop) {
            rightProgress = maxRightPosition;
        }

        // The new item trims nothing (0 to full length), starts at volume 1, and stores its edges
        // in source time.
        addMusicToList(snippetId, audioItem.getPath(), audioItem.getDisplayName(), 0, (int) audioItem.getAudioDuration(), 1f, (int) toTimelinePosition(leftProgress), (int) toTimelinePosition(rightProgress), loop);
        if (loop) {
            snippetSeekBar.updateSnippet(snippetId, leftProgress, rightProgress);
        }
        refreshMusicButtons();
        if (BuildFlags.debugEnabled) {
            Logger.info("AddBGMusicActivity", "leftProgress:" + leftProgress);
            Logger.info("AddBGMusicActivity", "maxRightProgress:" + maxRightPosition);
            Logger.info("AddBGMusicActivity", "maxPreviewTime:" + maxPreviewTime);
        }
        // The item passed to the dialog is the one just stored under snippetId.
        showBgmEditDialog(snippetId, maxPreviewTime, musicMap.get(snippetId));
    }

    private int findMaxRightProgress(long position, int leftProgress) {
        // position is a snippet id and is excluded. Example: duration 30000, left 5000, other
        // clips at 2000 and 12000: only 12000 lies to the right, so 12000 is returned. Clips
        // starting exactly at leftProgress are ignored.
        long maxRight = duration;
        for (int i = 0; i < musicMap.size(); i++) {
            long position2 = musicMap.keyAt(i);
            if (position != position2) {
                long startTime = musicMap.valueAt(i).startTime;
                int progress = (int) toPlayerPosition(startTime);
                if (progress > leftProgress) {
                    maxRight = Math.min(maxRight, progress);
                }
            }
        }
        return (int) maxRight;
    }

    public void showVolumeDialog() {
        // onVolumeChanged only stores the value; the player receives it at the next play start in
        // the state listener.
        BgmVolumeDialog bgmVolumeDialog = new BgmVolumeDialog(this, getVideoPath(), volume, new BgmVolumeDialog.Callback() {
            @Override
            public void onVolumeChanged(float volume) {
                AddBGMusicActivity.this.volume = volume;
            }

            @Override
            public void onClosed() {
                refreshMusicButtons();
            }

            @Override
            public void onLoadFailed() {
                ToastUtils.show(R.string.durec_play_audio_error);
            }
        });

        bgmVolumeDialog.show();
    }

    private void showBgmEditDialog(final long position, int maxPreviewTime, final VideoEditInfo.MusicItem item) {
        final int maxDuration = maxPreviewTime;
        musicDialog = new BgmEditDialog(this, getVideoPath(), volume, editData.speedInfo != null ? editData.speedInfo.speedList : null, hasVideo, maxPreviewTime, item, new BgmEditDialog.Callback() {
            @Override
            public void onConfirmed(float editorVolume, float bgmVolume, boolean loopEnable, Pair<Integer, Integer> clip) {
                AddBGMusicActivity.this.volume = editorVolume;

                // The end is rebuilt from the stored start. E.g. start 5000, max 6000: a clip of
                // 3000 gives 8000, a clip of 8000 is capped at 11000, and loop gives 11000.
                int startPos = (int) AddBGMusicActivity.this.toPlayerPosition(item.startTime);

                int endPos = startPos + (clip.second - clip.first);
                if (loopEnable) {
                    endPos = startPos + maxDuration;
                } else {
                    endPos = Math.min(endPos, startPos + maxDuration);
                }
                snippetSeekBar.updateSnippet(position, startPos, endPos);
                // Edges go back to source time before the item is updated.
                int inPoint = (int) toTimelinePosition(startPos);
                int outPoint = (int) toTimelinePosition(endPos);
                updateMusic(position, clip.first, clip.second, inPoint, outPoint, bgmVolume, loopEnable);
            }

            @Override
            public void onDismissed(boolean loopEnable) {
                TrimReport.reportLoopMusic(loopEnable);
            }

            @Override
            public void onLoadFailed() {
                // Audio that fails to load is removed from both the map and the bar.
                removeMusic(position);
                ToastUtils.show(R.string.durec_play_audio_error);
            }
        });
        musicDialog.show();
    }

    private void refreshMusicButtons() {
        if (selectedSegment != null) {
            // A selected snippet with no stored item falls back to add mode.
            VideoEditInfo.MusicItem item = musicMap.get(selectedSegment.snippetId);
            if (item != null) {
                leftButton.setText(R.string.durec_edit_music);
                mp3NameText.setText(item.displayName);
                infoContainer.setVisibility(View.VISIBLE);
            } else {
                leftButton.setText(R.string.durec_add_music);
                mp3NameText.setText("");
                infoContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            leftButton.setText(R.string.durec_add_music);
            mp3NameText.setText("");
            infoContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void removeMusic(long position) {
        // The map, the bar and the selection are cleared together, so no stale id stays selected.
        musicMap.remove(position);
        snippetSeekBar.removeSnippetById(position);
        selectedSegment = null;
        refreshMusicButtons();
    }

    private void addMusicToList(long position, String path, String name, int rangeStart, int rangeEnd, float volume, int inPoint, int outPoint, boolean looping) {
        VideoEditInfo.MusicItem musicItem = new VideoEditInfo.MusicItem();
        musicItem.id = position;
        musicItem.displayName = name;
        musicItem.path = path;
        musicItem.rangeStart = rangeStart;
        musicItem.rangeEnd = rangeEnd;
        musicItem.volume = volume;
        musicItem.loop = looping;
        musicItem.startTime = inPoint;
        musicItem.endTime = outPoint;
        // put replaces any item already under the same id.
        musicMap.put(position, musicItem);
        Logger.info(TAG, "addMusicToList:" + musicItem.toString());
    }

    private void updateMusic(long position, int rangeStart, int rangeEnd, int inPoint, int outPoint, float volume, boolean looping) {
        VideoEditInfo.MusicItem musicItem = musicMap.get(position);
        // Unknown ids are ignored.
        if (musicItem != null) {
            musicItem.rangeStart = rangeStart;
            musicItem.rangeEnd = rangeEnd;
            musicItem.volume = volume;
            musicItem.loop = looping;
            musicItem.startTime = inPoint;
            musicItem.endTime = outPoint;
            Logger.info(TAG, "updateMusic" + musicItem.toString());
        }
    }

    private void onPreviewClick() {
        // The preview gets the holder's info object, not editData, filled with the sorted items
        // (null when there are none) and the video volume.
        VideoEditInfo info = EditInfoHolder.getEditInfo();
        if (info.musicInfo == null) {
            info.musicInfo = new VideoEditInfo.MusicInfo();
        }

        if (musicMap.size() > 0) {
            info.musicInfo.items = getSortedMusicItems();
        } else {
            info.musicInfo.items = null;
        }

        info.musicInfo.volume = volume;

        int length = renderNames.length;
        // A copy, so renderNames stays unchanged for the editing player.
        String[] previewRenders = Arrays.copyOf(renderNames, length + 1);
        previewRenders[length] = "BGMRender";
        VideoEditPreviewActivity.launch(this, info, previewRenders, 1, "addMusic", 14);
        TrimReport.reportPreviewVideo("music");
    }

    @Override
    protected void onSaveClicked() {
        saveAndFinish();
        TrimReport.reportConfirmVideo("music_edit");
    }

    private void saveAndFinish() {
        // An empty map is saved as null, not as an empty list. hasChanges() relies on this when
        // it compares against musicMap.
        if (musicMap.size() > 0) {
            editData.musicInfo.items = getSortedMusicItems();
        } else {
            editData.musicInfo.items = null;
        }

        // The video volume is saved next to the clips, and the whole edit info goes back to the
        // holder.
        editData.musicInfo.volume = volume;
        EditInfoHolder.setEditInfo(editData);
        finish();
    }

    @Override
    protected boolean hasChanges() {
        boolean hasChanged = false;
        // Exact float compare; any volume change counts.
        if (editData.musicInfo.volume != volume) {
            Logger.info(TAG, "audio volume different\n");
            Logger.info(TAG, "ori:" + editData.musicInfo.volume + "\n");
            Logger.info(TAG, "new:" + volume + "\n");
            hasChanged = true;
        } else if (editData.musicInfo.items != null) {
            // Element-wise equals matches only if the stored list has the same start order that
            // getSortedMusicItems produces.
            if (editData.musicInfo.items.size() == musicMap.size()) {
                List<VideoEditInfo.MusicItem> orgList = editData.musicInfo.items;
                List<VideoEditInfo.MusicItem> nwList = getSortedMusicItems();
                for (int i = 0; i < nwList.size(); i++) {
                    if (!orgList.get(i).equals(nwList.get(i))) {
                        Logger.info(TAG, "music content different\n");
                        Logger.info(TAG, "ori:" + orgList.get(i).toString() + "\n");
                        Logger.info(TAG, "new:" + nwList.get(i).toString() + "\n");
                        hasChanged = true;
                        return hasChanged;
                    }
                }
            } else {
                Logger.info(TAG, "music size different\n");
                Logger.info(TAG, "ori:" + editData.musicInfo.items.size() + "\n");
                Logger.info(TAG, "new:" + musicMap.size() + "\n");
                hasChanged = true;
                return hasChanged;
            }
        } else if (musicMap.size() > 0) {
            Logger.info(TAG, "add music different\n");
            hasChanged = true;
            return hasChanged;
        }

        return hasChanged;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog's preview audio, the thumbnail decoder and the music all stop while the
        // activity is in the background.
        if (musicDialog != null) {
            musicDialog.stopPreview();
        }
        if (thumbnailGrabber != null) {
            thumbnailGrabber.release();
        }
        if (musicPlayer != null) {
            musicPlayer.stopPlayback();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (thumbnailGrabber != null) {
            thumbnailGrabber.releaseThumbGrabber();
        }
        if (musicPlayer != null) {
            musicPlayer.stopPlayback();
        }
        if (handler != null) {
            // quitSafely lets already-due thumbnail messages run, then ends the thread.
            handler.getLooper().quitSafely();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.durec_add_music;
    }

    @Override
    protected int getSaveButtonTextResId() {
        return R.string.durec_common_ok;
    }

    @Override
    public String getActivityAlias2() {
        return "添加背景音乐页面";
    }

    // Loads timeline thumbnails off the main thread
    private class ImageHandler extends Handler {

        ImageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            final VideoThumbnailList.ThumbnailHolder holder = (VideoThumbnailList.ThumbnailHolder) msg.obj;

            int arg = msg.arg1;
            final ThumbnailGrabber videoRender = thumbnailGrabber;
            if (videoRender != null) {
                // The position is spread evenly over duration, then converted to source time and
                // multiplied by 1000 for the grabber; e.g. duration 10000, count 5, what 3 gives
                // 4000.
                int playerPosition = (int) (duration * (what - 1) / arg);
                long position = toTimelinePosition(playerPosition) * 1000L;
                final Bitmap bitmap = videoRender.getThumbnailBitmapAt(position, false);
                if (bitmap != null) {
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The holder may have been rebound during decoding, so the bitmap is
                            // set only if its adapter position still equals the requested one.
                            if (holder.getAdapterPosition() == what) {
                                holder.imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        }
    }

    private int dpToPx(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /**
     * The video path travels as "extra_video_path"; CLEAR_TOP and NEW_TASK allow starting from a
     * non-activity context.
     */
    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, AddBGMusicActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Source time to output time, clamped to [0, duration]; without editData the value passes
     * through unchanged and unclamped.
     */
    private long toPlayerPosition(long timePosition) {
        long playerPosition = timePosition;
        if (editData != null) {
            playerPosition = EditTimeUtils.toOutputTime(editData, timePosition);
            if (playerPosition < 0)
                playerPosition = 0;
            if (playerPosition > duration) {
                playerPosition = duration;
            }
        }
        return playerPosition;
    }

    /**
     * Output time to source time, with no clamping; without editData it is the identity.
     */
    private long toTimelinePosition(long playerPosition) {
        long timePosition = playerPosition;
        if (editData != null) {
            timePosition = EditTimeUtils.toSourceTime(editData, playerPosition);
        }
        return timePosition;
    }
}
