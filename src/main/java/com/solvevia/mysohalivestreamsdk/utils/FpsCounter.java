/*
 * Keeps a sliding one-second window of frame timestamps: tick adds now and trims, getFps trims
 * against now and returns the count, both synchronized on the shared deque.
 */
package com.solvevia.mysohalivestreamsdk.utils;

import java.util.ArrayDeque;

/**
 * Counts drawn frames: getFps is the number of ticks in the last second, 0 once frames stop.
 */
public class FpsCounter {
	private static final long WINDOW_NS = 1000000000L;
	private final ArrayDeque<Long> ticks = new ArrayDeque<>();

	public synchronized void tick() {
		long now = System.nanoTime();
		ticks.addLast(now);
		drop(now);
	}

	public synchronized float getFps() {
		drop(System.nanoTime());
		return ticks.size();
	}

	private void drop(long now) {
		// A tick exactly 1 s old is kept; 60 ticks 16.7 ms apart span 985 ms, so all stay and
		// getFps gives 60.
		while (!ticks.isEmpty() && now - ticks.peekFirst() > WINDOW_NS) {
			ticks.removeFirst();
		}
	}
}
