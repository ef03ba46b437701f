/*
 * Full-image banner card that loads imgSrc into one ImageView and launches the entry's jump as an
 * activity when the card is tapped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;

public class BannerView extends ResultCardView implements View.OnClickListener {

    private ImageView banner;

    public BannerView(Context context) {
        super(context);

        setContentView(R.layout.durec_record_result_dialog_banner);

        // initViews must follow setContentView, because it looks up children of the inflated
        // layout and uses contentView.
        initViews();
    }

    private void initViews() {
        banner = findViewById(R.id.banner_image);

        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        notifyHandled();

        if (extraInfoData != null && extraInfoData.action != null && extraInfoData.action.jump != null) {
            // Uses startActivity with the card's context, unlike AppRecommendView, which calls
            // openUrl.
            extraInfoData.action.jump.startActivity(getContext());
        }
    }

    @Override
    protected void bindData(ExtraInfoData data) {
        ImageLoader.with(getContext())
                .load(data.imgSrc)
                .placeholder(R.drawable.durec_local_video_placeholder)
                .error(R.drawable.durec_local_video_placeholder)
                .into(banner);
    }

}
