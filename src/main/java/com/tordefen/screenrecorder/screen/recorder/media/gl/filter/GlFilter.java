package com.tordefen.screenrecorder.screen.recorder.media.gl.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * A shader program that draws one texture, a 2D texture or, after setExternalTexture(true), a
 * SurfaceTexture's external one. Subclasses change the colour through getFragmentBody and set
 * their own uniforms in onDraw.
 */
public class GlFilter {

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    private boolean external;
    private int program;
    private int positionLoc;
    private int texCoordLoc;
    private int mvpMatrixLoc;
    private int texMatrixLoc;

    public void setExternalTexture(boolean external) {
        if (this.external != external) {
            release();
            this.external = external;
        }
    }

    /** Declarations added to the fragment shader, such as uniforms. */
    protected String getFragmentDeclarations() {
        return "";
    }

    /** Fragment code that sets gl_FragColor from sTexture at vTextureCoord. */
    protected String getFragmentBody() {
        return "gl_FragColor = texture2D(sTexture, vTextureCoord);\n";
    }

    /** Sets the subclass's uniforms before a draw. */
    protected void onDraw(int program, long timeUs) {
    }

    public void init() {
        if (program != 0) {
            return;
        }
        String fragment = (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "precision mediump float;\n"
                + "varying vec2 vTextureCoord;\n"
                + (external ? "uniform samplerExternalOES sTexture;\n" : "uniform sampler2D sTexture;\n")
                + getFragmentDeclarations()
                + "void main() {\n" + getFragmentBody() + "}\n";
        program = createProgram(VERTEX_SHADER, fragment);
        positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        texMatrixLoc = GLES20.glGetUniformLocation(program, "uTexMatrix");
    }

    public void prepare() {
        init();
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Draws vertexCount vertices as a triangle strip, sampling textureId.
     *
     * @param vertexStride bytes per vertex in vertexBuffer
     * @param texStride    bytes per vertex in texBuffer
     * @param params       values for a subclass, may be null
     */
    public void draw(int textureId, FloatBuffer vertexBuffer, int vertexStride, int coordsPerVertex, int vertexCount,
                     FloatBuffer texBuffer, int texStride, float[] mvpMatrix, float[] texMatrix, float[] params, long timeUs) {
        init();
        int target = external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0);
        onDraw(program, timeUs);
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, coordsPerVertex, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
        texBuffer.position(0);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, texStride, texBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("could not compile shader " + type + ": " + log);
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (linked[0] != GLES20.GL_TRUE) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("could not link program: " + log);
        }
        return program;
    }
}
