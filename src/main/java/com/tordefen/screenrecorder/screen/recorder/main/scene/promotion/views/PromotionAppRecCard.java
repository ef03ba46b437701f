/*
 * Custom FrameLayout that shows one recommended app inside a promotion video card. Every
 * constructor inflates the layout into the view itself. bind fills icon, title, description and ad
 * mark from an AppRecommend, reports an exposure unless the card is shown in a folder, and
 * installs a click handler when a jump action exists. The stored title is shared by the exposure
 * report and the click report.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.PromotionReporter;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.AppRecommend;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;

public class PromotionAppRecCard extends FrameLayout {

    private View rootView;
    /**
     * Set by bind and read by the click listener, so a click reports the title from the most
     * recent bind.
     */
    private String title;

    public PromotionAppRecCard(Context context) {
        super(context);
        initView(context);
    }

    public PromotionAppRecCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public PromotionAppRecCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        // With this view as root, inflate attaches the layout and returns the root, so rootView is
        // the card itself and the whole card takes clicks.
        rootView = inflate(context, R.layout.durec_promotion_apprecommend_card, this);
    }

    /**
     * A null appRecInfo leaves all views untouched. The title field is assigned first because
     * reportExposure reads it; the local TextView named title shadows that field below.
     */
    public void bind(String promotionName, AppRecommend appRecInfo, boolean isFolder) {
        if (appRecInfo != null) {
            title = appRecInfo.title;
            if (!isFolder) {
                reportExposure();
            }
            ImageView icon = findViewById(R.id.icon_view);
            TextView title = findViewById(R.id.title_tv);
            TextView shortdesc = findViewById(R.id.desc_tv);
            View adMarkView = findViewById(R.id.ad_mark_view);
            title.setText(appRecInfo.title);
            shortdesc.setText(appRecInfo.shortDesc);
            adMarkView.setVisibility(appRecInfo.showAdMark? View.VISIBLE:View.GONE);

            ImageLoader.with(icon.getContext()).load(appRecInfo.iconUrl)
                    .placeholder(R.drawable.durec_local_video_placeholder).error(R.drawable.durec_local_video_placeholder)
                    .into(icon);
            // When jumpAction is null no listener is set, so a listener from an earlier bind stays
            // on the view.
            if (appRecInfo.jumpAction != null) {
                bindClick(appRecInfo.jumpAction);
            }
        }
    }

    private void bindClick(final IntentFactory.IntentData intentData) {
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported even when nothing opens; openUrl runs only if the intent
                // data carries a data value.
                PromotionReporter.reportActivityAppClick(title);
                if (intentData != null) {
                    if (intentData.data != null) {
                        intentData.openUrl("promotionAppRec");
                    }
                }
            }
        });
    }

    private void reportExposure() {
        PromotionReporter.reportActivityAppShow(title);
    }
}
