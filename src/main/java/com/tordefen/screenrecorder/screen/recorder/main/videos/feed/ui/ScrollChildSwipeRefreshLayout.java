/*
 * Lets a SwipeRefreshLayout decide whether to start a pull-to-refresh by checking a chosen
 * descendant view instead of its own direct child, with an extra flag that can veto the gesture.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class ScrollChildSwipeRefreshLayout extends SwipeRefreshLayout{

    private View scrollUpChild;
    /**
     * When true, canChildScrollUp reports true even at the top of the scroll child, so the refresh
     * gesture stays blocked; it has no effect while no scroll child is set.
     */
    private boolean validDataCount;

    public ScrollChildSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollChildSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Blocks the refresh gesture while the scroll child can still scroll up or valid data is flagged
    @Override
    public boolean canChildScrollUp() {
        return scrollUpChild != null ? ViewCompat.canScrollVertically(scrollUpChild, -1) || validDataCount : super.canChildScrollUp();
    }

    public void setScrollUpChild(View scrollUpChild) {
        this.scrollUpChild = scrollUpChild;
    }

    public void setValidDataCount(boolean valid) {
        validDataCount = valid;
    }
}
