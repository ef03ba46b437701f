package com.tordefen.screenrecorder.screen.recorder.media.gl.filter;

/**
 * Draws the texture unchanged.
 */
public class PassthroughFilter extends GlFilter {
}
