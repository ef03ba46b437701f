/*
 * Video recommendation card that shows a thumbnail and a short description and starts the entry's
 * jump as an activity when tapped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;

public class VideoRecommendView extends ResultCardView implements View.OnClickListener {

    private ImageView thumb;
    private TextView description;

    public VideoRecommendView(Context context) {
        super(context);

        setContentView(R.layout.durec_record_result_dialog_video_recommend);

        initViews();
    }

    private void initViews() {
        thumb = findViewById(R.id.thumb_view);
        description = findViewById(R.id.description);

        // contentView is the card itself, so the whole card is clickable.
        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The handled callback runs first, even when no jump is available.
        notifyHandled();
        if (extraInfoData != null && extraInfoData.action != null && extraInfoData.action.jump != null) {
            extraInfoData.action.jump.startActivity(getContext());
        }
    }

    @Override
    protected void bindData(ExtraInfoData data) {
        // Only shortDesc is shown here; the description field of the entry is not used by this
        // card.
        description.setText(data.shortDesc);

        ImageLoader.with(getContext())
                .load(data.imgSrc)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(thumb);
    }
}
