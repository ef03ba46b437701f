/*
 * Shows a live channel's header: a blurred copy of the avatar as background, the avatar, a
 * verified badge, the name, the subscriber count, and subscribe and donate buttons. setChannelInfo
 * fills all of it from a ChannelInfo, while updateSubscription and updateDonateButton refresh just
 * those parts when state changes later. Button taps go to one ChannelInfoListener. The subscribe
 * button disables itself on tap and is enabled again only by the next updateSubscription or
 * setChannelInfo call.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.screen.recorder.main.storage.BlurTransformation;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.ChannelInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.DonateInfo;

public class ChannelInfoView extends FrameLayout implements View.OnClickListener {
    private ImageView avatarView;
    private ImageView blurBgView;
    private View verifiedIconView;
    private TextView nameText;
    private TextView subscribeCountText;
    private View subscribeButton;
    private View donateButton;
    private TextView subscribeButtonText;
    private ImageView subscribeButtonIcon;

    /**
     * May be null; taps on either button are then not forwarded, though the subscribe button still
     * disables itself.
     */
    private ChannelInfoListener buttonClickListener;

    public ChannelInfoView(Context context) {
        this(context, null);
    }

    public ChannelInfoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated into this FrameLayout itself, so findViews must run after it or
        // every lookup returns null.
        inflate(context, com.tordefen.screenrecorder.editor.R.layout.durec_live_channel_info_view, this);
        findViews();
    }

    private void findViews() {
        avatarView = findViewById(com.tordefen.screenrecorder.editor.R.id.channel_avatar_icon);
        blurBgView = findViewById(com.tordefen.screenrecorder.editor.R.id.channel_avatar_blur_bg);
        verifiedIconView = findViewById(com.tordefen.screenrecorder.editor.R.id.channel_identity_v_icon);
        nameText = findViewById(com.tordefen.screenrecorder.editor.R.id.channel_name);
        subscribeCountText = findViewById(com.tordefen.screenrecorder.editor.R.id.subscribe_count);
        subscribeButton = findViewById(com.tordefen.screenrecorder.editor.R.id.subscribe_btn);
        subscribeButtonText = findViewById(com.tordefen.screenrecorder.editor.R.id.subscribe_btn_text);
        subscribeButtonIcon = findViewById(com.tordefen.screenrecorder.editor.R.id.subscribe_btn_icon);
        donateButton = findViewById(com.tordefen.screenrecorder.editor.R.id.donate_btn);
        // The count and both buttons start hidden, so a view that has not yet received data shows
        // none of them.
        subscribeCountText.setVisibility(GONE);
        subscribeButton.setVisibility(GONE);
        donateButton.setVisibility(GONE);
        subscribeButton.setOnClickListener(this);
        donateButton.setOnClickListener(this);
    }

    public void setChannelInfo(ChannelInfo data) {
        Context context = getContext();

        // Both loads use the same avatarUrl; this one crops and blurs it for the background and
        // shows the feed placeholder while loading and on error.
        ImageLoader.with(context).load(data.avatarUrl).placeholder(com.tordefen.screenrecorder.editor.R.drawable.durec_live_video_feed_placeholder)
                .error(com.tordefen.screenrecorder.editor.R.drawable.durec_live_video_feed_placeholder).centerCrop()
                .transform(new BlurTransformation(context, 2, 7)).into(blurBgView);

        ImageLoader.with(context).load(data.avatarUrl)
                .error(com.tordefen.screenrecorder.editor.R.drawable.durec_live_default_icon_big)
                .placeholder(com.tordefen.screenrecorder.editor.R.drawable.durec_live_default_icon_big).into(avatarView);

        // Visibility is set in both cases so a reused view does not keep the badge from a previous
        // channel.
        verifiedIconView.setVisibility(data.isStreamer() ? VISIBLE : GONE);
        nameText.setText(data.channelName);
        if (data.subscribeHidden) {
            subscribeCountText.setVisibility(GONE);
        } else {
            // This text is replaced at once by updateSubscription below, which clamps negative
            // counts to zero.
            subscribeCountText.setText(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_number_subscriber,
                String.valueOf(data.subscribeCount)));
            subscribeCountText.setVisibility(VISIBLE);
        }
        updateSubscription(data);
        updateDonateButton(data.donateInfo);
    }

    public void updateSubscription(ChannelInfo data) {
        updateSubscribeButton(data);
        updateSubscriberCount(data);
    }

    public void updateDonateButton(DonateInfo donateInfo) {
        // The button is shown only when all three hold: info is present, canDonate is true and the
        // url is neither null nor empty.
        if (donateInfo == null || !donateInfo.canDonate || TextUtils.isEmpty(donateInfo.url)) {
            donateButton.setVisibility(GONE);
        } else {
            donateButton.setVisibility(VISIBLE);
        }
    }

    private void updateSubscribeButton(ChannelInfo data) {
        // Re-enables the button that onClick disabled, before the isSelf check, so even a hidden
        // button comes back enabled.
        subscribeButton.setEnabled(true);
        // A viewer cannot subscribe to their own channel, so the button is hidden rather than
        // shown in some state.
        if (data.isSelf) {
            subscribeButton.setVisibility(GONE);
        } else {
            subscribeButton.setVisibility(VISIBLE);
            subscribeButton.setEnabled(true);
            // Each branch sets background, icon, both alphas and text, so switching state never
            // leaves a mix of the two looks.
            if (data.subscribeState) {
                subscribeButton.setBackgroundResource(com.tordefen.screenrecorder.editor.R.drawable.durec_live_detail_subscribed_btn_bg);
                subscribeButtonIcon
                    .setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_live_detail_subscribe_del_icon);
                subscribeButtonIcon.setAlpha(0.7f);
                subscribeButtonText.setAlpha(0.7f);
                subscribeButtonText.setText(com.tordefen.screenrecorder.editor.R.string.durec_common_subscribed);
            } else {
                subscribeButton
                    .setBackgroundResource(com.tordefen.screenrecorder.editor.R.drawable.durec_live_detail_subscribe_btn_bg);
                subscribeButtonIcon.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_live_detail_subscribe_add_icon);
                subscribeButtonIcon.setAlpha(1f);
                subscribeButtonText.setAlpha(1f);
                subscribeButtonText.setText(com.tordefen.screenrecorder.editor.R.string.durec_common_subscribe);
            }
        }
    }

    private void updateSubscriberCount(ChannelInfo data) {
        if (data.subscribeHidden) {
            subscribeCountText.setVisibility(GONE);
        } else {
            subscribeCountText.setVisibility(VISIBLE);
            // Negative counts are shown as zero, for example a subscribeCount of -5 displays "0".
            long count = Math.max(0L, data.subscribeCount);
            subscribeCountText.setText(getContext()
                .getString(com.tordefen.screenrecorder.editor.R.string.durec_number_subscriber, String.valueOf(count)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.tordefen.screenrecorder.editor.R.id.subscribe_btn:
                // Blocks repeated taps while a subscribe request is pending; the caller must push
                // the new state through updateSubscription, otherwise the button stays disabled.
                subscribeButton.setEnabled(false);
                if (buttonClickListener != null) {
                    buttonClickListener.onSubscribeClick();
                }
                break;
            // Unlike subscribe, the donate button stays enabled, so repeated taps each reach the
            // listener.
            case com.tordefen.screenrecorder.editor.R.id.donate_btn:
                if (buttonClickListener != null) {
                    buttonClickListener.onDonateClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding clicks.
     */
    public void setOnButtonClickListener(ChannelInfoListener listener) {
        buttonClickListener = listener;
    }

    /**
     * Callbacks carry no channel data, so the receiver must keep its own reference to the
     * ChannelInfo it displayed.
     */
    public interface ChannelInfoListener {

        void onSubscribeClick();

        void onDonateClick();

    }
}
