/*
 * Checks the arithmetic behind the GLES drawing without drawing anything. Points are pushed
 * through the sprite model matrix with Matrix.multiplyMV and compared to hand-worked coordinates.
 * WatermarkSurface's vertex and texture buffers are read to find which corner lands top left. The
 * static fill scale is tried on a wide frame and a tall frame. The effect list's first entry and
 * membership are checked.
 */
package com.solvevia.mysohalivestreamsdk.encoder.gles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.opengl.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The arithmetic around the GL calls: the sprite's model matrix, the frame's fill-and-crop scale
 * and the effect list.
 */
@RunWith(RobolectricTestRunner.class)
public class GlesGeometryTest {

    @Test
    public void transformMovesOriginToPositionAndRotatesAboutIt() {
        // The builder takes the rotation in degrees. setOrigin picks the model-space point that
        // both pivots the rotation and is placed at the position.
        float[] model = new SpriteRenderer.SpriteTransformBuilder()
                .setOrigin(10, 0, 0)
                .setPosition(100, 50, 1)
                .setRotation(90)
                .build();
        float[] out = new float[4];

        // The origin itself lands on the position.
        Matrix.multiplyMV(out, 0, model, 0, new float[]{10, 0, 0, 1}, 0);
        // The 1e-4 tolerance absorbs the float rounding of sin and cos at 90 degrees.
        assertArrayEquals(new float[]{100, 50, 1, 1}, out, 1e-4f);

        // A corner 5 right of and 2 above the origin turns a quarter counter-clockwise about it.
        Matrix.multiplyMV(out, 0, model, 0, new float[]{15, 2, 0, 1}, 0);
        // Traced: (15, 2) minus the origin is (5, 2). A quarter turn counter-clockwise gives (-2,
        // 5), and adding the position (100, 50) gives (98, 55). z comes from the position and w
        // stays 1.
        assertArrayEquals(new float[]{98, 55, 1, 1}, out, 1e-4f);
    }

    @Test
    public void halfTurnShowsTheBitmapUpright() {
        // The renderer draws the watermark turned by 180 degrees: the quad's corner that ends up
        // top left must carry the bitmap's top-left texel (s 0, t 0).
        WatermarkSurface surface = new WatermarkSurface(40, 20);
        // With no origin or position set, a 180-degree turn maps (x, y) to (-x, -y).
        float[] model = new SpriteRenderer.SpriteTransformBuilder().setRotation(180).build();
        float[] out = new float[4];
        // If no corner matches, topLeft stays -1 and the buffer read at index -2 throws, so the
        // check fails rather than passing silently.
        int topLeft = -1;
        for (int i = 0; i < surface.getVertexCount(); i++) {
            float[] corner = {surface.getVertexBuffer().get(2 * i), surface.getVertexBuffer().get(2 * i + 1), 0, 1};
            Matrix.multiplyMV(out, 0, model, 0, corner, 0);
            // The 40x20 quad is centred, so its corners sit at plus or minus 20 and 10. The turned
            // corner at (-20, 10) is the one that started at (20, -10).
            if (Math.abs(out[0] + 20) < 1e-4f && Math.abs(out[1] - 10) < 1e-4f) {
                topLeft = i;
            }
        }
        assertEquals(0f, surface.getTexCoordBuffer().get(2 * topLeft), 0f);
        assertEquals(0f, surface.getTexCoordBuffer().get(2 * topLeft + 1), 0f);

        // resize rebuilds the centred corners from the new size: vertex 0's x is -60/2 and vertex
        // 3's y (index 7) is 30/2.
        surface.resize(60, 30);
        assertEquals(-30f, surface.getVertexBuffer().get(0), 0f);
        assertEquals(15f, surface.getVertexBuffer().get(7), 0f);
    }

    /**
     * Worked: a 1920x1080 frame on a 1080x1080 surface has aspect 16/9 against 1, so x scales by
     * 16/9. A 720x1280 frame on a 720x640 surface has aspect 0.5625 against 1.125, so y scales by
     * 2.
     */
    @Test
    public void frameFillsSurfaceAndCropsTheOverflow() {
        // A wider frame keeps the full height and overflows left and right.
        assertArrayEquals(new float[]{16f / 9f, 1f},
                FrameRenderer.fillScale(1920, 1080, 1080, 1080), 1e-4f);
        // A taller frame keeps the full width and overflows top and bottom.
        assertArrayEquals(new float[]{1f, 2f},
                FrameRenderer.fillScale(720, 1280, 720, 640), 1e-4f);
    }

    @Test
    public void effectsStartWithOriginAndLeaveOutTheWatermarkProgram() {
        assertEquals(Texture2dProgram.ProgramType.ORIGIN, Texture2dProgram.EFFECTS.get(0));
        // The effect list must not offer TEXTURE_2D at any position.
        assertFalse(Texture2dProgram.EFFECTS.contains(Texture2dProgram.ProgramType.TEXTURE_2D));
    }
}
