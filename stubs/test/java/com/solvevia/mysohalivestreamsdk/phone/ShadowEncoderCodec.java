package com.solvevia.mysohalivestreamsdk.phone;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the hardware encoder's input surface, which Robolectric's pass-through MediaCodec
 * lacks: createInputSurface gives a Surface tied to its codec, into which ShadowEncoderEgl queues
 * one encoded frame per eglSwapBuffers; the end of input is an empty END_OF_STREAM buffer. Buffer
 * input passes through as before.
 */
@Implements(MediaCodec.class)
public class ShadowEncoderCodec extends ShadowMediaCodec {
    private static final long INPUT_WAIT_US = 10000;

    @RealObject
    private MediaCodec codec;

    /** The encoder's input surface: what is swapped on it reaches its codec. */
    static class InputSurface extends Surface {
        final MediaCodec codec;
        long frames;
        long presentationNs;

        InputSurface(MediaCodec codec) {
            super(new SurfaceTexture(false));
            this.codec = codec;
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        // Works in any codec state; MediaCodec throws IllegalStateException unless configured and
        // not started.
        return new InputSurface(codec);
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // Unlike MediaCodec's, this end of stream is lost if no input buffer frees in time.
        queue(codec, new byte[0], System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Queues data into one of the codec's input buffers; dropped when none frees up in time. */
    public static void queue(MediaCodec codec, byte[] data, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(INPUT_WAIT_US);
        if (index >= 0) {
            codec.getInputBuffer(index).put(data);
            codec.queueInputBuffer(index, 0, data.length, timeUs, flags);
        }
    }
}
