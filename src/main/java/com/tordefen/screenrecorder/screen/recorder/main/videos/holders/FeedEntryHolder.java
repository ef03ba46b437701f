/*
 * Binds one entrance card into a list row. bind stores the card's data, loads its thumbnail, fills
 * in fixed title and description strings, and dims or restores the row depending on whether the
 * shared adapter is in batch mode. Tapping the container opens the video feed screen, but only
 * outside batch mode and only after bind has stored data.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.VideoFeedActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.VideoAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.FeedEntranceCard;

public class FeedEntryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private VideoAdapter adapter;

    private View container;
    private ImageView thumb;
    private View cover;
    private TextView title;
    private TextView desc;

    private View itemCover;
    private View itemFrame;

    /**
     * Stays null until the first bind, so a tap before binding does nothing.
     */
    private FeedEntranceCard.FeedCardData data;

    public FeedEntryHolder(View itemView, VideoAdapter adapter) {
        super(itemView);

        context = itemView.getContext();
        this.adapter = adapter;
        container = itemView.findViewById(R.id.feed_container);
        thumb = itemView.findViewById(R.id.feed_thumb_view);
        cover = itemView.findViewById(R.id.feed_thumb_cover);
        title = itemView.findViewById(R.id.feed_title);
        desc = itemView.findViewById(R.id.feed_desc);
        itemCover = itemView.findViewById(R.id.feed_item_cover);
        itemFrame = itemView.findViewById(R.id.feed_item_frame);

        // Only the container is wired, and onClick compares the clicked view against it, so no
        // other child view triggers an action.
        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == container) {
            openFeed();
        }
    }

    private void openFeed() {
        // Checked at click time rather than bind time, so switching into batch mode blocks
        // navigation even before the rows are rebound.
        if (adapter.isInBatchMode()) {
            return;
        }

        if (data != null) {
            // The same fixed source tag is passed for every card, and the card's own data is not
            // forwarded to the feed screen.
            VideoFeedActivity.start(context, "homePage");
        }
    }

    public void bind(CardItem item, int position) {
        this.data = (FeedEntranceCard.FeedCardData) item.getData();

        ImageLoader.with(context)
                .load(this.data.thumbUrl)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(thumb);

        title.setText(context.getString(R.string.durec_feed_entrance_card_title));
        desc.setText(context.getString(R.string.durec_feed_entrance_card_desc));

        // Batch mode greys the row with a disabled colour, shows the cover, hides the frame and
        // disables both texts. The else branch resets each of these views, so a recycled holder
        // never keeps the other look.
        if (adapter.isInBatchMode()) {
            itemCover.setBackgroundColor(context.getResources().getColor(R.color.durec_cloud_video_item_disabled_color));
            cover.setVisibility(View.VISIBLE);
            itemFrame.setVisibility(View.GONE);
            title.setEnabled(false);
            desc.setEnabled(false);
        } else {
            itemCover.setBackgroundResource(R.drawable.durec_local_card_item_bg);
            cover.setVisibility(View.GONE);
            itemFrame.setVisibility(View.VISIBLE);
            title.setEnabled(true);
            desc.setEnabled(true);
        }
    }
}
