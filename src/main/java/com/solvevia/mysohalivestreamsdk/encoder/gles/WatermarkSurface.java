/*
 * Holds the watermark quad's vertex and texture-coordinate data in direct, native-order float
 * buffers that GL draw calls can read. The constructor fills the fixed texture coordinates once
 * and then calls resize to write the corner positions. Later resizes overwrite the same vertex
 * buffer in place, so a renderer can keep drawing from the buffer it was handed. The getters give
 * the counts and strides a draw call needs.
 */
package com.solvevia.mysohalivestreamsdk.encoder.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The watermark's quad: a width x height rectangle centred on the origin as a triangle strip,
 * with its texture coordinates.
 */
public class WatermarkSurface {

    private static final int COORDS_PER_VERTEX = 2;
    /**
     * Bytes between consecutive vertices: two floats of four bytes each, so 8. The texture
     * coordinates use the same layout, so both stride getters return it.
     */
    private static final int STRIDE = COORDS_PER_VERTEX * 4;
    private static final int VERTEX_COUNT = 4;

    // The texture's t = 0 holds the bitmap's first (top) row. These coordinates lay the bitmap
    // on the quad turned by half a turn; the renderer's sprite transform turns it back by 180
    // degrees, so the watermark appears upright and unmirrored.
    private static final float[] TEX_COORDS = {
            1.0f, 0.0f,   // bottom left
            0.0f, 0.0f,   // bottom right
            1.0f, 1.0f,   // top left
            0.0f, 1.0f};  // top right

    private final FloatBuffer vertexBuffer;
    private final FloatBuffer texBuffer;
    private float width;
    private float height;

    public WatermarkSurface(float width, float height) {
        vertexBuffer = floatBuffer(VERTEX_COUNT * COORDS_PER_VERTEX);
        texBuffer = floatBuffer(TEX_COORDS.length);
        // The relative put leaves the position at 8, so it is set back to 0 for GL to read from
        // the start.
        texBuffer.put(TEX_COORDS).position(0);
        resize(width, height);
    }

    /**
     * Rewrites the quad's corners for the new size, still centred on the origin. The buffer's
     * position is not moved, so a draw on the GL thread can read it meanwhile.
     */
    public void resize(float width, float height) {
        this.width = width;
        this.height = height;
        float x = width / 2.0f;
        float y = height / 2.0f;
        // Strip order is bottom-left, bottom-right, top-left, top-right; for 200 x 100 this gives
        // (-100,-50), (100,-50), (-100,50), (100,50).
        float[] corners = {-x, -y, x, -y, -x, y, x, y};
        for (int i = 0; i < corners.length; i++) {
            vertexBuffer.put(i, corners[i]);
        }
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texBuffer;
    }

    public int getVertexCount() {
        return VERTEX_COUNT;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    public int getVertexStride() {
        return STRIDE;
    }

    public int getTexCoordStride() {
        return STRIDE;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    private static FloatBuffer floatBuffer(int count) {
        // Direct and in native byte order because GL reads the memory itself; count is in floats,
        // four bytes each.
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
