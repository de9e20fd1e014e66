package com.solvevia.mysohalivestreamsdk.renderer;

import static android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
import static android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM;
import static android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;

import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram.ProgramType;
import com.solvevia.mysohalivestreamsdk.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The video encoder: a frame drawn into its input surface reaches the streamer after the codec
 * config, and stop ends its thread; its output keeps the frames' times and key flags.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamRecorderTest {

    private final FakeStreamer streamer = new FakeStreamer();
    private final StreamRecorder.RecorderConfig config = new StreamRecorder.RecorderConfig(
            streamer, 640, 360, 1000000, 30, EGL14.eglGetCurrentContext(), ProgramType.ORIGIN);

    @Test
    public void encodesEachFrameFromTheInputSurfaceThenEndsOnStop() {
        StreamRecorder recorder = new StreamRecorder();
        assertTrue(recorder.start(config, System.currentTimeMillis()));
        assertTrue(recorder.isRecording());
        recorder.setSurfaceTexture(new SurfaceTexture(false));
        assertTrue(Phone.until(() -> streamer.calls.size() == 2, 2000));
        recorder.stop();
        assertTrue(Phone.until(() -> !recorder.isRunning(), 2000));
        assertEquals("videoConfig 18 640x360@30", streamer.calls.get(0));
        assertTrue(streamer.calls.get(1).matches("video 8 \\d+ key"));
        assertEquals(2, streamer.calls.size());
    }

    @Test
    public void drainWritesConfigThenFramesInMsSinceStart() throws Exception {
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(EncoderChecker.videoFormat(640, 360, 1000000, 30), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        queue(codec, 8, 0, BUFFER_FLAG_CODEC_CONFIG);
        queue(codec, 20, 4000, 0);
        queue(codec, 100, 40000, BUFFER_FLAG_KEY_FRAME);
        queue(codec, 50, 73000, 0);
        queue(codec, 0, 80000, BUFFER_FLAG_END_OF_STREAM);

        // The stream started 10 ms into the frames' clock; a frame before it gets time 0.
        assertTrue(StreamRecorder.drainVideo(codec, new MediaCodec.BufferInfo(), config, 10000000L, 0));
        assertEquals(List.of("videoConfig 8 640x360@30", "video 20 0", "video 100 30 key",
                "video 50 63"), streamer.calls);
        codec.release();
    }

    private static void queue(MediaCodec codec, int size, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(new byte[size]);
        codec.queueInputBuffer(index, 0, size, timeUs, flags);
    }
}
