/*
 * Thin static wrappers that pass tag and message straight to Log: log and debug both go to Log.d,
 * logError and error both to Log.e, and info to Log.i.
 */
package com.solvevia.mysohalivestreamsdk.utils;

import android.util.Log;

/**
 * The SDK's log calls, written to android.util.Log.
 */
public class DebugLog {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
