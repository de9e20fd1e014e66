/*
 * Tests EncoderChecker.isEncoderWorking against Robolectric's MediaCodec shadow. With the default
 * setup, 640x480 at 1,250,000 bps and 30 fps counts as working. Once a video/avc encoder whose
 * configure throws is registered, the same settings count as not working, so the checker turns
 * that exception into false.
 */
package com.solvevia.mysohalivestreamsdk.renderer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import java.nio.ByteBuffer;

/**
 * The one-time encoder test: Robolectric's encoder passes, one that rejects the settings fails.
 */
@RunWith(RobolectricTestRunner.class)
public class EncoderCheckerTest {

    @Test
    public void answersWhetherTheEncoderTakesTheSettings() {
        assertTrue(EncoderChecker.isEncoderWorking(640, 480, 1250000, 30));

        // 512-byte input and output buffers; process does nothing because configure fails first.
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(512, 512, new CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { }

            public void onConfigured(MediaFormat format, Surface s, MediaCrypto c, int flags) {
                throw new IllegalArgumentException("unsupported size");
            }
        }));
        assertFalse(EncoderChecker.isEncoderWorking(640, 480, 1250000, 30));
        // Removes the throwing encoder so that later tests get the default codecs again.
        ShadowMediaCodec.clearCodecs();
    }
}
