/*
 * Samples the device's total sent and received byte counters on a daemon timer and turns each
 * one-second difference into bits per second. start takes the baseline counts and schedules
 * sampling. Each sample stores the new counts as the next baseline and passes both rates to every
 * listener on the timer thread. stop cancels the timer, and a later start takes a fresh baseline.
 */
package com.solvevia.mysohalivestreamsdk.network;

import android.net.TrafficStats;

import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Measures the device's upload and download rates once a second from TrafficStats and hands them,
 * in bits per second, to its listeners on its own timer thread.
 */
public class BandwidthTester {

    private static final String TAG = BandwidthTester.class.getSimpleName();
    private static final long PERIOD_MS = 1000;

    /**
     * Told the rates, in bits per second, once a second.
     */
    public interface BandwidthListener {
        void onBandwidthUpdate(double upstream, double downstream);
    }

    /**
     * What is measured: both directions.
     */
    public enum TestMode {
        ALL
    }

    private final TestMode mode;
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while a sample
     * iterates; adding the same listener twice makes it called twice.
     */
    private final List<BandwidthListener> listeners = new CopyOnWriteArrayList<>();
    private Timer timer;
    /**
     * Previous counters and time; start writes them before the timer exists, and after that only
     * the timer thread does.
     */
    private long lastTx, lastRx, lastTime;

    public BandwidthTester(TestMode mode) {
        this.mode = mode;
    }

    public synchronized void start() {
        // Already running: a second start neither restarts the timer nor takes a new baseline.
        if (timer != null) {
            return;
        }
        lastTx = TrafficStats.getTotalTxBytes();
        lastRx = TrafficStats.getTotalRxBytes();
        lastTime = System.nanoTime();
        timer = new Timer("BandwidthTester", true);
        // The first sample runs one period after start, so it covers a full second from the
        // baseline.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sample();
            }
        }, PERIOD_MS, PERIOD_MS);
        DebugLog.debug(TAG, "Bandwidth test started: " + mode);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void setListener(BandwidthListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BandwidthListener listener) {
        listeners.remove(listener);
    }

    private void sample() {
        long tx = TrafficStats.getTotalTxBytes();
        long rx = TrafficStats.getTotalRxBytes();
        long now = System.nanoTime();
        // Elapsed time is measured rather than assumed, since fixed-rate runs can bunch up after a
        // delay.
        double seconds = (now - lastTime) / 1e9;
        double upstream = rate(lastTx, tx, seconds);
        double downstream = rate(lastRx, rx, seconds);
        lastTx = tx;
        lastRx = rx;
        lastTime = now;
        for (BandwidthListener listener : listeners) {
            listener.onBandwidthUpdate(upstream, downstream);
        }
    }

    /**
     * Bits per second between two byte counts; an unsupported count (-1) is no traffic.
     */
    private static double rate(long before, long after, double seconds) {
        // A counter that went backwards, for example after a reset, also yields 0 rather than a
        // negative rate.
        if (before < 0 || after < 0 || after < before || seconds <= 0) {
            return 0;
        }
        // Example: 250000 bytes over 1.0 s gives 250000 * 8 / 1.0 = 2000000 bps.
        return (after - before) * 8 / seconds;
    }

    /**
     * Rates as text.
     */
    public static class BandwidthFormatter {

        /**
         * With raw, the whole bits per second as an integer; otherwise e.g. "1.5 Mbps".
         */
        public static String format(double bitsPerSecond, boolean raw) {
            if (raw) {
                return String.valueOf((long) bitsPerSecond);
            }
            // Examples: 1500000 gives "1.5 Mbps", 2500 gives "2.5 Kbps" and 999 gives "999 bps";
            // Locale.US keeps the decimal point a dot.
            if (bitsPerSecond >= 1e6) {
                return String.format(Locale.US, "%.1f Mbps", bitsPerSecond / 1e6);
            }
            if (bitsPerSecond >= 1e3) {
                return String.format(Locale.US, "%.1f Kbps", bitsPerSecond / 1e3);
            }
            return String.format(Locale.US, "%d bps", (long) bitsPerSecond);
        }
    }
}
