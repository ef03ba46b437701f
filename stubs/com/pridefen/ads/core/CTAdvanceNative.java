// Stand-in for the YeahMobi CloudTech ad SDK's native ad (an ad network; no registry serves it):
// the one plain ad, its images a solid-colour drawable of the app, and its click area.
package com.pridefen.ads.core;

import android.content.Context;
import android.view.View;

import com.pridefen.ads.callback.CTAdEventListener;

public class CTAdvanceNative extends CTNative {

    CTAdvanceNative(Context context, CTAdEventListener listener) {
        super(context, listener, false, null);
    }

    public String getTitle() {
        return "Advertisement";
    }

    public String getDesc() {
        return "A plain stand-in ad.";
    }

    public String getButtonStr() {
        return "Open";
    }

    private String imageUri() {
        return "android.resource://" + context.getPackageName() + "/drawable/stand_in_ad_image";
    }

    public String getIconUrl() {
        return imageUri();
    }

    public String getImageUrl() {
        return imageUri();
    }

    public String getAdChoiceIconUrl() {
        return imageUri();
    }

    public void registeADClickArea(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAdviewClicked(CTAdvanceNative.this);
            }
        });
    }
}
