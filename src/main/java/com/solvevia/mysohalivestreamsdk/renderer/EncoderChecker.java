package com.solvevia.mysohalivestreamsdk.renderer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

/**
 * Tells whether the device's H.264 encoder takes the stream's settings with surface input.
 */
public class EncoderChecker {

    private static final String TAG = EncoderChecker.class.getSimpleName();

    static final String VIDEO_MIME_TYPE = "video/avc";
    private static final int IFRAME_INTERVAL_SECONDS = 2;

    /**
     * Configures and starts an encoder with these settings and releases it again; false when any
     * step throws.
     */
    public static boolean isEncoderWorking(int width, int height, int bitrate, int frameRate) {
        MediaCodec codec = null;
        Surface surface = null;
        try {
            codec = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
            codec.configure(videoFormat(width, height, bitrate, frameRate), null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = codec.createInputSurface();
            codec.start();
            codec.stop();
            DebugLog.log(TAG, "Encoder works at " + width + "x" + height);
            return true;
        } catch (Exception e) {
            DebugLog.error(TAG, "Encoder test failed: " + e.getMessage());
            return false;
        } finally {
            if (codec != null) {
                codec.release();
            }
            if (surface != null) {
                surface.release();
            }
        }
    }

    /**
     * The format of the surface-fed H.264 encoder.
     */
    static MediaFormat videoFormat(int width, int height, int bitrate, int frameRate) {
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL_SECONDS);
        return format;
    }
}
