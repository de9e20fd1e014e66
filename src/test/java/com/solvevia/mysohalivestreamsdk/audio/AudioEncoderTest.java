/*
 * Drives a real AudioEncoder on a microphone shadowed by Robolectric, with an AudioHandler on its
 * own HandlerThread feeding a FakeStreamer. start builds the handler, starts audio on it and then
 * starts the encoder, whose listener adds reported codes to a list. barrier posts a latch to the
 * handler's queue, so once it fires, everything sent earlier has been handled. The first test
 * checks the audio config, the byte order, the timestamps, and that a stopped handler drops later
 * data; the second checks that a sample rate of 3 reports an error.
 */
package com.solvevia.mysohalivestreamsdk.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.HandlerThread;
import android.os.Looper;

import com.solvevia.mysohalivestreamsdk.manager.OnInfoConnectionListener;
import com.solvevia.mysohalivestreamsdk.renderer.AudioHandler;
import com.solvevia.mysohalivestreamsdk.renderer.FakeStreamer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Microphone to streamer through the AudioHandler (Robolectric's AAC codec is pass-through), and
 * both stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEncoderTest {

    /**
     * JUnit makes a new instance per test, so start runs once on each thread and tearDown quits
     * it.
     */
    private final HandlerThread thread = new HandlerThread("audio");
    private final FakeStreamer streamer = new FakeStreamer();
    /**
     * Vector, so adds from the listener and reads by the test go through a synchronized list.
     */
    private final List<Integer> codes = new Vector<>();
    private AudioHandler handler;
    private AudioRecord microphone;

    @After
    public void tearDown() {
        // Removes the source provider so the next test's microphone is not fed by this one.
        ShadowAudioRecord.clearSource();
        thread.quit();
    }

    @Test
    public void microphoneReachesTheStreamerUntilStopped() throws Exception {
        // An array so the lambda can change the counter; every byte read is the next value mod
        // 256, which the order check below relies on.
        int[] next = {0};
        ShadowAudioRecord.setSourceProvider(record -> {
            microphone = record;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        data[offset + i] = (byte) next[0]++;
                    }
                    try {
                        // Sleeps as long as the bytes would take at 44100 Hz and 4 bytes a frame,
                        // so 22052 bytes take 22052000 / 176400 = 125 ms.
                        Thread.sleep(size * 1000L / (44100 * 4)); // a microphone's pace
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return size;
                }
            };
        });
        AudioEncoder encoder = start(44100);
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for at least two 22052-byte chunks to reach the streamer.
        while (streamer.audio.size() < 2 * 22052 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        encoder.stopEncoding();
        // Checked straight after stopEncoding returns, so the AudioEncoder thread has to be gone
        // and the microphone released by then.
        assertFalse(recordThreadAlive());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        // Lets the handler finish chunks already queued before the streamer's contents are read.
        barrier();

        // AAC-LC, 44100 Hz (index 4), 2 channels; then the PCM in order, the second chunk (22052
        // bytes) 125 ms after the first.
        assertArrayEquals(new byte[]{0x12, 0x10}, streamer.audioConfig);
        byte[] sent = streamer.audio.toByteArray();
        assertTrue(sent.length >= 2 * 22052);
        for (int i = 0; i < sent.length; i++) {
            assertEquals((byte) i, sent[i]);
        }
        assertTrue(streamer.audioTimes.contains(streamer.audioTimes.get(0) + 125));

        // After MSG_STOP the streamer sees exactly one release and none of the 512 bytes sent
        // afterwards, so calls and the byte count stay as they were.
        handler.sendEmptyMessage(AudioHandler.MSG_STOP);
        handler.obtainMessage(AudioHandler.MSG_AUDIO_DATA, 0, 0, new byte[512]).sendToTarget();
        barrier();
        assertEquals(List.of("audioConfig 44100 2", "release false"), streamer.calls);
        assertEquals(sent.length, streamer.audio.size());
    }

    @Test
    public void microphoneThatCannotStartReports22() {
        // With sample rate 3 the only code reported is -22, and stopEncoding still leaves no
        // AudioEncoder thread.
        start(3).stopEncoding();
        // Runs anything queued on the main looper before codes is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-22), codes);
        assertFalse(recordThreadAlive());
    }

    private AudioEncoder start(int sampleRate) {
        // The thread is started before getLooper, and the handler gets the streamer before the
        // encoder starts producing data.
        thread.start();
        handler = new AudioHandler(thread.getLooper());
        handler.startAudio(streamer, sampleRate, 4096);
        AudioEncoder encoder = new AudioEncoder(sampleRate, System.currentTimeMillis(), handler,
                RuntimeEnvironment.getApplication(), new OnInfoConnectionListener() {
                    public void onSecureSDKListener(int code) { }
                    public void onStreamerListener(int code) { codes.add(code); }
                    public void onStreamerListener(JSONObject event) { }
                    public void onLowStreamBandwidthListener(int up, double ideal) { }
                });
        encoder.start();
        return encoder;
    }

    private void barrier() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch runs only after every message posted earlier to this looper, so awaiting it
        // waits for all of them.
        handler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static boolean recordThreadAlive() {
        // Looks for a live thread named AudioEncoder among all threads.
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("AudioEncoder"));
    }
}
