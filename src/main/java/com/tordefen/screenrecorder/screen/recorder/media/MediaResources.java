/*
 * Exposes the two raw resource ids of a hexagon-mosaic shader pair as constants for the media
 * package.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import com.tordefen.screenrecorder.screen.recorder.R;

public final class MediaResources {
    public static final class RawResources {
        public static final int hexagon_mosaic_frag = R.raw.hexagon_mosaic_frag;
        public static final int hexagon_mosaic_vert = R.raw.hexagon_mosaic_vert;
    }
}
