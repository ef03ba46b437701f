/*
 * Draws timed overlay decorations onto the current OpenGL ES 2.0 frame. setSize must run first, on
 * a thread with a current GL context, because it rebuilds the shader program and a projection
 * whose visible x range is plus or minus the aspect ratio and whose y range is plus or minus 1.
 * Each draw(timeUs) asks the timeline for the items live at that time. For each item it takes or
 * creates a Decoration from the pool, lets it prepare its texture and vertices, and renders it as
 * one textured quad with alpha blending. The previously bound program is restored after each quad,
 * so the drawer can run inside another renderer's frame.
 */
package com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.drawer;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.tordefen.screenrecorder.screen.recorder.media.gl.BufferUtils;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.CoordinateMapper.CoordinatesF;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.decoration.Decoration;
import com.tordefen.screenrecorder.screen.recorder.media.decoration.DecorationSelector;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Based on OpenGL, Decoration drawer
 */
public class DecorationDrawer {

    /**
     * Source of the items. takeItemsAt also drops items whose range has ended, so a draw at an
     * earlier time cannot bring back an item already dropped.
     */
    private DecorationTimeline timeline;

    /**
     * programId is -1 until setSize links a program, and again after release; drawItem throws
     * while it is -1. previousProgram holds the program that was current before the latest quad
     * was drawn.
     */
    private int programId = -1, previousProgram;
    private Size viewSize = new Size(0, 0);
    /**
     * Visible area of the projection in world units. setSize sets x to plus or minus width/height
     * and keeps y at plus or minus 1, and each decoration is given this area so it can place
     * itself in the same space.
     */
    private CoordinatesF frustum = new CoordinatesF(-1f, 1f, -1f, 1f);

    private int positionLocation, texCoordLocation, samplerLocation;
    private int mvpLocation;
    /**
     * <pre>
     * texture origin matrix
     *  x2---x3
     *  ¦     ¦
     *  ¦     ¦
     *  x1---x4
     *  </pre>
     */
    private float[] texCoordArray = {
            0.0f, 0.0f, // x1
            0.0f, 1.0f, // x2
            1.0f, 1.0f, // x3
            1.0f, 0.0f  // x4
    };
    private final FloatBuffer texCoordBuffer = BufferUtils.createFloatBuffer(texCoordArray);

    /**
     * Two triangles, x1-x2-x3 and x3-x4-x1, cover the quad; every decoration uses the same
     * indices.
     */
    private short[] indexArray = new short[]{0, 1, 2, 2, 3, 0};
    private final ShortBuffer indexBuffer = BufferUtils.createShortBuffer(indexArray);

    /**
     * projectionMatrix is projection times view and is fixed for a given size; mvpMatrix is
     * rebuilt for each item by multiplying it by that item's transform.
     */
    private final float[] projectionMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * Keeps a Decoration per item between frames, so a later draw of the same item can reuse it
     * instead of creating another through DecorationSelector.
     */
    private final TargetPool targetPool = new TargetPool();

    public DecorationDrawer(DecorationTimeline timeline) {
        this.timeline = timeline;
    }

