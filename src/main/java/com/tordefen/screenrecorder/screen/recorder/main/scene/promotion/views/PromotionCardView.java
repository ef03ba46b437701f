/*
 * Header view for a promotion: a top banner image, HTML-formatted title and rules text, a button
 * that toggles the rules, and a divider with a videos tip. bind looks up the child views and must
 * run before setDividerVisible or a click, since those use the fields it sets. The banner is
 * loaded as a bitmap into a target that sizes the image view to screen width while keeping the
 * bitmap's aspect ratio. Clicking the rules button reports the event and flips the rules between
 * shown and hidden.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.PromotionReporter;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.Promotion;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class PromotionCardView extends FrameLayout implements View.OnClickListener {

    private String promotionName;
    private String pageFrom;
    private ImageView topImage;
    private TextView titleView;
    private TextView descView;
    private View dividerLine;
    private View videosTip;
    private ImageView rulesArrow;
    /**
     * Screen width in pixels, set in initView; the banner is always laid out at this width.
     */
    private int imageWidth;

    /**
     * Built during field initialisation, which runs after the superclass constructor, so
     * getContext() is already available; Integer.MIN_VALUE equals Glide's Target.SIZE_ORIGINAL,
     * asking for the original height.
     */
    private SimpleTarget<Bitmap> imageTarget = new SimpleTarget<Bitmap>(DeviceUtils.getScreenWidth(getContext()),
            Integer.MIN_VALUE) {
        @Override
        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> animation) {
            if (topImage != null && bitmap != null) {
                int imageOriWidth = bitmap.getWidth();
                int imageOriHeight = bitmap.getHeight();
                // A zero-width bitmap is ignored so the division below cannot divide by zero, and
                // the image view is left unchanged.
                if (imageOriWidth != 0) {
                    // Scales the height by the width factor: a 1200x600 bitmap on a 1080-pixel
                    // screen gives 600*1080/1200 = 540; multiplying before dividing keeps integer
                    // precision.
                    int imageHeight = imageOriHeight * imageWidth / imageOriWidth;
                    ViewGroup.LayoutParams lp = topImage.getLayoutParams();
                    lp.height = imageHeight;
                    lp.width = imageWidth;
                    topImage.setImageBitmap(bitmap);
                }
            }
        }
    };

    public PromotionCardView(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        inflate(context, R.layout.durec_promotion_main_card, this);
        imageWidth = DeviceUtils.getScreenWidth(context);
    }

    public void bind(Promotion info, String pageFrom) {
        if (info != null) {
            promotionName = info.name;
            this.pageFrom = pageFrom;
            topImage = findViewById(R.id.durec_promotion_top_image);
            titleView = findViewById(R.id.durec_promotion_title);
            // LinkMovementMethod makes links in the HTML text tappable.
            titleView.setMovementMethod(new LinkMovementMethod());
            descView = findViewById(R.id.durec_promotion_description);
            descView.setMovementMethod(new LinkMovementMethod());
            View rulesBtn = findViewById(R.id.durec_promotion_rules_btn);
            rulesBtn.setOnClickListener(this);
            rulesArrow = findViewById(R.id.durec_promotion_rules_btn_arrow);
            dividerLine = findViewById(R.id.durec_promotion_divide_line);
            videosTip = findViewById(R.id.durec_promotion_videos_tip);

            ImageLoader.with(topImage.getContext()).asBitmap()
                    .load(info.imgSrc)
                    .placeholder(R.drawable.durec_local_video_placeholder).error(R.drawable.durec_local_video_placeholder)
                    .into(imageTarget);

            if (TextUtils.isEmpty(info.title)) {
                titleView.setVisibility(View.GONE);
            } else {
                CharSequence text = parseHtml(info.title);
                titleView.setText(text);
            }
            // rulesExpand picks the starting state: rules shown with the button hidden, or rules
            // hidden behind the button.
            if (info.rulesExpand) {
                descView.setVisibility(View.VISIBLE);
                rulesBtn.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.GONE);
                rulesBtn.setVisibility(View.VISIBLE);
            }
            // Empty rules text hides the description whatever rulesExpand says.
            if (TextUtils.isEmpty(info.rulesText)) {
                descView.setVisibility(View.GONE);
            } else {
                CharSequence text = parseHtml(info.rulesText);
                descView.setText(text);
            }
            // Always starts with the expand arrow, even when rulesExpand shows the rules, because
            // the button is hidden in that case.
            updateRulesArrow(true);
        }
    }

    /**
     * Returns the text unchanged if Html.fromHtml throws.
     */
    private CharSequence parseHtml(String text) {
        CharSequence result = text;
        try {
            result = Html.fromHtml(text);
        }catch (Exception e){
            // fall back to the plain text
        }
        return result;
    }

    /**
     * Uses views found in bind, so it must be called after bind.
     */
    public void setDividerVisible(boolean visible) {
        if (visible) {
            dividerLine.setVisibility(View.VISIBLE);
            videosTip.setVisibility(View.VISIBLE);
        } else {
            dividerLine.setVisibility(View.GONE);
            videosTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.durec_promotion_rules_btn:
                PromotionReporter.reportActivityRule(promotionName, pageFrom);
                // A visible description is hidden and gets the expand arrow; a hidden one is shown
                // with the shrink arrow, so repeated taps alternate.
                if (descView.getVisibility() == VISIBLE) {
                    descView.setVisibility(GONE);
                    updateRulesArrow(true);
                } else {
                    descView.setVisibility(VISIBLE);
                    updateRulesArrow(false);
                }
                break;
        }
    }

    /**
     * true selects the expand arrow, shown while the rules are hidden; false selects the shrink
     * arrow.
     */
    private void updateRulesArrow(boolean isExpand) {
        int res = isExpand ?
                R.drawable.durec_promotion_expand_arrow :
                R.drawable.durec_promotion_shrink_arrow;
        rulesArrow.setImageResource(res);
    }
}
