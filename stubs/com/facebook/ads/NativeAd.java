// Stand-in for Facebook Audience Network's native ad (an ad service): loads one plain ad whose
// images are solid colour, and reports the impression and clicks of the registered view.
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.StandInAd;

public class NativeAd extends StandInLoadableAd {

    public static class Image {
        private final int color;

        Image(int color) {
            this.color = color;
        }
    }

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public String getAdTitle() {
        return StandInAd.HEADLINE;
    }

    public String getAdBody() {
        return StandInAd.BODY;
    }

    public String getAdCallToAction() {
        return StandInAd.CALL_TO_ACTION;
    }

    public Image getAdIcon() {
        return new Image(StandInAd.COLOR);
    }

    public Image getAdCoverImage() {
        return new Image(StandInAd.COLOR);
    }

    public static void downloadAndDisplayImage(Image image, ImageView view) {
        if (image != null && view != null) {
            view.setImageDrawable(new ColorDrawable(image.color));
        }
    }

    public void registerViewForInteraction(View view) {
        if (listener != null) listener.onLoggingImpression(this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdClicked(NativeAd.this);
            }
        });
    }

    @Override
    public void destroy() {
        listener = null;
        loaded = false;
    }
}
