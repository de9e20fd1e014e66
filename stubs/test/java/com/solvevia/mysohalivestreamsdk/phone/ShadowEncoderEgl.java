package com.solvevia.mysohalivestreamsdk.phone;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the GPU and the hardware H.264 encoder behind an encoder's input surface: each
 * eglSwapBuffers on a window surface made on a ShadowEncoderCodec surface queues one Annex-B frame
 * into that codec (first its SPS and PPS as codec config), an IDR slice at the first frame and
 * once per I-frame interval, else a non-IDR slice, at the time given by
 * eglPresentationTimeANDROID or the swap's time. No pixels are encoded.
 */
@Implements(EGL14.class)
public class ShadowEncoderEgl extends ShadowEGL14 {
    private static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01,
            0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private static final byte[] IDR_SLICE = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    private static final byte[] SLICE = {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x21};

    /** Window surfaces on encoder surfaces; every EGLSurface here has the same handle. */
    private static final Map<EGLSurface, ShadowEncoderCodec.InputSurface> encoders =
            Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        if (window instanceof ShadowEncoderCodec.InputSurface) {
            encoders.put(surface, (ShadowEncoderCodec.InputSurface) window);
        }
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        ShadowEncoderCodec.InputSurface encoder = encoders.get(surface);
        if (encoder != null) {
            // A time of exactly 0 from eglPresentationTimeANDROID counts as unset, so the frame
            // gets the swap's clock instead of the 0 a real encoder would use.
            long timeUs = (encoder.presentationNs != 0 ? encoder.presentationNs : System.nanoTime()) / 1000;
            encoder.presentationNs = 0;
            MediaFormat format = encoder.codec.getInputFormat();
            // A negative I-frame interval makes every frame a key frame here, whereas MediaCodec
            // then gives a key frame only at the start.
            long keyEvery = Math.max(1, (long) format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL)
                    * format.getInteger(MediaFormat.KEY_FRAME_RATE));
            if (encoder.frames == 0) {
                ShadowEncoderCodec.queue(encoder.codec, CONFIG, timeUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            boolean key = encoder.frames++ % keyEvery == 0;
            ShadowEncoderCodec.queue(encoder.codec, key ? IDR_SLICE : SLICE, timeUs,
                    key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        }
        // Always true, whereas EGL14 returns false on a bad surface.
        return true;
    }

    @Resetter
    public static void reset() {
        encoders.clear();
    }

    /** Keeps the time the next swap on a surface is presented at. */
    @Implements(EGLExt.class)
    public static class ShadowPresentationTime {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            ShadowEncoderCodec.InputSurface encoder = encoders.get(surface);
            if (encoder != null) {
                encoder.presentationNs = timeNs;
            }
            return true;
        }
    }
}
