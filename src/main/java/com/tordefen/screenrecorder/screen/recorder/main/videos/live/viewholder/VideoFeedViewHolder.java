/*
 * Binds one LiveVideoInfo into a feed row: a 16:9 thumbnail, a live badge, a streamer icon, the
 * avatar, the title, the channel name and the game name. bind stores the video, tags the thumbnail
 * with its list position, and loads both images through ImageLoader, timing the thumbnail load for
 * LiveReport. A thumbnail tap reports the click and opens LiveDetailActivity, first showing a
 * warning dialog while on the network type this class treats as mobile data; an avatar tap opens
 * ChannelVideosActivity. The source value set by setSource decides show reporting, the click label
 * suffix and the request code, and the static showMobileWarning is shared by all holders, so
 * accepting the warning once silences it everywhere afterwards.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.viewholder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.LiveShowReporter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.ChannelVideosActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.LiveDetailActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

public class VideoFeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context context;
    private ImageView thumbnail;
    private ViewGroup livingIcon;
    private ImageView avatarView;
    private ImageView broadcasterIcon;
    private TextView userNameView;
    private TextView titleView;
    private TextView gameNameView;

    private LiveVideoInfo video;

    private CustomDialog warningDialog;
    /**
     * Static, so it is shared by every instance; once the dialog's watch button sets it false, it
     * stays false for as long as the class stays loaded.
     */
    private static boolean showMobileWarning = true;
    /**
     * Set at the start of each bind and read by the thumbnail request's callbacks to compute the
     * load time.
     */
    private long loadStartTime;
    /**
     * Defaults to -1. Value 0 gives the "streamer" click label and request code 10, value 1
     * enables show reporting in bind, and any other value is labelled "feed".
     */
    private int source = -1;

    public static VideoFeedViewHolder create(ViewGroup parent) {
        return new VideoFeedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_live_video_feed_item, parent, false));
    }

    public VideoFeedViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        thumbnail = itemView.findViewById(R.id.live_video_feed_thumbnail);
        thumbnail.setOnClickListener(this);
        // The thumbnail spans the screen width minus the item margin, and its height is taken from
        // that at 16:9 by integer division; e.g. a 1048 px width gives 1048 * 9 / 16 = 589 px.
        int thumbnailWidth = DeviceUtils.getRealScreenWidth(context) - context.getResources().getDimensionPixelOffset(R.dimen.durec_local_video_item_margin);
        int thumbnailHeight = thumbnailWidth * 9 / 16;
        RelativeLayout.LayoutParams thumbnailParams = new RelativeLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
        thumbnail.setLayoutParams(thumbnailParams);

        livingIcon = itemView.findViewById(R.id.live_video_feed_living_icon);
        userNameView = itemView.findViewById(R.id.live_video_feed_user_name);
        avatarView = itemView.findViewById(R.id.live_video_feed_avatar);
        avatarView.setOnClickListener(this);
        titleView = itemView.findViewById(R.id.live_video_feed_title);
        gameNameView = itemView.findViewById(R.id.live_video_feed_game_name);
        broadcasterIcon = itemView.findViewById(R.id.live_video_feed_live_broadcaster_icon);
    }

    public void bind(LiveVideoInfo video, int position) {
        this.video = video;
        // The live badge uses GONE, which removes its space; the broadcaster icon below uses
        // INVISIBLE, which keeps the row layout fixed.
        livingIcon.setVisibility(this.video.isLiving ? View.VISIBLE : View.GONE);
        // Uses the same hundreds rule as ChannelInfo.isStreamer: an identity from 200 to 299 shows
        // the icon. It reads channelInfo directly, so bind expects it to be set.
        broadcasterIcon.setVisibility(isStreamerType(video.channelInfo.userIdentity) ? View.VISIBLE : View.INVISIBLE);

        loadStartTime = System.currentTimeMillis();
        ImageLoader.with(context).asBitmap().load(video.videoThumbnails)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        LiveReport.reportFeedPicDuration(System.currentTimeMillis() - loadStartTime);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        LiveReport.reportFeedPicDuration(System.currentTimeMillis() - loadStartTime);
                        return false;
                    }
                })
                .placeholder(R.drawable.durec_live_video_feed_placeholder)
                .error(R.drawable.durec_live_video_feed_placeholder)
                .into(thumbnail);

        ImageLoader.with(context).asBitmap().load(video.channelInfo.avatarUrl)
                .placeholder(R.drawable.durec_live_default_icon_big)
                .error(R.drawable.durec_live_default_icon_big)
                .into(avatarView);
        titleView.setText(video.videoTitle);
        userNameView.setText(video.channelInfo.channelName);
        gameNameView.setText(video.channelInfo.gameName);
        // The position is kept as a view tag because onClick has no other access to it; it is
        // unboxed there from Integer.
        thumbnail.setTag(R.id.live_video_feed_click_position, position);

        // Runs on every bind, so a recycled row that is bound again is reported again.
        if (source == 1) {
            LiveShowReporter.reportShow(this.video);
        }
    }

    private boolean isStreamerType(int userIdentity) {
        return (userIdentity / 100) == 2;
    }

    /**
     * Both setters return this, so calls can be chained after create.
     */
    public VideoFeedViewHolder setAvatarEnabled(boolean enabled) {
        avatarView.setEnabled(enabled);
        return this;
    }

    public VideoFeedViewHolder setSource(int source) {
        this.source = source;
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view == thumbnail) {
            if (video != null) {
                // The click is reported before the network check, so it counts even when the
                // warning dialog is then cancelled.
                reportClick(video, (Integer) thumbnail.getTag(R.id.live_video_feed_click_position), source);
                if (isOnMobileData(context) && showMobileWarning) {
                    showMobileDialog(context);
                } else {
                    openDetail();
                }
            }
        } else if (view == avatarView) {
            openChannel();
        }
    }

    /**
     * Builds the label as language_gameId_live-or-video_channelName_position_streamer-or-feed;
     * e.g. language L, game 12, a live video, channel C and position 3 from the feed give
     * "L_12_live_C_3_feed".
     */
    private void reportClick(LiveVideoInfo video, int position, int source) {
        StringBuilder builder = new StringBuilder();
        builder.append(DuRecorderApplication.getAppContext().getResources().getString(R.string.durec_current_language))
                .append("_");
        builder.append(video.channelInfo.gameId).append("_");
        if(video.isLiving) {
            builder.append("live");
        } else {
            builder.append("video");
        }
        builder.append("_");
        builder.append(video.channelInfo.channelName).append("_");
        builder.append(position);
        if (source == 0) {
            builder.append("_").append("streamer");
        } else {
            builder.append("_").append("feed");
        }
        LiveReport.reportVideoClick(builder.toString());
    }

    private void openDetail() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("liveInfo", video);
        int requestCode = -1;
        // Only source 0 passes request code 10 to startWithFrom; every other source passes -1.
        if (source == 0) {
            requestCode = 10;
        }
        LiveDetailActivity.startWithFrom(context, bundle, requestCode);
    }

    private void openChannel() {
        ChannelVideosActivity.start(context, video.channelInfo);
    }

    private boolean isOnMobileData(Context context) {
        // Both conditions must hold: a network must be available, and its type code from
        // NetworkUtils must equal 4.
        return NetworkUtils.isNetworkAvailable(context, true) && NetworkUtils.getNetworkType(context) == 4;
    }

    private void showMobileDialog(Context context) {
        // The dialog is built once per holder and then reused. Its buttons call openDetail, which
        // reads the video field at tap time, so the video opened is whichever one is bound at that
        // moment.
        if (warningDialog == null) {
            View warningView = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
            ImageView iconImg = warningView.findViewById(R.id.emoji_icon);
            TextView titleText = warningView.findViewById(R.id.emoji_title);
            TextView warningText = warningView.findViewById(R.id.emoji_message);
            titleText.setVisibility(View.GONE);

            iconImg.setImageResource(R.drawable.durec_emoji_dialog_warn);
            warningText.setText(R.string.durec_mobile_network_watch_video_prompt);
            warningDialog = new CustomDialog.Builder(context)
                    .setCustomView(warningView)
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Logger.info("lvvdhldr", "cancel......");
                        }
                    })
                    .setPositiveButton(R.string.durec_common_watch, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.info("lvvdhldr", "positive click......");
                            // Cleared before opening the detail screen, so later thumbnail taps in
                            // any holder skip the dialog.
                            showMobileWarning = false;
                            openDetail();
                            warningDialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Logger.info("lvvdhldr", "Negative click......");
                            warningDialog.dismiss();
                        }
                    })
                    .build();
        }
        warningDialog.show();
    }
}
