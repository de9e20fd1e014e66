/*
 * Captures microphone audio for the stream on a dedicated thread. start launches record, which
 * opens an AudioRecord and then loops: it reads a chunk and posts it as an AudioHandler
 * MSG_AUDIO_DATA message whose arg1 is its time in ms relative to the shared startTime. The
 * volatile running flag is the only link between the threads; stopEncoding clears it and waits up
 * to a second for the loop to end and release the recorder. If the microphone cannot start, record
 * releases what it opened, reports -22 on the main looper and sends no chunks.
 */
package com.solvevia.mysohalivestreamsdk.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.solvevia.mysohalivestreamsdk.manager.OnInfoConnectionListener;
import com.solvevia.mysohalivestreamsdk.renderer.AudioHandler;
import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

import java.util.Arrays;

/**
 * Records the microphone (16-bit stereo PCM) on its own thread and sends each chunk, with its time
 * in ms since the stream started, to the AudioHandler.
 */
public class AudioEncoder {

    private static final String TAG = AudioEncoder.class.getSimpleName();

    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Two channels of two bytes each, matching CHANNEL_CONFIG and ENCODING; these three must
     * change together.
     */
    private static final int BYTES_PER_SAMPLE_FRAME = 4;
    private static final long EMPTY_READ_WAIT_MS = 10;
    private static final long STOP_WAIT_MS = 1000;

    private final int sampleRate;
    private final long startTime;
    private final AudioHandler audioHandler;
    private final Context context;
    private final OnInfoConnectionListener connectionListener;

    /**
     * Written by start, stopEncoding and sleep, and read by the recording loop on every pass.
     */
    private volatile boolean running;
    private Thread thread;

    /**
     * @param startTime the stream's start, System.currentTimeMillis(), shared with the video
     */
    public AudioEncoder(int sampleRate, long startTime, AudioHandler audioHandler, Context context,
                        OnInfoConnectionListener connectionListener) {
        this.sampleRate = sampleRate;
        this.startTime = startTime;
        this.audioHandler = audioHandler;
        this.context = context;
        this.connectionListener = connectionListener;
    }

    public void start() {
        running = true;
        thread = new Thread(this::record, "AudioEncoder");
        thread.start();
    }

    /**
     * Ends the recording loop and waits (bounded) until the microphone is released.
     */
    public void stopEncoding() {
        running = false;
        Thread recordThread = thread;
        // Joining from the recording thread itself would wait on itself, so that case only clears
        // the flag; after the one-second timeout the method returns even if the loop is still
        // inside read.
        if (recordThread != null && recordThread != Thread.currentThread()) {
            try {
                recordThread.join(STOP_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        DebugLog.log(TAG, "Audio recording stopped");
    }

    private void record() {
        // AudioRecord takes only whole sample frames; the minimum size need not be one (22050
        // bytes at 44100 Hz).
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, CHANNEL_CONFIG, ENCODING);
        // Rounds up to a whole number of 4-byte frames, e.g. 22050 becomes (22050 + 3) / 4 * 4 =
        // 22052.
        int bufferSize = (minBufferSize + BYTES_PER_SAMPLE_FRAME - 1)
                / BYTES_PER_SAMPLE_FRAME * BYTES_PER_SAMPLE_FRAME;
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, CHANNEL_CONFIG,
                    ENCODING, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("AudioRecord does not record");
            }
        } catch (Exception e) {
            DebugLog.error(TAG, "Microphone failed to start: " + e.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
            }
            reportFailure();
            return;
        }

        DebugLog.log(TAG, "Recording " + sampleRate + " Hz, buffer " + bufferSize);
        long bytesPerSecond = (long) sampleRate * BYTES_PER_SAMPLE_FRAME;
        // The first chunk is stamped with the moment the loop begins, and every later stamp is
        // built on it.
        long firstTimeMs = System.currentTimeMillis() - startTime;
        long bytesRecorded = 0;
        byte[] buffer = new byte[bufferSize];
        while (running) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            if (read <= 0) {
                // Nothing came (or an error): wait a little instead of spinning.
                sleep(EMPTY_READ_WAIT_MS);
                continue;
            }
            // The chunk's time follows from the samples recorded before it, so the times are
            // continuous and in order.
            long timeMs = firstTimeMs + bytesRecorded * 1000 / bytesPerSecond;
            // Counted after stamping, so a chunk's time reflects only the bytes before it: at
            // 44100 Hz bytesPerSecond is 176400, and after 22052 bytes the next chunk is stamped
            // 22052 * 1000 / 176400 = 125 ms after the first.
            bytesRecorded += read;
            // The chunk is copied because buffer is reused by the next read; its time travels as
            // the int arg1.
            audioHandler.obtainMessage(AudioHandler.MSG_AUDIO_DATA, (int) timeMs, 0,
                    Arrays.copyOf(buffer, read)).sendToTarget();
        }
        // Reached only once running is false, whether from stopEncoding or from an interrupt
        // during sleep.
        audioRecord.stop();
        audioRecord.release();
    }

    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt ends the loop, just as stopEncoding would.
            running = false;
        }
    }

    /**
     * -22: the microphone could not start. Posted on the main looper.
     */
    private void reportFailure() {
        if (connectionListener != null) {
            new Handler(context.getMainLooper()).post(() -> connectionListener.onStreamerListener(-22));
        }
    }
}
