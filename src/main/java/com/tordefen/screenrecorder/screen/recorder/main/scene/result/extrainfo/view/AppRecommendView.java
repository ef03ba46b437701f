/*
 * Card for an app recommendation: shows a title, a short description, an icon and an optional ad
 * mark, and opens the entry's jump as a URL when the card is tapped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;

public class AppRecommendView extends ResultCardView implements View.OnClickListener {

    private ImageView icon;
    private TextView title;
    private TextView desc;
    private View adMark;

    public AppRecommendView(Context context) {
        super(context);

        setContentView(R.layout.durec_record_result_dialog_app_recommend);

        initViews();
    }

    private void initViews() {
        icon = findViewById(R.id.icon_view);
        title = findViewById(R.id.title_tv);
        desc = findViewById(R.id.desc_tv);
        adMark = findViewById(R.id.ad_mark_view);

        // View.inflate with a non-null root returns the root, so contentView is this card itself
        // and a tap anywhere on the card triggers onClick.
        contentView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener is notified before the jump opens, including when the entry has no jump.
        notifyHandled();

        if (extraInfoData != null && extraInfoData.action != null && extraInfoData.action.jump != null) {
            extraInfoData.action.jump.openUrl("recFinishDialog");
        }
    }

    @Override
    protected void bindData(ExtraInfoData data) {
        title.setText(data.title);
        desc.setText(data.shortDesc);
        // The ad mark is removed from layout (GONE) rather than hidden, so it takes up no space.
        adMark.setVisibility(data.showAdMark ? VISIBLE : GONE);

        ImageLoader.with(getContext())
                .load(data.icon)
                .placeholder(R.drawable.durec_local_app_placeholder)
                .error(R.drawable.durec_local_app_placeholder)
                .into(icon);
    }
}
