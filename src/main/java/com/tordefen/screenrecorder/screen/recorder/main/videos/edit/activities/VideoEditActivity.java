package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.ExoPlayerWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.VideoCutter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.VideoEditor;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.AddCaptionActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.crop.CropVideoActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.AddIntroOrOutroActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music.AddBGMusicActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.picture.AddBGPictureActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.rotate.RotateVideoActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.speed.SpeedVideoActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.trim.TrimVideoActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.ui.VideoEditProgressView;
import com.tordefen.screenrecorder.screen.recorder.media.util.ExceptionUtil;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

/**
 * The editor of one video: shows it with all edits made so far, opens the tool screens, and saves
 * the edited video. The edits live in EditInfoHolder, which starts empty for each launch.
 */
public class VideoEditActivity extends BaseActivity implements EditToolAdapter.OnToolClickListener {
    private static final String[] RENDERERS = {"CropRender", "RotateRender", "BackgroundRender",
            "BGMRender", "SubtitleRender", "WaterMarkRender"};
    // trim, cut, speed and intro/outro
    private static final int TIME_RENDER_FLAGS = 2 | 4 | 8 | 16;

    private String videoPath;
    private VideoEditPlayer player;
    private View loadingView;
    private VideoEditProgressView progressView;
    private VideoEditor editor;
    private boolean firstResume = true;

    public static void launchForVideo(Context context, String videoPath, String from) {
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.putExtra("from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoPath = getIntent().getStringExtra("extra_video_path");
        if (TextUtils.isEmpty(videoPath)) {
            ToastUtils.showLong(R.string.durec_failed_to_edit_video);
            finish();
            return;
        }
        if (savedInstanceState == null) {
            VideoEditInfo info = new VideoEditInfo();
            info.videoPath = videoPath;
            info.watermark = new VideoEditInfo.WatermarkInfo();
            info.watermark.enabled = AppSettings.isWatermarkEnabled();
            EditInfoHolder.setEditInfo(info);
        }
        setContentView(R.layout.durec_video_edit_activity);
        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_common_edit);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        TextView saveButton = findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.durec_common_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVideo();
            }
        });
        loadingView = findViewById(R.id.edit_video_loading);
        RecyclerView tools = findViewById(R.id.edit_video_tools);
        tools.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tools.setAdapter(new EditToolAdapter(EditToolItems.createItems(), this));
        initPlayer();
        TrimReport.reportEditPage();
    }

    private void initPlayer() {
        player = findViewById(R.id.edit_video_player);
        player.setAutoHide(false);
        player.enableRenderers(RENDERERS);
        player.setTimeRenderFlags(TIME_RENDER_FLAGS);
        player.addPreparedListener(new ExoPlayerWrapper.OnPreparedListener() {
            @Override
            public void onPrepared(ExoPlayerWrapper mp) {
                loadingView.setVisibility(View.GONE);
            }
        });
        player.addErrorListener(new ExoPlayerWrapper.OnErrorListener() {
            @Override
            public boolean onError(ExoPlayerWrapper mp, Exception e) {
                loadingView.setVisibility(View.GONE);
                ToastUtils.showLong(R.string.durec_failed_to_edit_video);
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player == null) {
            return;
        }
        // A tool screen may have changed the edits, so the player always shows the stored ones.
        player.setVideoEditPlayerInfo(EditInfoHolder.getEditInfo());
        if (firstResume) {
            firstResume = false;
            loadingView.setVisibility(View.VISIBLE);
            player.setVideoPath(videoPath);
        } else {
            player.reset();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editor != null) {
            editor.release();
        }
    }

    @Override
    public void onToolClick(int id, int position, View itemView) {
        switch (id) {
            case 1000:
                TrimVideoActivity.start(this, videoPath, 1);
                break;
            case 1001:
                TrimVideoActivity.start(this, videoPath, 0);
                break;
            case 1002:
                AddBGMusicActivity.start(this, videoPath);
                break;
            case 1003:
                AddCaptionActivity.launch(this, videoPath);
                break;
            case 1004:
                AddBGPictureActivity.start(this, videoPath);
                break;
            case 1005:
                CropVideoActivity.launch(this, videoPath);
                break;
            case 1006:
                RotateVideoActivity.start(this, videoPath);
                break;
            case 1007:
                SpeedVideoActivity.start(this, videoPath);
                break;
            case 1008:
                AddIntroOrOutroActivity.launch(this, videoPath);
                break;
            default:
                break;
        }
    }

    private void saveVideo() {
        if (editor != null) {
            return;
        }
        player.pauseAll();
        try {
            editor = new VideoEditor(videoPath, "edit");
        } catch (ExceptionUtil.UnsupportedFileException e) {
            ToastUtils.showLong(R.string.durec_failed_to_edit_video);
            return;
        }
        if (progressView == null) {
            progressView = new VideoEditProgressView(this);
            progressView.setProgressText(R.string.durec_share_saving);
            progressView.setOnCancelClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editor != null) {
                        editor.release();
                    }
                }
            });
            ((ViewGroup) findViewById(R.id.root)).addView(progressView);
        }
        VideoCutter.cutVideo(this, videoPath, EditInfoHolder.getEditInfo(), editor, progressView,
                new VideoCutter.CutCallback() {
                    @Override
                    public void onSuccess() {
                        editor = null;
                        finish();
                    }

                    @Override
                    public void onFinished() {
                        editor = null;
                    }
                });
    }

    @Override
    public String getActivityAlias2() {
        return "视频编辑页面";
    }
}
