/*
 * Contract for the RTMP streamer that the encoders write into. connect comes first, then codec
 * configs and frames stamped in milliseconds since the stream started, with optional recording of
 * the same tags to a file, and release to end. The config calls carry the headers a decoder needs
 * before the frames they describe.
 */
package com.solvevia.mysohalivestreamsdk.network;

/**
 * The streamer: one RTMP publication at a time, fed by the video and audio encoders.
 */
public interface NetworkStats {

    /**
     * Opens the RTMP connection and publishes the stream; blocks until that is done or failed.
     */
    boolean connect(String url);

    /**
     * Reports whether the connection opened by connect is up.
     */
    boolean isConnected();

    /**
     * Path of the .flv file that startRecord will write in folder, or null when it cannot be written.
     */
    String prepareRecord(String folder, String name);

    /**
     * While connected, writes every tag that is sent into the prepared file as well.
     */
    boolean startRecord();

    /**
     * Closes the file; true when one was being written.
     */
    boolean stopRecord();

    /**
     * While muted, the audio encoder hands on silence.
     */
    void muteAudio(boolean mute);

    boolean isAudioMuted();

    /**
     * Writes that failed and were tried again.
     */
    int getFrameCountRetry();

    /**
     * Frames queued and not yet sent.
     */
    int getRemainingFrames();

    /**
     * Closes the connection, which is answered by RtmpEventHandler.notifyCloseSuccess; with quit the
     * streamer's thread is ended as well. The audio handler's stop (MSG_STOP, sent by both stop
     * paths) calls release(false).
     */
    void release(boolean quit);

    /**
     * The H.264 codec config (SPS and PPS, Annex B) and the stream's size and frame rate: the
     * onMetaData values and the AVC sequence header.
     */
    void writeVideoConfig(byte[] config, int width, int height, int frameRate);

    /**
     * One H.264 access unit (Annex B), its time in ms since the stream started.
     */
    void writeVideo(byte[] frame, long timeMs, boolean keyFrame);

    /**
     * The AudioSpecificConfig of the AAC stream and its sample rate and channel count.
     */
    void writeAudioConfig(byte[] config, int sampleRate, int channels);

    /**
     * One raw AAC frame, its time in ms since the stream started.
     */
    void writeAudio(byte[] frame, long timeMs);
}
