/*
 * Holds one entry card row made of a 16:9 thumbnail sized to the screen width and a title. bind
 * loads the NextActivityInfo's image through ImageLoader, times the load from bind until it
 * succeeds or fails, reports that duration, and sets the title. A tap on the thumbnail opens the
 * live page for the bound entry and reports the click, and each holder created calls
 * AthenaEventReporter.showLiveCard once.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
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
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next.NextActivityResponse.NextActivityInfo;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class LiveFeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private ImageView thumbnailView;
    private ViewGroup livingIconContainer;
    private TextView userNameView;
    private ImageView avatarView;
    private TextView titleView;
    private ImageView broadcasterIconView;
    private TextView gameNameView;

    private Context context;
    private NextActivityInfo entry;
    private long bindTimeMillis;

    private static boolean isFirstLoad = true;

    public LiveFeedViewHolder(View itemView) {
        super(itemView);
        context = itemView.getContext();
        thumbnailView = itemView.findViewById(R.id.live_video_feed_thumbnail);
        thumbnailView.setOnClickListener(this);
        // Width is the real screen width minus the item margin, and height is 9/16 of that with
        // integer division; a 1080 pixel screen with a 32 pixel margin gives 1048 by 589.
        int imageWidth = DeviceUtils.getRealScreenWidth(context)
                - context.getResources().getDimensionPixelOffset(R.dimen.durec_local_video_item_margin);
        int imageHeight = imageWidth * 9 / 16;
        // These new layout params replace any the layout file set for the thumbnail.
        thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));

        livingIconContainer = itemView.findViewById(R.id.live_video_feed_living_icon);
        userNameView = itemView.findViewById(R.id.live_video_feed_user_name);
        avatarView = itemView.findViewById(R.id.live_video_feed_avatar);
        titleView = itemView.findViewById(R.id.live_video_feed_title);
        gameNameView = itemView.findViewById(R.id.live_video_feed_game_name);
        broadcasterIconView = itemView.findViewById(R.id.live_video_feed_live_broadcaster_icon);
        // Called once per holder creation, not per bind, so recycled holders do not report again.
        AthenaEventReporter.showLiveCard();
    }

    public void bind(NextActivityInfo data) {
        entry = data;
        // The listener reads this field when the load ends, so a rebind before an earlier load
        // finishes also restarts the timing that earlier load reports.
        bindTimeMillis = System.currentTimeMillis();
        ImageLoader.with(context)
                .asBitmap()
                .load(data.imageUrl)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        LiveReport.reportFeedPicDuration(System.currentTimeMillis() - bindTimeMillis);
                        // Returning false lets Glide go on to show the error drawable; the success
                        // callback does the same for the loaded bitmap.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        LiveReport.reportFeedPicDuration(System.currentTimeMillis() - bindTimeMillis);
                        return false;
                    }
                })
                .placeholder(R.drawable.durec_live_video_feed_placeholder)
                .error(R.drawable.durec_live_video_feed_placeholder)
                .into(thumbnailView);
        titleView.setText(data.title);
    }

    @Override
    public void onClick(View v) {
        // Before the first bind there is no entry, so a tap does nothing.
        if (entry != null) {
            AthenaUtils.openLivePage(context, entry);
            AthenaEventReporter.clickLiveCard();
        }
    }

}
