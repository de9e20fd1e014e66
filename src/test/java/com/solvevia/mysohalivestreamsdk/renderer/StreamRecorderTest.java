/*
 * Tests StreamRecorder with FakeStreamer. The first test starts a recorder, hands it a
 * SurfaceTexture and turns the main looper through Phone.until until the codec config and one
 * frame reach the streamer, then checks that stop ends its thread. The second passes buffers
 * queued through ShadowEncoderCodec straight to drainVideo. It checks the order of writes, key
 * flags and how presentation times become milliseconds since the stream's start.
 */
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
import com.solvevia.mysohalivestreamsdk.phone.ShadowEncoderCodec;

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
        // The current wall time is passed as the recorder's start.
        assertTrue(recorder.start(config, System.currentTimeMillis()));
        assertTrue(recorder.isRecording());
        recorder.setSurfaceTexture(new SurfaceTexture(false));
        // Exactly two calls are expected: the config, then one frame.
        assertTrue(Phone.until(() -> streamer.calls.size() == 2, 2000));
        recorder.stop();
        assertTrue(Phone.until(() -> !recorder.isRunning(), 2000));
        assertEquals("videoConfig 18 640x360@30", streamer.calls.get(0));
        assertTrue(streamer.calls.get(1).matches("video 8 \\d+ key"));
        // Nothing reaches the streamer after stop.
        assertEquals(2, streamer.calls.size());
    }

    @Test
    public void drainWritesConfigThenFramesInMsSinceStart() throws Exception {
        MediaCodec codec = MediaCodec.createEncoderByType("video/avc");
        codec.configure(EncoderChecker.videoFormat(640, 360, 1000000, 30), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Presentation times are in microseconds: 0, 4, 40, 73 and 80 ms.
        ShadowEncoderCodec.queue(codec, new byte[8], 0, BUFFER_FLAG_CODEC_CONFIG);
        ShadowEncoderCodec.queue(codec, new byte[20], 4000, 0);
        ShadowEncoderCodec.queue(codec, new byte[100], 40000, BUFFER_FLAG_KEY_FRAME);
        ShadowEncoderCodec.queue(codec, new byte[50], 73000, 0);
        ShadowEncoderCodec.queue(codec, new byte[0], 80000, BUFFER_FLAG_END_OF_STREAM);

        // The stream started 10 ms into the frames' clock; a frame before it gets time 0.
        assertTrue(StreamRecorder.drainVideo(codec, new MediaCodec.BufferInfo(), config, 10000000L, 0));
        // 4000 µs is 4 ms, minus the 10 ms offset gives -6, clamped to 0. 40000 gives 30 and 73000
        // gives 63. The config carries only its length, and the end-of-stream buffer produces no
        // write.
        assertEquals(List.of("videoConfig 8 640x360@30", "video 20 0", "video 100 30 key",
                "video 50 63"), streamer.calls);
        codec.release();
    }
}
