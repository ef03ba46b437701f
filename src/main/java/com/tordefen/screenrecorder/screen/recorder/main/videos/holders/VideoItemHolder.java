/*
 * Binds one video card into a list row and routes three taps. bind stores the card's data, shows
 * delete only when the card allows it, loads the thumbnail and title, applies the batch-mode look
 * and records a show event. A container tap starts the card's jump action and reports it. The
 * share button opens a text share of the title plus the jump action's data. The delete button
 * clears a setting derived from the card and asks the listener to remove the row. Only the
 * container tap checks batch mode itself.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalDetailsReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.VideoAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CloudVideoCard;
import com.tordefen.screenrecorder.screen.recorder.utils.SignatureChannel;

public class VideoItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private VideoAdapter adapter;
    /**
     * Set through setListener. While it is null, delete still clears the setting, but no row is
     * removed.
     */
    private VideoAdapter.ItemClickListener listener;

    private View container;
    private ImageView thumb;
    private View cover;
    private TextView title;
    private ImageView shareButton;
    private ImageView deleteButton;
    private View itemCover;
    private View itemFrame;

    private CloudVideoCard.VideoCardData data;

    public VideoItemHolder(View itemView, VideoAdapter adapter) {
        super(itemView);

        context = itemView.getContext();
        this.adapter = adapter;
        container = itemView.findViewById(R.id.durec_video_container);
        thumb = itemView.findViewById(R.id.video_thumb_view);
        cover = itemView.findViewById(R.id.video_thumb_cover);
        title = itemView.findViewById(R.id.video_title);
        shareButton = itemView.findViewById(R.id.video_share);
        deleteButton = itemView.findViewById(R.id.video_delete);
        itemCover = itemView.findViewById(R.id.video_item_cover);
        itemFrame = itemView.findViewById(R.id.video_item_frame);

        container.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            playVideo();
        } else if (v == shareButton) {
            shareVideo();
        } else if (v == deleteButton) {
            deleteVideo();
        }
    }

    private void playVideo() {
        if (adapter.isInBatchMode()) {
            return;
        }

        // A card without a jump action can be neither opened nor shared.
        if (data != null && data.jumpAction != null) {
            data.jumpAction.startActivity(context);
            // Reports the jump action's data, falling back to its action string when the data is
            // empty.
            LocalDetailsReport.reportBannerClick(TextUtils.isEmpty(data.jumpAction.data) ? data.jumpAction.action : data.jumpAction.data);
        }
    }

    private void shareVideo() {
        if (data != null && data.jumpAction != null) {
            // For example, title "Demo" with jump data "x" gives "Demo x". Empty jump data still
            // leaves the trailing space.
            String shareUrl = data.title + " " + data.jumpAction.data;
            MediaNavigator.shareText(context, shareUrl, new ShareDialog.ShareDialogListener() {
                @Override
                public void onShared(String shareType, String extra) {
                    // Prefixes the chosen share type, so a type "mail" is reported as
                    // "homepage_mail".
                    LocalDetailsReport.reportVideoBannerShare("homepage_" + shareType);
                }

                @Override
                public void onDismissed() {
                    // do nothing
                }
            });
            // Reported once per tap, whether or not onShared fires later.
            LocalDetailsReport.reportVideoBannerShareClick();
        }
    }

    private void deleteVideo() {
        if (data != null) {
            int position = getAdapterPosition();
            // A value of -1 means the holder has no adapter position, so nothing is cleared or
            // removed.
            if (position != -1) {
                // The key is a hash of the card data's toString output.
                AppSettings.setVersionChecked(SignatureChannel.hashString(data.toString()), false);
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        }
    }

    public void bind(CardItem item, int position) {
        data = (CloudVideoCard.VideoCardData) item.getData();

        if (data.canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        ImageLoader.with(context)
                .load(data.thumbUrl)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(thumb);

        title.setText(data.title);

        // Batch mode greys the row and disables the title, share and delete. The else branch
        // resets each of these views for recycled holders.
        if (adapter.isInBatchMode()) {
            itemCover.setBackgroundColor(context.getResources().getColor(R.color.durec_cloud_video_item_disabled_color));
            cover.setVisibility(View.VISIBLE);
            itemFrame.setVisibility(View.GONE);
            title.setEnabled(false);
            shareButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            itemCover.setBackgroundResource(R.drawable.durec_local_card_item_bg);
            cover.setVisibility(View.GONE);
            itemFrame.setVisibility(View.VISIBLE);
            title.setEnabled(true);
            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }

        // Called on every bind, so rebinding the same item reports again.
        LocalDetailsReport.reportPendingShow(item, "vid_banner_show");
    }

    public void setListener(VideoAdapter.ItemClickListener listener) {
        this.listener = listener;
    }
}
