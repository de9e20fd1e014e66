/*
 * Calls StreamRenderer's GL callbacks by hand on a 1080x1920 surface with a 720x1280 preview. It
 * draws one frame with each effect the renderer offers, then checks the watermark: it has an
 * image, starts at (540, 960), and after moveWatermark and one more frame sits at (100, 200).
 * release runs in finally, so the renderer is freed even when an assertion fails.
 */
package com.solvevia.mysohalivestreamsdk.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.solvevia.mysohalivestreamsdk.camera.RenderHandler;
import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram.ProgramType;
import com.solvevia.mysohalivestreamsdk.livestreamCamera.StreamConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The renderer's own frames through the GL classes: every offered effect, and the watermark's
 * position that the touch handling reads.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamRendererGlTest {

    @Test
    public void drawsEveryEffectAndKeepsTheWatermarkPositionCurrent() {
        StreamRenderer renderer = new StreamRenderer(new RenderHandler(null), new StreamRecorder(),
                null, new StreamConfig(), RuntimeEnvironment.getApplication());
        try {
            // The GL and config arguments are passed as null, so the renderer must not use them.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 1080, 1920);
            renderer.setPreviewSize(720, 1280);
            renderer.setWatermarkEnabled(true);
            for (ProgramType effect : renderer.getEffectList()) {
                renderer.setEffect(effect);
                renderer.onDrawFrame(null);
                // The level is set after each draw, so every effect but the first starts with
                // level 80.
                renderer.setLevelParam(80);
            }

            WatermarkManager watermark = renderer.getWatermark();
            assertNotNull(watermark.getImage());
            // 540 and 960 are half of the 1080x1920 surface, not of the 720x1280 preview, whose
            // centre would be (360, 640).
            assertEquals(540f, watermark.getX(), 0f);
            assertEquals(960f, watermark.getY(), 0f);

            renderer.moveWatermark(100, 200);
            // The new position is checked after a draw, when the touch handling would read it.
            renderer.onDrawFrame(null);
            assertEquals(100f, watermark.getX(), 0f);
            assertEquals(200f, watermark.getY(), 0f);
        } finally {
            renderer.release();
        }
    }
}
