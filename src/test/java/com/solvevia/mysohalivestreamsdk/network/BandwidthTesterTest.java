/*
 * Checks BandwidthTester against Robolectric's ShadowTrafficStats counters. A started tester sends
 * (up, down) rates to its listener, computed from counter deltas between samples, and stops
 * sending once the listener is removed. The formatter is checked in both its raw and readable
 * modes.
 */
package com.solvevia.mysohalivestreamsdk.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BandwidthTesterTest {

    @Test
    public void ratesFollowTrafficStatsUntilTheListenerIsRemoved() throws Exception {
        BlockingQueue<double[]> updates = new LinkedBlockingQueue<>();
        BandwidthTester.BandwidthListener listener = (up, down) -> updates.add(new double[]{up, down});
        BandwidthTester tester = new BandwidthTester(BandwidthTester.TestMode.ALL);
        tester.start(); // counters unsupported (-1) at start: no traffic, not a jump from -1
        tester.setListener(listener);
        ShadowTrafficStats.setTotalTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(5000);
        // The first sample after the counters appear reports no traffic.
        assertArrayEquals(new double[]{0, 0}, updates.poll(3, TimeUnit.SECONDS), 0);

        // Worked: 125 000 bytes sent is 1 000 000 bits and 250 000 received is 2 000 000 bits. The
        // 10% tolerance expects samples about one second apart.
        ShadowTrafficStats.setTotalTxBytes(1000 + 125_000);
        ShadowTrafficStats.setTotalRxBytes(5000 + 250_000);
        double[] rates = updates.poll(3, TimeUnit.SECONDS);
        assertEquals(1_000_000, rates[0], 100_000);
        assertEquals(2_000_000, rates[1], 200_000);

        tester.removeListener(listener);
        // No update may arrive within 1.2 s of removing the listener.
        assertNull(updates.poll(1200, TimeUnit.MILLISECONDS));
        tester.stop();
    }

    @Test
    public void formatsRawAsWholeBitsPerSecond() {
        // The raw value drops its fraction rather than rounding it: 1234567.9 becomes 1234567.
        assertEquals("1234567", BandwidthTester.BandwidthFormatter.format(1234567.9, true));
        assertEquals("1.5 Mbps", BandwidthTester.BandwidthFormatter.format(1_500_000, false));
    }
}
