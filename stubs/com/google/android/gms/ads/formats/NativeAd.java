// Stand-in for AdMob's native ad base (Google Mobile Ads is on Google's Maven only, not reachable
// here): the plain ad's texts and a solid-colour image; clicks and impressions go to the loader's
// listener.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.StandInAd;

import java.util.Collections;
import java.util.List;

public abstract class NativeAd {
    private final AdListener listener;
    private final Image image = new Image();

    protected NativeAd(AdListener listener) {
        this.listener = listener;
    }

    public static class Image {
        public Drawable getDrawable() {
            return new ColorDrawable(StandInAd.COLOR);
        }
    }

    public CharSequence getHeadline() {
        return StandInAd.HEADLINE;
    }

    public CharSequence getBody() {
        return StandInAd.BODY;
    }

    public CharSequence getCallToAction() {
        return StandInAd.CALL_TO_ACTION;
    }

    public List<Image> getImages() {
        return Collections.singletonList(image);
    }

    Image getImage() {
        return image;
    }

    void recordImpression() {
        if (listener != null) listener.onAdImpression();
    }

    void performClick() {
        if (listener != null) {
            listener.onAdClicked();
            listener.onAdLeftApplication();
        }
    }
}
