/*
 * Draws one watermark quad over the frame already rendered. setTexture and setTransform store the
 * 2D texture and a model matrix. draw multiplies the caller's mvpMatrix by that model matrix, then
 * passes the WatermarkSurface's vertex and texture buffers to a Texture2dProgram, enabling GL
 * blending around the draw when the flags ask. The texture matrix is always the identity, so the
 * surface's texture coordinates are used as they are. draw needs a current GL context, and
 * setTexture must be called first, since textureId starts at -1.
 */
package com.solvevia.mysohalivestreamsdk.encoder.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws a textured WatermarkSurface with a model transform over the current frame.
 */
public class SpriteRenderer {

    private static final float[] IDENTITY = new float[16];

    static {
        Matrix.setIdentityM(IDENTITY, 0);
    }

    private final WatermarkSurface surface;
    private final float[] modelMatrix = new float[16];
    private final float[] drawMatrix = new float[16];
    private int textureId = -1;

    public SpriteRenderer(WatermarkSurface surface) {
        this.surface = surface;
        Matrix.setIdentityM(modelMatrix, 0);
    }

    /**
     * The 2D texture drawn on the quad.
     */
    public void setTexture(int textureId) {
        this.textureId = textureId;
    }

    /**
     * The 4x4 model matrix applied to the quad before the projection, e.g. from
     * SpriteTransformBuilder.
     */
    public void setTransform(float[] transform) {
        // The 16 values are copied, so the caller may reuse its array; an array shorter than 16
        // throws.
        System.arraycopy(transform, 0, modelMatrix, 0, 16);
    }

    /**
     * Draws the quad with the texture through mvpMatrix x model matrix.
     */
    public void draw(Texture2dProgram program, float[] mvpMatrix, SpriteFlags flags) {
        Matrix.multiplyMM(drawMatrix, 0, mvpMatrix, 0, modelMatrix, 0);
        if (flags.blend) {
            GLES20.glEnable(GLES20.GL_BLEND);
            // Bitmaps are uploaded with premultiplied alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
        program.draw(drawMatrix, surface.getVertexBuffer(), 0, surface.getVertexCount(),
                surface.getCoordsPerVertex(), surface.getVertexStride(), IDENTITY,
                surface.getTexCoordBuffer(), textureId, surface.getTexCoordStride());
        // Blending is switched off again so that it does not stay on for later draws on the
        // surface.
        if (flags.blend) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * Builds a sprite's model matrix: a point p goes to position + rotation(p - origin), the
     * rotation being about the z axis, counter-clockwise in degrees.
     */
    public static class SpriteTransformBuilder {
        private float originX, originY, originZ;
        private float positionX, positionY, positionZ;
        private float rotation;

        public SpriteTransformBuilder setOrigin(float x, float y, float z) {
            originX = x;
            originY = y;
            originZ = z;
            return this;
        }

        public SpriteTransformBuilder setPosition(float x, float y, float z) {
            positionX = x;
            positionY = y;
            positionZ = z;
            return this;
        }

        public SpriteTransformBuilder setRotation(float degrees) {
            rotation = degrees;
            return this;
        }

        public float[] build() {
            float[] matrix = new float[16];
            Matrix.setIdentityM(matrix, 0);
            // Android's Matrix post-multiplies, so the last call acts first on a point: subtract
            // the origin, rotate, then add the position. With origin (10,0,0), position (100,50,0)
            // and 90 degrees, the point (10,5,0) goes to (0,5), rotates to (-5,0) and lands at
            // (95,50,0).
            Matrix.translateM(matrix, 0, positionX, positionY, positionZ);
            Matrix.rotateM(matrix, 0, rotation, 0.0f, 0.0f, 1.0f);
            Matrix.translateM(matrix, 0, -originX, -originY, -originZ);
            return matrix;
        }
    }
}