    /**
     * Must be called before draw()
     *
     */
    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("width " + width + " <= 0 || height " + height + " <= 0");
        }
        // Frees any old program and pooled targets first, so a resize starts from a fresh program
        // and an empty pool; on the first call programId is -1 and nothing is deleted.
        release();
        viewSize.setWidth(width);
        viewSize.setHeight(height);
        initProgram();
        updateProjection(width, height);
    }


    /**
     * Sets whether the texture coordinates are flipped
     */
    public void setFlipped(boolean flipped) {
        // Changes the shared texture coordinate buffer, so it affects every item drawn afterwards.
        BufferUtils.setFlipped(texCoordBuffer, flipped);
    }

    /**
     * Releases the program and the pooled targets
     */
    public void release() {
        if (programId > 0) {
            GLES20.glDeleteProgram(programId);
        }
        // Marks the drawer as uninitialised, so drawItem throws until setSize runs again.
        programId = -1;
        targetPool.releaseAll();
    }

    /**
     * Draw decoration
     *
     * @param timeUs used for search the decoration item for the according timestamp
     */
    public void draw(long timeUs) {
        // Returns null when nothing is live at this time.
        List<DecorationItem> items = timeline.takeItemsAt(timeUs);
        if (items == null || items.isEmpty()) {
            return;
        }
        //enable blending
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending: a texel with alpha 0.25 contributes 25% of its colour and keeps
        // 75% of the frame underneath.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (DecorationItem item : items) {
            drawItem(timeUs, item);
        }
        //disable blending
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void initProgram() {
        programId = createProgram(
                "uniform mat4 u_MVPMatrix; \n" +
                        " \n" +
                        "attribute vec4 a_position; \n" +
                        "attribute vec2 a_texCoord; \n" +
                        "varying vec2 v_texCoord; \n" +
                        "void main() \n" +
                        "{ \n" +
                        "gl_Position = u_MVPMatrix * a_position; \n" +
                        "v_texCoord = a_texCoord; \n" +
                        "} ",
                "precision lowp float; \n" +
                        " \n" +
                        "varying vec2 v_texCoord; \n" +
                        "uniform sampler2D u_samplerTexture; \n" +
                        "void main() \n" +
                        "{ \n" +
                        "gl_FragColor = texture2D(u_samplerTexture, v_texCoord); \n" +
                        "} ");
        positionLocation = GLES20.glGetAttribLocation(programId, "a_position");
        texCoordLocation = GLES20.glGetAttribLocation(programId, "a_texCoord");
        samplerLocation = GLES20.glGetUniformLocation(programId, "u_samplerTexture");
        mvpLocation = GLES20.glGetUniformLocation(programId, "u_MVPMatrix");
    }

    private int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            throw new RuntimeException("Error create mProgram.");
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Error linking mProgram: " + log);
        }
        // Shaders can be deleted once linked; GL keeps them alive while they stay attached to the
        // program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragShader);
        return program;
    }

    private static int compileShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            throw new RuntimeException("Error create shader.");
        }
        int[] compiled = new int[1];
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        // Check the compilation status
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // On failure the shader object is deleted before throwing, and the compiler log goes into
        // the message.
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compile shader: " + log);
        }
        return shader;
    }

    private void bindProgram() {
        // Saves the caller's current program so restoreProgram can put it back after this quad.
        IntBuffer prevProgramBuffer = IntBuffer.allocate(1);
        //record previous program
        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, prevProgramBuffer);
        previousProgram = prevProgramBuffer.get(0);

        GLES20.glUseProgram(programId);
    }

    private void updateProjection(int width, int height) {
        final float ratio = (float) width / height;
        frustum.left = -ratio;
        frustum.right = ratio;

        // The eye sits at z = 3.001, just past the near plane at 3, looking at the origin, so the
        // z = 0 plane is seen at almost exactly the near-plane size. For 1920x1080 the ratio is
        // 1.778, and a point at (1.778, 1, 0) lands at about the top-right corner of the viewport.
        float near = 3, far = 7;
        float eyeX = 0, eyeY = 0, eyeZ = near + 0.001f;
        float atX = 0, atY = 0, atZ = 0;
        float upX = 0, upY = 1, upZ = 0;

        final float[] projection = new float[16];
        final float[] viewMatrix = new float[16];
        // projection matrix
        Matrix.frustumM(projection, 0,
                -ratio, ratio,
                -1f, 1f,
                near, far);
        // Set the camera position (View matrix)
        Matrix.setLookAtM(viewMatrix, 0,
                eyeX, eyeY, eyeZ,
                atX, atY, atZ,
                upX, upY, upZ);
        Matrix.multiplyMM(projectionMatrix, 0, projection, 0, viewMatrix, 0);
        MediaLog.info("dder", "new " + frustum.toString());
    }

    private void restoreProgram() {
        GLES20.glUseProgram(previousProgram);
    }

    private void drawItem(long timeUs, DecorationItem item) {
        if (programId == -1) {
            throw new IllegalStateException("You should init DecorationDrawer first");
        }
        // Reuses the pooled Decoration for this item, or makes a new one through
        // DecorationSelector when none is pooled.
        Decoration decoration = targetPool.takeTarget(item);
        if (decoration == null) {
            MediaLog.error("dder", "No DecorationTarget found");
            return;
        }
        if (decoration.isInvalid()) {
            MediaLog.error("dder", "DecorationTarget need skip for certain reason, please see log above");
            return;
        }

        // Lets the decoration lay itself out for the current view size and frustum; its texture
        // id, vertex buffer and transform are read only after this call.
        decoration.draw(viewSize, frustum);
        if (decoration.getTextureId() < 0) {
            MediaLog.error("dder", "Texture id < 0");
            return;
        }

        FloatBuffer vertexBuffer = decoration.getVertexBuffer();
        int texture = decoration.getTextureId();
        float[] transformMat = decoration.getTransformMatrix();

        // The item's transform is applied first, then view and projection.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, transformMat, 0);
        bindProgram();

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        // The sampler reads texture unit 0, while the bind below targets whichever unit is active.
        GLES20.glUniform1i(samplerLocation, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);

        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);

        vertexBuffer.position(0);
        // Positions are three floats per vertex, 12 bytes apart.
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
        vertexBuffer.position(3);

        texCoordBuffer.position(0);
        // Texture coordinates are two floats per vertex, 8 bytes apart, and are shared by all
        // items.
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);

        indexBuffer.position(0);
        // Six indices draw the two triangles of the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexArray.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

        restoreProgram();

        if (decoration.isActiveAt(timeUs)) {
            decoration.release();
        } else {
            targetPool.putTarget(item, decoration);
        }
    }

    /**
     * Pool for reusing the decoration targets
     */
    private class TargetPool {
        /**
         * DecorationItem defines no equals or hashCode, so each item object is its own key.
         * takeTarget removes the entry, so a target is held either by the pool or by the drawer,
         * never both.
         */
        private final Map<DecorationItem, Decoration> targets = new HashMap<>();

        synchronized Decoration takeTarget(DecorationItem item) {
            Decoration target = targets.remove(item);
            return target == null ? DecorationSelector.create(item) : target;
        }

        synchronized void putTarget(DecorationItem item, Decoration target) {
            targets.put(item, target);
        }

        /**
         * Releases every pooled Decoration and empties the map; a target that was taken out and
         * not put back is not reached here.
         */
        synchronized void releaseAll() {
            for (Map.Entry<DecorationItem, Decoration> entry : targets.entrySet()) {
                Decoration target = entry.getValue();
                if (target != null) {
                    target.release();
                }
            }
            targets.clear();
        }
    }

}
