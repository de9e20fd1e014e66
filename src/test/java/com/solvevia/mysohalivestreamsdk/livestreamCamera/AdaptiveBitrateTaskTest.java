/*
 * Drives the static nextBitrate step directly over a 500 000 to 2 000 000 range. It is iterated to
 * a fixed point under a constant backlog, and called once with inputs that fall outside the range.
 */
package com.solvevia.mysohalivestreamsdk.livestreamCamera;

import static com.solvevia.mysohalivestreamsdk.livestreamCamera.AdaptiveBitrateTask.nextBitrate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdaptiveBitrateTaskTest {

    private static final int MIN = 500_000;
    private static final int MAX = 2_000_000;

    /** Steps from the start under a constant backlog until the bitrate settles; returns it. */
    private static int settle(int bitrate, int backlog) {
        // The loop ends only when a step returns its input. Every earlier step must stay in range,
        // move by less than the whole range, and rise only when the backlog is 0.
        for (int steps = 0; ; steps++) {
            int next = nextBitrate(bitrate, backlog, MIN, MAX);
            if (next == bitrate) {
                assertTrue("more than one step", steps > 1);
                return bitrate;
            }
            assertTrue(next >= MIN && next <= MAX && Math.abs(next - bitrate) < MAX - MIN);
            assertEquals(backlog == 0, next > bitrate);
            bitrate = next;
        }
    }

    @Test
    public void backlogLowersAndEmptyQueueRaisesInStepsInsideTheRange() {
        assertEquals(MIN, settle(1_250_000, 30));
        assertEquals(MAX, settle(MIN, 0));
    }

    @Test
    public void aSmallBacklogHoldsAndOutOfRangeIsBroughtBack() {
        // A backlog of 3 holds an in-range bitrate, yet still clamps 2 750 000 down and 300 000
        // up.
        assertEquals(1_000_000, nextBitrate(1_000_000, 3, MIN, MAX));
        assertEquals(MAX, nextBitrate(2_750_000, 3, MIN, MAX));
        assertEquals(MIN, nextBitrate(300_000, 3, MIN, MAX));
        // With a zero-wide range, the bitrate passes through unclamped.
        assertEquals(1_250_000, nextBitrate(1_250_000, 30, 0, 0));
    }
}
