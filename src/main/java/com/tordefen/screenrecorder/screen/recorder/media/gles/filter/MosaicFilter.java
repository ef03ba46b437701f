package com.tordefen.screenrecorder.screen.recorder.media.gles.filter;

import android.opengl.GLES20;

import com.tordefen.screenrecorder.screen.recorder.media.gl.filter.GlFilter;

/**
 * Draws the texture as a mosaic of square blocks, each the colour of its block's centre.
 */
public class MosaicFilter extends GlFilter {

    /** Blocks across the texture's width. */
    private static final float BLOCKS = 40f;

    private final long durationUs;

    public MosaicFilter(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    protected String getFragmentDeclarations() {
        return "uniform float uBlocks;\n";
    }

    @Override
    protected String getFragmentBody() {
        return "vec2 coord = (floor(vTextureCoord * uBlocks) + 0.5) / uBlocks;\n"
                + "gl_FragColor = texture2D(sTexture, coord);\n";
    }

    @Override
    protected void onDraw(int program, long timeUs) {
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBlocks"), BLOCKS);
    }
}
