/*
 * Runs SecureSDK player authorization with the manager's stored credentials, sending the result to
 * an AuthPlayerListener tied to the same manager.
 */
package com.solvevia.mysohalivestreamsdk.manager;

import com.solvevia.securitysdk.SecureSDK;

class AuthRunnable implements Runnable {
	final LivestreamManager manager;
	
	AuthRunnable(LivestreamManager manager){
		this.manager = manager;
	}

	@Override
	public void run() {
		SecureSDK.authPlayer(manager.context, manager.appId, manager.appSecret, manager.playerId, "1.0", new AuthPlayerListener(this));
	}
}
