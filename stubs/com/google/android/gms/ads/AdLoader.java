// Stand-in for AdMob's native ad loader (Google Mobile Ads is on Google's Maven only, not
// reachable here): hands back the requested number of plain native ads of the registered formats
// and reports loading as finished with the last one, as the SDK does.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public final class AdLoader {
    private final Builder builder;
    private boolean loading;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAds(AdRequest request, final int count) {
        loading = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (builder.adUnitId == null || builder.adUnitId.isEmpty()
                        || (builder.installListener == null && builder.contentListener == null) || count <= 0) {
                    loading = false;
                    if (builder.adListener != null) builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    return;
                }
                for (int i = 0; i < count; i++) {
                    if (i == count - 1) {
                        loading = false;
                    }
                    boolean install = builder.contentListener == null || (builder.installListener != null && i % 2 == 0);
                    if (install) {
                        builder.installListener.onAppInstallAdLoaded(new NativeAppInstallAd(builder.adListener));
                    } else {
                        builder.contentListener.onContentAdLoaded(new NativeContentAd(builder.adListener));
                    }
                }
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private AdListener adListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.installListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            this.contentListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
