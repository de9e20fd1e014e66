// Stand-in for the licence server's client SDK, which is not available here: the callbacks of SecureSDK.authPlayer.
package com.solvevia.securitysdk;

import org.json.JSONObject;

public interface OnAuthPlayerListener {
	void onAuthorizing();

	void onAuthFailed(int result, String message);

	void onAuthSuccessfully(int result, JSONObject jsonObject);
}
