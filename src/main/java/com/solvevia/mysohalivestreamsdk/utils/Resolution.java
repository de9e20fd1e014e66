/*
 * Mutable width and height pair with value equality and matching hash, printed as WIDTHxHEIGHT,
 * e.g. 1280x720.
 */
package com.solvevia.mysohalivestreamsdk.utils;

/**
 * A size in pixels. Two resolutions are equal when their sizes are, since the lists are searched
 * and pruned by value.
 */
public class Resolution {
	/**
	 * Public and mutable: changing a field of one held in a HashSet or HashMap changes its hash,
	 * and lookups no longer find it.
	 */
	public int width;
	public int height;

	public Resolution(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Resolution && ((Resolution) o).width == width && ((Resolution) o).height == height;
	}

	@Override
	public int hashCode() {
		// For 1280x720 this gives 31 * 1280 + 720 = 40400.
		return 31 * width + height;
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
