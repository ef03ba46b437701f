// Part of the AdMob stand-in (Google Mobile Ads is on Google's Maven only, not reachable here):
// the one plain ad that every stand-in ad shows, and its full-screen form (StandInAdActivity).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public final class StandInAd {
    public static final String HEADLINE = "Advertisement";
    public static final String BODY = "A plain stand-in ad.";
    public static final String CALL_TO_ACTION = "Open";
    public static final int COLOR = 0xFF1E88E5;

    private StandInAd() {
    }

    /** A view of the plain ad: its headline on a solid background. */
    public static TextView makeView(Context context) {
        TextView view = new TextView(context);
        view.setText(HEADLINE + "\n" + BODY);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(COLOR);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 24, 24, 24);
        return view;
    }

    /** Shows the plain ad full screen, as an activity of its own; closing it runs onClosed. */
    public static void showFullScreen(Context context, Runnable onClosed) {
        StandInAdActivity.start(context, onClosed);
    }
}
