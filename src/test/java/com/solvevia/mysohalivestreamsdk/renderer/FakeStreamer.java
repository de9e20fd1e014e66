/*
 * Stands in for the network streamer in encoder tests by recording instead of sending. Configs,
 * video frames and releases become strings in calls, in arrival order. Audio bytes are appended to
 * one buffer with their times kept in a separate list. The last audio config and the mute flag sit
 * in fields that tests read or set.
 */
package com.solvevia.mysohalivestreamsdk.renderer;

import com.solvevia.mysohalivestreamsdk.network.NetworkStats;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Vector;

/**
 * A streamer that keeps what the encoders hand it, in order.
 */
public class FakeStreamer implements NetworkStats {
    /**
     * Vectors because encoder threads add entries while the test thread reads them.
     */
    public final List<String> calls = new Vector<>();
    public final List<Long> audioTimes = new Vector<>();
    public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    /**
     * Volatile because it is written on an encoder or test thread and read on another.
     */
    public volatile byte[] audioConfig;
    public volatile boolean muted;

    /**
     * Fixed answers: always connected, recording never starts and nothing is queued or retried.
     */
    public boolean connect(String url) { return true; }
    public boolean isConnected() { return true; }
    public String prepareRecord(String folder, String name) { return null; }
    public boolean startRecord() { return false; }
    public boolean stopRecord() { return false; }
    public void muteAudio(boolean mute) { muted = mute; }
    public boolean isAudioMuted() { return muted; }
    public int getFrameCountRetry() { return 0; }
    public int getRemainingFrames() { return 0; }
    public void release(boolean quit) { calls.add("release " + quit); }

    public void writeVideoConfig(byte[] config, int width, int height, int frameRate) {
        // Only the config length is logged, as in "videoConfig 18 640x360@30".
        calls.add("videoConfig " + config.length + " " + width + "x" + height + "@" + frameRate);
    }

    public void writeVideo(byte[] frame, long timeMs, boolean keyFrame) {
        // For example, "video 8 123 key" for an 8-byte key frame at 123 ms.
        calls.add("video " + frame.length + " " + timeMs + (keyFrame ? " key" : ""));
    }

    public void writeAudioConfig(byte[] config, int sampleRate, int channels) {
        audioConfig = config;
        calls.add("audioConfig " + sampleRate + " " + channels);
    }

    public void writeAudio(byte[] frame, long timeMs) {
        audioTimes.add(timeMs);
        // Frames are concatenated, so frame boundaries are lost. audioTimes holds one entry per
        // frame.
        audio.write(frame, 0, frame.length);
    }
}
