/*
 * Horizontal bar holding two icons, an orientation toggle and a fullscreen toggle. A tap goes to
 * the one ToolbarClickListener and then sends a report tagged "live" or "record" from
 * WatermarkState. With no listener set, a tap does nothing, not even the report. The fullscreen
 * icon takes its starting image from WatermarkState at construction and is not changed by a tap;
 * the owner must call setFullscreenIcon.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;

public class WaterMarkToolbarView extends LinearLayout implements View.OnClickListener {
    private ImageView orientationIcon;
    private ImageView fullscreenIcon;

    public WaterMarkToolbarView(Context context) {
        this(context, null);
    }

    public WaterMarkToolbarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterMarkToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);

        // Three dimension resources supply all icon padding; the two icons share the top and
        // bottom value.
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_tool_icon_padding_right);
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_tool_icon_padding_left);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_tool_icon_padding_bottom);

        orientationIcon = new ImageView(context);
        orientationIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        // The orientation icon puts the right-padding value on its left side and the left-padding
        // value on its right; the fullscreen icon below uses the opposite arrangement.
        orientationIcon.setPadding(paddingRight, paddingBottom, paddingLeft, paddingBottom);
        // Goes through the setter, so its positive-id check also covers this first image.
        setToggleIcon(R.drawable.durec_watermark_toggle_orientation_selector);
        orientationIcon.setOnClickListener(this);

        fullscreenIcon = new ImageView(context);
        fullscreenIcon.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        fullscreenIcon.setPadding(paddingLeft, paddingBottom, paddingRight, paddingBottom);
        // The starting image reflects the shared state as it is when this view is built.
        setFullscreenIcon(WatermarkState.isFullscreen());
        fullscreenIcon.setOnClickListener(this);

        addView(orientationIcon);
        addView(fullscreenIcon);
    }


    public interface ToolbarClickListener {
        void onOrientationClick(View view);

        void onFullscreenClick(View view);
    }

    /**
     * Ids of 0 or below are ignored, so the current image stays in place.
     */
    public void setToggleIcon(int toggleIcon) {
        if (toggleIcon > 0) {
            orientationIcon.setImageResource(toggleIcon);
        }
    }

    public void setFullscreenIcon(boolean isFullscreen) {
        fullscreenIcon.setImageResource(isFullscreen
                ? R.drawable.durec_live_player_fullscreen_reverse_selector
                : R.drawable.durec_live_player_fullscreen_selector);
    }

    @Override
    public void onClick(View v) {
        // Compared by identity against the two icons; clicks from any other view are ignored.
        if (v == orientationIcon) {
            if (clickListener != null) {
                clickListener.onOrientationClick(v);
                // The report is sent after the listener returns, so it reads the live flag as the
                // listener left it.
                WatermarkReporter.reportPreviewSwitch(
                        WatermarkState.isLive() ? "live" : "record");
            }
        } else if (v == fullscreenIcon) {
            if (clickListener != null) {
                clickListener.onFullscreenClick(v);
                WatermarkReporter.reportFullscreen(
                        WatermarkState.isLive() ? "live" : "record");
            }
        }
    }

    /**
     * Holds one listener; each set call replaces it, and null makes both icons do nothing.
     */
    private ToolbarClickListener clickListener;

    public void setOnItemClickedListener(ToolbarClickListener listener) {
        this.clickListener = listener;
    }
}
