/*
 * Draws a small overlay showing live audience and comment counts. Its position is stored in
 * LiveToolsPreferences as fractions of the screen. Orientation is first taken from the screen size
 * at construction and later updated through setPortrait. Each show or orientation change
 * recomputes the position and refreshes the window.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.floating2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.ConnectionQuality;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class LivePanelFloatingWindow extends FloatingWindow {

    /**
     * True when the screen is narrower than it is tall. It picks which stored location is used and
     * which screen side scales each coordinate.
     */
    private boolean portrait;

    private ImageView stateImage;
    private TextView audienceText;
    private View commentLayout;
    private TextView commentText;

    private ConnectionQuality quality = ConnectionQuality.GOOD;

    public LivePanelFloatingWindow(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        portrait = DeviceUtils.getScreenWidth(this.context) < DeviceUtils.getScreenHeight(this.context);
        setContentView(inflateViews());
        updatePosition();
        // These flags keep the panel from taking key focus or touches, so input goes to whatever
        // lies beneath it.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }

    private View inflateViews() {
        LinearLayout panelLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.durec_live_panel_floating_window, null);
        stateImage = panelLayout.findViewById(R.id.live_state_image_view);
        audienceText = panelLayout.findViewById(R.id.live_audience_text);
        commentLayout = panelLayout.findViewById(R.id.live_comment_layout);
        commentText = panelLayout.findViewById(R.id.live_comment_text);

        return panelLayout;
    }

    public void setCommentVisibility(int visibility) {
        commentLayout.setVisibility(visibility);
    }

    public boolean isCommentVisible() {
        return commentLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Because the real screen size is sorted by min and max, portrait scales x by the short side
     * and y by the long side, and landscape does the reverse. Example: left 0.1 and top 0.2 on a
     * 1080x2340 portrait screen give x = 108 and y = 468.
     */
    private void updatePosition() {
        Point size = DeviceUtils.getRealScreenSize(DuRecorderApplication.getAppContext());
        int x;
        int y;
        if (portrait) {
            RectF info = LiveToolsPreferences.getPortInfoLocation();
            x = (int) (info.left * Math.min(size.x, size.y));
            y = (int) (info.top * Math.max(size.x, size.y));
        } else {
            RectF info = LiveToolsPreferences.getLanInfoLocation();
            x = (int) (info.left * Math.max(size.x, size.y));
            y = (int) (info.top * Math.min(size.x, size.y));
        }
        setPosition(x, y);
    }


    public void setAudienceCount(int count) {
        // A negative count is ignored, and the last number shown stays in place.
        if (count >= 0) {
            audienceText.setText(String.valueOf(count));
        }
    }

    /**
     * Follows the same rule as setAudienceCount: a negative count leaves the old text unchanged.
     */
    public void setCommentCount(int count) {
        if (count >= 0) {
            commentText.setText(String.valueOf(count));
        }
    }

    /**
     * Repositions the panel and refreshes the window straight away, so it moves as soon as the
     * orientation changes.
     */
    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        updatePosition();
        refresh();
    }

    @Override
    protected String getReportName() {
        return "LivePanelFloatingWindow";
    }

    @Override
    public void show() {
        // The position is recomputed on every show, not only in the constructor, and the window is
        // refreshed afterwards.
        super.show();
        updatePosition();
        refresh();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
