package com.tordefen.screenrecorder.screen.recorder.media.gles.filter;

import android.opengl.GLES20;

import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.GlFilter;

/**
 * Draws the texture with an alpha. Without a duration it is opaque; with one, the alpha changes
 * linearly over that time from the first frame drawn: from 0 to 1 when fading in, else from 1 to 0.
 */
public class TransparencyFilter extends GlFilter {

    private final long durationUs;
    private final boolean fadeIn;
    private long startUs = -1;

    public TransparencyFilter() {
        this(0, true);
    }

    public TransparencyFilter(long durationUs, boolean fadeIn) {
        this.durationUs = durationUs;
        this.fadeIn = fadeIn;
    }

    @Override
    protected String getFragmentDeclarations() {
        return "uniform float uAlpha;\n";
    }

    @Override
    protected String getFragmentBody() {
        return "vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "gl_FragColor = vec4(color.rgb, color.a * uAlpha);\n";
    }

    @Override
    protected void onDraw(int program, long timeUs) {
        float alpha = 1f;
        if (durationUs > 0) {
            if (startUs < 0 || timeUs < startUs) {
                startUs = timeUs;
            }
            float progress = Math.min(1f, (timeUs - startUs) / (float) durationUs);
            alpha = fadeIn ? progress : 1f - progress;
        }
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
    }
}
