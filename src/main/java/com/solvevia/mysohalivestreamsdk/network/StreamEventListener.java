package com.solvevia.mysohalivestreamsdk.network;

/**
 * Told when the streamer's queue is full and a frame is dropped.
 */
public interface StreamEventListener {
    void onAudioFrameDropped(String reason);
    void onVideoFrameDropped(String reason);
}
