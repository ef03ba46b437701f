// Stand-in for ExoPlayer r1's com.google.android.exoplayer.drm.MediaDrmCallback (not served by a
// reachable registry). The project only hands it on; no DRM content is played.
package com.google.android.exoplayer.drm;

public interface MediaDrmCallback {
}
