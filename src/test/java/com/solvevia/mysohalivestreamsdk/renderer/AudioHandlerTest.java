/*
 * Tests AudioHandler on its own HandlerThread with a FakeStreamer. A sample rate without an AAC
 * sampling-frequency index is refused. 48000 Hz gives one audioConfig call with a two-byte config.
 * While the streamer reports muted, a PCM buffer reaches the streamer as the same number of zero
 * bytes.
 */
package com.solvevia.mysohalivestreamsdk.renderer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The AAC encoder's own rules; the path from the microphone is in AudioEncoderTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioHandlerTest {

    @Test
    public void refusesRatesWithoutAacIndexAndSendsSilenceWhileMuted() throws Exception {
        HandlerThread thread = new HandlerThread("audio");
        thread.start();
        AudioHandler handler = new AudioHandler(thread.getLooper());
        FakeStreamer streamer = new FakeStreamer();
        // 44000 Hz is not one of AAC's standard sampling rates.
        assertFalse(handler.startAudio(streamer, 44000, 4096));

        assertTrue(handler.startAudio(streamer, 48000, 4096));
        // 48000 Hz is index 3.
        assertArrayEquals(new byte[]{0x11, (byte) 0x90}, streamer.audioConfig);
        assertEquals(List.of("audioConfig 48000 2"), streamer.calls);
        streamer.muted = true;
        byte[] pcm = new byte[2000];
        // A nonzero input byte, so all-zero output proves the data was replaced rather than passed
        // through.
        pcm[7] = 99;
        handler.obtainMessage(AudioHandler.MSG_AUDIO_DATA, 0, 0, pcm).sendToTarget();
        CountDownLatch done = new CountDownLatch(1);
        // The looper runs messages in order, so this latch opens only after the audio message has
        // been handled.
        handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertArrayEquals(new byte[2000], streamer.audio.toByteArray());
        thread.quit();
    }
}
