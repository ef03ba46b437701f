// Stand-in for Facebook Audience Network's ad type (the SDK is an ad service; no registry serves a
// copy that runs here).
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
