/*
 * Provides a tappable button view for starting a live stream from the feed: the constructors
 * inflate its layout and install one click listener, and each click first records an analytics
 * event and then either starts live through LiveStarter or asks for the overlay permission.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share.LiveStarter;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;

public class LiveFeedStartView extends FrameLayout {
    private ImageView icon;

    public LiveFeedStartView(Context context) {
        super(context);
        initView(context);
    }

    public LiveFeedStartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LiveFeedStartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * All three constructors end here, so the layout and the click handling are the same whether
     * the view is built in code or inflated from XML.
     */
    private void initView(final Context context) {
        inflate(context, R.layout.durec_live_feed_start_btn, this);
        this.icon = this.findViewById(R.id.durec_live_feed_start_icon);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reported before the permission check, so clicks that only lead to the permission
                // request are counted as well.
                LiveReport.reportLiveWindowClickFeed();
                // Without the overlay permission, its request opens instead and live does not start; the
                // user has to click again afterwards.
                if (!PermissionHelperProvider.getInstance().isFloatPermissionGranted(getContext())) {
                    PermissionHelperProvider.getInstance().requestOverlayPermission(context, "notificationButton");
                } else {
                    LiveStarter.start(context);
                }
            }
        });
    }
}
