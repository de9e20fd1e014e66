/*
 * Adjusts the live video bitrate from the streamer's queue of unsent frames, one step per timer
 * run. run reads the broadcaster's current config, streamer and limits on every run and leaves the
 * arithmetic to nextBitrate. It writes back only when the value changed.
 */
package com.solvevia.mysohalivestreamsdk.livestreamCamera;

import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

import java.util.TimerTask;

/**
 * Run every 500 ms while live: follows the streamer's backlog, lowering the video bitrate in steps
 * towards bitRateMin while frames pile up and raising it towards bitRateMax while nothing waits.
 * A new bitrate is handed to the renderer, which restarts the recorder with it.
 */
public class AdaptiveBitrateTask extends TimerTask {

    private static final String TAG = AdaptiveBitrateTask.class.getSimpleName();

    /** Frames waiting from which the bitrate goes down. */
    static final int BACKLOG_HIGH = 10;
    /** Steps as a part of the range: down faster than up. */
    static final int STEPS_DOWN = 5;
    static final int STEPS_UP = 10;

    private final LiveBroadcaster broadcaster;

    public AdaptiveBitrateTask(LiveBroadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void run() {
        LiveBroadcaster b = broadcaster;
        // Before configuration, or when there is no streamer, the run does nothing.
        if (b.configStream == null || b.iRtmpStreamer == null) {
            return;
        }
        int bitrate = b.configStream.getBitrate();
        int next = nextBitrate(bitrate, b.iRtmpStreamer.getRemainingFrames(), b.bitRateMin, b.bitRateMax);
        if (next != bitrate) {
            DebugLog.debug(TAG, "Adaptive bitrate: " + bitrate + " -> " + next);
            b.configStream.setBitrate(next);
            // The renderer update goes through glView's queue instead of being called on the timer
            // thread.
            b.glView.queueEvent(() -> b.renderer.setCameraConfig(b.configStream));
        }
    }

    /**
     * The bitrate for a backlog of waiting frames: a step down when it is BACKLOG_HIGH or more, a
     * step up when it is 0, else unchanged; always inside [min, max]. Without a range (max 0) the
     * bitrate is kept.
     */
    static int nextBitrate(int bitrate, int backlog, int min, int max) {
        if (max <= 0 || max < min) {
            return bitrate;
        }
        int next = bitrate;
        if (backlog >= BACKLOG_HIGH) {
            // Example: min 500000 and max 2500000 give steps of 400000 down and 200000 up, so
            // 1250000 with 12 frames waiting becomes 850000, and with none it becomes 1450000.
            // Math.max(1, ...) keeps a step when the range is narrower than the divisor.
            next -= Math.max(1, (max - min) / STEPS_DOWN);
        } else if (backlog == 0) {
            next += Math.max(1, (max - min) / STEPS_UP);
        }
        // The clamp also pulls an out-of-range bitrate back into range when the backlog is between
        // 1 and 9; for example, 3000000 becomes 2500000.
        return Math.max(min, Math.min(max, next));
    }
}
