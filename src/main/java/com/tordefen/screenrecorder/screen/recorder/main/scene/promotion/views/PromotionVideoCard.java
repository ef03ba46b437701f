/*
 * Card that shows one promotion video: a 16:9 cover image spanning the screen width, a short
 * description, an optional nested PromotionAppRecCard and a share button. bind copies the
 * promotion name, description and page source into fields, reports an exposure unless shown in a
 * folder, loads the cover, and wires click and share handlers when the card has a jump action. The
 * listeners read those fields later for analytics, so they reflect the latest bind. The nested app
 * card is shown only when its recommendation passes isAvailable.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.PromotionReporter;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.AppRecommend;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.VideoCard;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class PromotionVideoCard extends FrameLayout {

    private String promotionName;
    private ImageView imageView;
    private TextView shortDescView;
    private PromotionAppRecCard appRecView;
    private int cardWidth;
    private int cardHeight;
    private String pageFrom;
    private String shortDesc;
    private View shareButton;
    /**
     * Data of the jump action, sent with the share report; keeps the value from an earlier bind if
     * the new card has no action.
     */
    private String jumpParam;

    public PromotionVideoCard(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        inflate(context, R.layout.durec_promotion_video_card, this);
        initSize();
    }

    private void initSize() {
        cardWidth = DeviceUtils.getScreenWidth(getContext());
        // 16:9 height from the width, truncated by integer division: a 1080-pixel width gives
        // 1080*9/16 = 607.
        cardHeight = cardWidth * 9 / 16;
    }

    public void bind(String promotionName, VideoCard videoCard, String pageFrom, boolean isFolder) {
        this.promotionName = promotionName;
        this.shortDesc = videoCard.shortDesc;
        this.pageFrom = pageFrom;
        // shortDesc and pageFrom are assigned above because reportExposure reads them.
        if (!isFolder) {
            reportExposure();
        }

        imageView = findViewById(R.id.durec_promotion_videocard_image);
        shortDescView = findViewById(R.id.durec_promotion_videocard_shortdesc);
        appRecView = findViewById(R.id.durec_promotion_videocard_extra);
        shareButton = findViewById(R.id.durec_promotion_videocard_share);

        // Forces the cover to the computed card size instead of the layout's own size.
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = cardWidth;
        lp.height = cardHeight;
        imageView.setLayoutParams(lp);

        ImageLoader.with(imageView.getContext()).load(videoCard.imgSrc)
                .placeholder(R.drawable.durec_local_video_placeholder).error(R.drawable.durec_local_video_placeholder)
                .into(imageView);
        shortDescView.setText(videoCard.shortDesc);
        // isFolder is passed on so the nested card also skips its exposure report.
        if (canShowAppRec(videoCard.appRecommend)) {
            appRecView.setVisibility(VISIBLE);
            appRecView.bind(this.promotionName, videoCard.appRecommend, isFolder);
        } else {
            appRecView.setVisibility(GONE);
        }
        // Without a jump action neither click nor share listener is set, and jumpParam keeps its
        // earlier value.
        if (videoCard.jumpAction != null) {
            bindClick(videoCard.jumpAction);

            bindShare(videoCard.name, videoCard.jumpAction);
            jumpParam = videoCard.jumpAction.data;
        }
    }

    private boolean canShowAppRec(AppRecommend appRecommendInfo) {
        // The installed-package check uses the application context rather than this view's
        // context.
        Context context = DuRecorderApplication.getAppContext();
        return appRecommendInfo != null && appRecommendInfo.isAvailable(context);
    }

    private void bindClick(final IntentFactory.IntentData intentData) {
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PromotionReporter.reportActivityVideoClick(promotionName, pageFrom, shortDesc);
                if (intentData != null) {
                    intentData.startActivity(getContext());
                }
            }
        });

    }

    private void bindShare(final String name, final IntentFactory.IntentData jumpAction) {
        if (shareButton != null) {
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing needs a name and jump data; otherwise the tap does nothing and is
                    // not reported. The text is the name, a space, then the data, so name "Cup"
                    // with data "x" gives "Cup x".
                    if (name != null && jumpAction != null && jumpAction.data != null) {
                        PromotionReporter.reportBannerShareClick(promotionName, pageFrom);
                        String shareText = name + " " + jumpAction.data;
                        MediaNavigator.shareText(getContext(), shareText, new ShareDialog.ShareDialogListener() {
                            @Override
                            public void onShared(String packageName, String label) {
                                // Reports only when the user picks a share target; dismissing the
                                // dialog reports nothing.
                                PromotionReporter.reportBannerShare(promotionName, pageFrom, packageName, jumpParam);
                            }

                            @Override
                            public void onDismissed() {

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Uses the fields set by bind, so it must run after they are assigned.
     */
    private void reportExposure() {
        PromotionReporter.reportActivityVideoShow(promotionName, pageFrom, shortDesc);
    }
}
