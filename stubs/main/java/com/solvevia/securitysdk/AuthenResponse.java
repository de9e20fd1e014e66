// Stand-in for the licence server's client SDK, which is not available here: the answer of SecureSDK.reauthPlayer.
package com.solvevia.securitysdk;

import org.json.JSONObject;

public class AuthenResponse {
	private final int errorCode;
	private final JSONObject jsonResponse;

	AuthenResponse(int errorCode, JSONObject jsonResponse) {
		this.errorCode = errorCode;
		this.jsonResponse = jsonResponse;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public JSONObject getJsonResponse() {
		return jsonResponse;
	}
}
