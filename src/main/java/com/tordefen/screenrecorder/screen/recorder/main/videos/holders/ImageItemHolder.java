/*
 * Binds one image card into a list row and handles two taps. bind stores the card's data, shows
 * the delete button only for deletable cards, loads the thumbnail, applies the batch-mode look and
 * then records a show event. A tap on the image runs whichever of the card's jump and send actions
 * exist and reports them. A tap on delete clears a setting derived from the card and asks the
 * listener to remove the row. Both taps do nothing in batch mode or before the first bind.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalDetailsReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.VideoAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CloudImageCard;
import com.tordefen.screenrecorder.screen.recorder.utils.SignatureChannel;

public class ImageItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private VideoAdapter adapter;
    /**
     * Set through setListener. While it is null, delete still clears the setting, but no row is
     * removed.
     */
    private VideoAdapter.ItemClickListener listener;

    private View container;
    private ImageView image;
    private View cover;
    private ImageView deleteButton;
    private View itemCover;

    private CloudImageCard.ImageCardData data;

    public ImageItemHolder(View itemView, VideoAdapter adapter) {
        super(itemView);

        context = itemView.getContext();
        this.adapter = adapter;
        container = itemView.findViewById(R.id.image_card_container);
        image = itemView.findViewById(R.id.image_card_image);
        cover = itemView.findViewById(R.id.image_cover);
        deleteButton = itemView.findViewById(R.id.image_card_delete);
        itemCover = itemView.findViewById(R.id.image_item_cover);

        container.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            shareItems();
        } else if (v == deleteButton) {
            deleteItem();
        }
    }

    private void shareItems() {
        if (adapter.isInBatchMode()) {
            return;
        }

        if (data != null) {
            IntentFactory.IntentData jumpAction = data.jumpAction;
            IntentFactory.IntentData sendAction = data.sendAction;

            // With neither action present, nothing is started and no click is reported.
            if (jumpAction != null || sendAction != null) {
                StringBuilder sb = new StringBuilder();
                if (jumpAction != null) {
                    jumpAction.startActivity(context);
                    // The report text uses the jump action's data, or its action when that data is
                    // empty. The send action's data is appended with no separator, so jump data
                    // "a" followed by send data "b" gives "ab".
                    sb.append(TextUtils.isEmpty(jumpAction.data) ? jumpAction.action : jumpAction.data);
                }

                if (sendAction != null) {
                    sendAction.sendBroadcast(context);
                    sb.append(sendAction.data);
                }

                LocalDetailsReport.reportPicBannerClick(sb.toString());
            }
        }
    }

    private void deleteItem() {
        if (adapter.isInBatchMode()) {
            return;
        }

        if (data != null) {
            int position = getAdapterPosition();
            // A value of -1 means the holder has no adapter position, for example while it is
            // being removed, so nothing is cleared or removed.
            if (position != -1) {
                // The key is a hash of the card data's toString output, so it depends on how that
                // data renders as text.
                AppSettings.setVersionChecked(SignatureChannel.hashString(data.toString()), false);
                if (listener != null) {
                    listener.onDelete(position);
                }
            }
        }
    }

    public void bind(CardItem item, int position) {
        data = (CloudImageCard.ImageCardData) item.getData();

        // The casted data must be non-null because its fields are read directly. A different data
        // type fails at the cast above.
        if (data.canDelete) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        ImageLoader.with(context)
                .load(data.thumbUrl)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(image);

        // Batch mode also disables the delete button. The else branch resets every view it
        // touches, so a recycled holder does not keep a stale look.
        if (adapter.isInBatchMode()) {
            cover.setVisibility(View.VISIBLE);
            itemCover.setBackgroundColor(context.getResources().getColor(R.color.durec_cloud_video_item_disabled_color));
            deleteButton.setEnabled(false);
        } else {
            cover.setVisibility(View.GONE);
            itemCover.setBackgroundResource(R.drawable.durec_local_card_item_bg);
            deleteButton.setEnabled(true);
        }

        // Called on every bind, including rebinds of the same item.
        LocalDetailsReport.reportPendingShow(item, "pic_banner_show");
    }

    public void setListener(VideoAdapter.ItemClickListener listener) {
        this.listener = listener;
    }
}
