// Stand-in for the licence server's client SDK, which is not available here. With no licence
// server to ask, it always refuses: every authorization fails with code 1 and nothing lets it pass.
package com.solvevia.securitysdk;

import android.content.Context;

import org.json.JSONObject;

public final class SecureSDK {
	private static final String REASON = "licence server not available";

	private SecureSDK() {
	}

	public static void authPlayer(Context context, String appId, String appSecret, String playerId, String version, OnAuthPlayerListener listener) {
		listener.onAuthorizing();
		listener.onAuthFailed(1, REASON);
	}

	public static AuthenResponse reauthPlayer(Context context, String appId, String appSecret, String playerId, String version) {
		return new AuthenResponse(1, new JSONObject());
	}
}
