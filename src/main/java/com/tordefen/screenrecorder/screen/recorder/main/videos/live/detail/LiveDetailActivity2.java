/*
 * Turns a video id from the launching intent into a LiveVideoInfo, hands it to LiveDetailActivity
 * and finishes. onCreate reads the extras and finishes at once when the id is empty. Otherwise it
 * binds the loading and retry views, creates the handler and starts loadLiveInfo. LiveInfoTask
 * runs on a new thread and makes blocking calls for the video, its channel and donate info. It
 * then writes the liveInfo field and reports through sendResult. On failure the handler, on the
 * onCreate thread, shows the retry layout, whose refresh button starts the whole load again.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YoutubeApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.DonateInfoFetcher;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.ChannelInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo2;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class LiveDetailActivity2 extends BaseActivity {

    private View loadingView;
    private View retryView;
    private View refreshButton;

    private Handler handler;

    private String videoId;
    /**
     * Overwritten by readExtras, which also falls back to true when the intent lacks the extra.
     */
    private boolean isLiving = true;
    /**
     * Read from the intent with 200 as the fallback, and copied unchanged into the channel info.
     */
    private int userIdentity;
    private String liveChatId;

    /**
     * Written by LiveInfoTask on its worker thread. The handler reads it only after message 1
     * arrives, so it must be set before that message is posted.
     */
    private LiveVideoInfo liveInfo;

    @Override
    public String getActivityAlias2() {
        return "live-route";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info("ldv2", "onCreate");
        // A missing id ends the activity before any layout, view or handler exists. The return
        // keeps the load from starting.
        try{
            readExtras();
        }catch (VideoIdException e){
            Logger.info("ldv2", "parse error"+e.getMessage());
            finish();
            return;
        }
        setContentView(R.layout.durec_live_detail_activity2);
        // Must follow setContentView, because it binds views from that layout. loadLiveInfo and the
        // handler both use those views.
        initViews();
        // Created before loadLiveInfo so the worker's result has a receiver. It runs on the looper of
        // the thread calling onCreate. Message 0 shows the retry layout; message 1 forwards
        // liveInfo and finishes. A result that comes after the user left the screen is dropped.
        handler = new Handler(Looper.myLooper()){
            @Override
            public void handleMessage(Message msg) {
                if(isFinishing() || isDestroyed()){
                    return;
                }
                if(msg.what==0){
                    Logger.info("ldv2", "error");
                    loadingView.setVisibility(View.GONE);
                    retryView.setVisibility(View.VISIBLE);
                }else if(msg.what==1){
                    Logger.info("ldv2", "success");
                    Bundle extras = new Bundle();
                    extras.putParcelable("liveInfo", liveInfo);
                    LiveDetailActivity.start(LiveDetailActivity2.this, extras);
                    finish();
                }
            }
        };
        loadLiveInfo();
    }

    private void initViews() {
        loadingView = findViewById(R.id.live_loading);
        retryView = findViewById(R.id.live_retry_layout);
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLiveInfo();
            }
        });
    }

    /**
     * Each call resets the loading state and starts a separate thread. Nothing stops an earlier
     * task, so repeated refresh taps run several loads, and each posts its own result.
     */
    private void loadLiveInfo() {
        loadingView.setVisibility(View.VISIBLE);
        retryView.setVisibility(View.GONE);
        new Thread(new LiveInfoTask()).start();
    }

    /**
     * Called from the worker thread. Code 0 means a failed lookup and 1 means liveInfo is filled;
     * the handler ignores any other code.
     */
    private void sendResult(int code){
        if(handler!=null){
            handler.sendEmptyMessage(code);
        }
    }

    /**
     * Only videoId is required: null or empty throws. liveChatId may stay null, and the other two
     * extras fall back to true and 200.
     */
    private void readExtras() throws VideoIdException {
        Intent intent = getIntent();
        videoId = intent.getStringExtra("videoId");
        if(TextUtils.isEmpty(videoId)){
            throw new VideoIdException("video Id is empty");
        }
        isLiving = intent.getBooleanExtra("isLiving", true);
        liveChatId = intent.getStringExtra("liveChatId");
        userIdentity = intent.getIntExtra("userIdentity", 200);

    }

    /**
     * Checked exception whose only job here is to tell onCreate that the id is missing.
     */
    private static class VideoIdException extends Exception {
        VideoIdException(String message) {
            super(message);
        }
    }

    /**
     * Three lookups run in a chain: the video info, its channel id, then the channel info. Each
     * one gates the next, and each failure branch sends 0 and returns at once, so a completed run
     * posts a single result.
     */
    private class LiveInfoTask implements Runnable{

        @Override
        public void run() {
            Logger.info("ldv2", "LiveVideoInfoGenerateTask start");

            LiveVideoInfo liveVideoInfo = new LiveVideoInfo();
            liveVideoInfo.type = 1;
            liveVideoInfo.platform = 0;
            liveVideoInfo.videoId = videoId;
            liveVideoInfo.isLiving = isLiving;
            // liveChatId is stored in extraInfo as is, possibly null.
            liveVideoInfo.extraInfo = liveChatId;
            //  1.视频基本信息
            LiveVideoInfo2 youtubeVideoInfo = YoutubeApiClient.getVideoInfo(videoId);
            if(youtubeVideoInfo==null){
                sendResult(0);
                return;
            }
            Logger.info("ldv2", "get youtubeVideoInfo success");
            liveVideoInfo.videoTitle = youtubeVideoInfo.title;
            liveVideoInfo.videoThumbnails = youtubeVideoInfo.thumbnailUrl;
            String channelId = youtubeVideoInfo.channelId;
            // The channel id drives both the channel lookup and the donate fetch, so it must be
            // present.
            if(channelId==null){
                sendResult(0);
                return;
            }
            YoutubeApiClient.ChannelInfo youtubeChannelInfo = YoutubeApiClient.getChannelInfo(channelId);
            if(youtubeChannelInfo==null){
                sendResult(0);
                return;
            }
            Logger.info("ldv2", "get channelInfo success");
            //  2.channel基本信息
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.channelId = youtubeChannelInfo.channelId;
            channelInfo.channelName = youtubeChannelInfo.title;
            channelInfo.avatarUrl = youtubeChannelInfo.thumbnailUrl;
            channelInfo.description = youtubeChannelInfo.description;
            channelInfo.subscribeHidden = youtubeChannelInfo.subscriberCountHidden;
            channelInfo.subscribeCount = youtubeChannelInfo.subscriberCount;
            channelInfo.userIdentity = userIdentity;
            // The donate result is stored whatever it is. Unlike the lookups above, it never leads
            // to a failure result.
            channelInfo.donateInfo = DonateInfoFetcher.fetchDonateInfoSync(channelId);
            liveVideoInfo.channelInfo = channelInfo;
            // Assigned before sendResult(1) so that the handler forwards the finished object.
            liveInfo = liveVideoInfo;
            sendResult(1);
        }
    }
}
