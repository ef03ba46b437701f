// Stand-in for the YeahMobi CloudTech SDK's image loader (an ad network's SDK; no registry serves
// it): hands on to Glide, which the app already uses.
package com.pridefen.image;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class ImageLoader {
    private final Context context;
    private String url;

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        return this;
    }

    public void into(ImageView view) {
        Glide.with(context).load(url).into(view);
    }
}
