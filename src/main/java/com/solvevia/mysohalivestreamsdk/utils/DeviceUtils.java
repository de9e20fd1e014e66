/*
 * Reads and writes one int in a private preferences file, fetching the SharedPreferences again on
 * every call.
 */
package com.solvevia.mysohalivestreamsdk.utils;

import android.content.Context;

/**
 * Keeps the result of the one-time encoder test in SharedPreferences: -1 untested, 0 failed,
 * 1 works.
 */
public class DeviceUtils {
	private static final String PREFS = "mysohalivestream_device";
	private static final String KEY_ENCODER = "encoder_state";

	public static int getEncoderState(Context context) {
		// Gives -1 when nothing has been stored yet.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_ENCODER, -1);
	}

	public static void setEncoderState(Context context, boolean works) {
		// apply saves to disk in the background, but the next getEncoderState in this process
		// already sees the new value.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_ENCODER, works ? 1 : 0).apply();
	}
}
