package com.tordefen.screenrecorder.screen.recorder.media.gl.filter;

/**
 * Draws the texture in shades of grey (luma weights of BT.601).
 */
public class GrayscaleFilter extends GlFilter {
    @Override
    protected String getFragmentBody() {
        return "vec4 color = texture2D(sTexture, vTextureCoord);\n"
                + "float gray = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n"
                + "gl_FragColor = vec4(gray, gray, gray, color.a);\n";
    }
}
