// Stand-in for the maker's logging SDK, which is not served here: after initialized(), each ObjectLog
// posted on NotificationCenter.getInstance(1) under recordEvent is sent as JSON (plus the logId) in
// an HTTP POST to the log URL, on a single background thread.
package com.solvevia.shloggingsdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CountlyManager {
	private static final String TAG = "CountlyManager";

	private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "log-sender");
		thread.setDaemon(true);
		return thread;
	});

	private static volatile String logId, logUrl;
	private static volatile boolean debug;
	private static boolean observing;

	private CountlyManager() {
	}

	public static synchronized void initialized(Context context, String logId, String logUrl, boolean debug) {
		CountlyManager.logId = logId;
		CountlyManager.logUrl = logUrl;
		CountlyManager.debug = debug;
		if (!observing) {
			observing = true;
			NotificationCenter.getInstance(1).addObserver(CountlyManager::record, NotificationCenter.recordEvent);
		}
	}

	private static void record(int notificationId, Object... args) {
		if (args.length == 0 || !(args[0] instanceof ObjectLog)) return;
		ObjectLog log = (ObjectLog) args[0];
		String id = logId, url = logUrl;
		sender.execute(() -> send(log, id, url));
	}

	private static void send(ObjectLog log, String logId, String logUrl) {
		HttpURLConnection connection = null;
		try {
			JSONObject json = log.toJSON();
			json.put("logId", logId == null ? JSONObject.NULL : logId);
			byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
			connection = (HttpURLConnection) new URL(logUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			int code = connection.getResponseCode();
			if (code >= 400) Log.w(TAG, "Log post to " + logUrl + " answered " + code);
			else if (debug) Log.d(TAG, "Log posted: " + json);
		} catch (Exception e) {
			Log.e(TAG, "Log post to " + logUrl + " failed: " + e);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
