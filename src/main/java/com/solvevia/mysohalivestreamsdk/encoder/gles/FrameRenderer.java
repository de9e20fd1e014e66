/*
 * Renders each camera frame onto the current GL surface. createTexture makes the
 * GL_TEXTURE_EXTERNAL_OES texture that the camera's SurfaceTexture fills. draw clears to black,
 * scales a fixed full-surface quad by fillScale, and hands it with the SurfaceTexture's matrix to
 * the current Texture2dProgram. The program is owned here: setProgram releases the one it
 * replaces, and setEnabled(false) releases it and leaves program null, after which draw returns at
 * once. Every method issues GL calls, so each needs a current GL context on the calling thread.
 */
package com.solvevia.mysohalivestreamsdk.encoder.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the camera's external texture over a whole surface with an effect program, keeping the
 * frame's aspect ratio: the frame fills the surface and what overflows is cropped evenly on both
 * sides.
 */
public class FrameRenderer {

    /**
     * Positions are x,y pairs of 4-byte floats, so STRIDE is 8 bytes; the texture coordinates use
     * the same layout and stride.
     */
    private static final int COORDS_PER_VERTEX = 2;
    private static final int STRIDE = COORDS_PER_VERTEX * 4;
    private static final int VERTEX_COUNT = 4;

    // A full-surface quad as a triangle strip, in clip space, and its texture coordinates.
    private static final FloatBuffer QUAD = floatBuffer(new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f});
    /**
     * Each corner's texture coordinate mirrors its position, so the quad's bottom-left corner
     * samples (0,0) before texMatrix transforms it.
     */
    private static final FloatBuffer QUAD_TEX = floatBuffer(new float[]{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f});

    private Texture2dProgram program;
    /**
     * Reused across draws, so the only per-frame allocation in draw is fillScale's small array.
     */
    private final float[] mvpMatrix = new float[16];

    public FrameRenderer(Texture2dProgram program) {
        this.program = program;
    }

    /**
     * Creates the external texture that the camera's SurfaceTexture fills.
     */
    public int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        int target = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }

    /**
     * Draws the frame so that it covers the whole surface. Nothing is drawn once the renderer has
     * been disabled.
     *
     * @param texMatrix the SurfaceTexture's transform
     */
    public void draw(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                     int surfaceWidth, int surfaceHeight) {
        if (program == null) {
            return;
        }
        float[] scale = fillScale(frameWidth, frameHeight, surfaceWidth, surfaceHeight);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, scale[0], scale[1], 1.0f);

        // Tells a SHARPEN program the frame's size, so it samples neighbours one frame pixel
        // apart.
        program.setTexSize(frameWidth, frameHeight);
        GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        program.draw(mvpMatrix, QUAD, 0, VERTEX_COUNT, COORDS_PER_VERTEX, STRIDE,
                texMatrix, QUAD_TEX, textureId, STRIDE);
    }

    /**
     * How much the full-surface quad is stretched on x and y so that the frame keeps its aspect
     * ratio and covers the surface: the side that is relatively too long grows past the surface
     * (and is cropped), the other stays at 1. A 1920x1080 frame on a 1080x1080 surface gives
     * {1.78, 1}.
     */
    static float[] fillScale(int frameWidth, int frameHeight, int surfaceWidth, int surfaceHeight) {
        float frameAspect = (float) frameWidth / frameHeight;
        float surfaceAspect = (float) surfaceWidth / surfaceHeight;
        // The opposite case: a 1080x1920 frame on a 1920x1080 surface has aspect 0.5625 against
        // 1.78, so the result is {1, 3.16}; y grows, and the top and bottom are cropped.
        if (frameAspect > surfaceAspect) {
            return new float[]{frameAspect / surfaceAspect, 1.0f};
        }
        return new float[]{1.0f, surfaceAspect / frameAspect};
    }

    /**
     * Replaces the effect program; the old one is released.
     */
    public void setProgram(Texture2dProgram program) {
        // Setting the same program again does not release it; passing null releases the current
        // one and stops drawing.
        if (this.program != null && this.program != program) {
            this.program.release();
        }
        this.program = program;
    }

    public Texture2dProgram getProgram() {
        return program;
    }

    /**
     * Disabling releases the program; the renderer then draws nothing.
     */
    public void setEnabled(boolean enabled) {
        // Enabling does nothing by itself; drawing resumes only after setProgram supplies a
        // program.
        if (!enabled && program != null) {
            program.release();
            program = null;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds the buffer so GL reads from the first float.
        buffer.put(values).position(0);
        return buffer;
    }
}
