package com.calrevel.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows the cover image of a native ad.
 */
public class MatrixNativeAdMediaView extends FrameLayout {

    private final ImageView imageView;

    public MatrixNativeAdMediaView(Context context) {
        this(context, null);
    }

    public MatrixNativeAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAd(GenericNativeAd ad) {
        ad.showMedia(imageView);
    }
}
