// Part of the ad stand-ins (AdMob, Facebook Audience Network, YeahMobi; their SDKs are not served
// by any registry reached here): the full-screen (interstitial) ad, an activity of the stand-in as
// the SDKs' own ad activities are. It shows the plain ad (headline, body) and a close control;
// closing it finishes it, then reports the close to the ad that showed it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class StandInAdActivity extends Activity {
    private static final String EXTRA_AD = "stand_in_ad";
    private static final Map<Integer, Runnable> onClosed = new HashMap<>();
    private static int lastAd;

    /** Starts the full-screen ad; onClosed runs once it is closed. */
    static void start(Context context, Runnable closed) {
        int ad = ++lastAd;
        onClosed.put(ad, closed);
        Intent intent = new Intent(context, StandInAdActivity.class).putExtra(EXTRA_AD, ad);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(StandInAd.makeView(this), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(this);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    /** Closing (the close control or back) finishes the ad, then reports the close once. */
    @Override
    public void finish() {
        super.finish();
        Runnable closed = onClosed.remove(getIntent().getIntExtra(EXTRA_AD, 0));
        if (closed != null) {
            closed.run();
        }
    }
}
