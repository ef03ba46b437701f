package com.tordefen.screenrecorder.screen.recorder.utils.image.blur;

/** The source size, blur radius and downscale factor for BlurUtils. */
public class BlurConfig {
    public int width;
    public int height;
    public int radius = 1;
    public int scale = 1;
}
