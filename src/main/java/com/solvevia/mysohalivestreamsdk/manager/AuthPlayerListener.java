/*
 * Receives SecureSDK's player-authorization callbacks and records the outcome in the owning
 * LivestreamManager's authorizing, authFailed and authSucceeded flags, which startBroadcasting
 * reads to decide whether streaming may begin. Each callback reports a status code to the
 * manager's connection listener when one is set. On success it takes the auth data and the logging
 * id and URL from the response, initialises Countly, posts an "Authorized" log event and, if the
 * broadcaster service is already bound, starts its logging.
 */
package com.solvevia.mysohalivestreamsdk.manager;

import android.annotation.SuppressLint;

import com.solvevia.mysohalivestreamsdk.utils.DebugLog;
import com.solvevia.securitysdk.OnAuthPlayerListener;
import com.solvevia.shloggingsdk.CountlyManager;

import org.json.JSONException;
import org.json.JSONObject;

class AuthPlayerListener implements OnAuthPlayerListener {
	
	/**
	 * Held only to reach the manager through runnable.manager; all state this listener writes
	 * lives on that manager.
	 */
	final AuthRunnable runnable;
	
	AuthPlayerListener(AuthRunnable runnable){
		this.runnable = runnable;
	}
	
	@Override
	public void onAuthorizing(){
		if(runnable.manager.connectionListener!=null) runnable.manager.connectionListener.onSecureSDKListener(51);
		runnable.manager.authorizing = true;
		runnable.manager.authSucceeded = false;
		runnable.manager.authFailed = true;
		DebugLog.log(LivestreamManager.TAG, "SDK authorization in progress");
	}
	
	@Override
	public void onAuthFailed(int result, String message){
		// Only result 1 changes state; any other code is ignored here, so the flags stay as
		// onAuthorizing left them.
		if(result == 1){
			if(runnable.manager.connectionListener!=null) runnable.manager.connectionListener.onSecureSDKListener(-54);
			runnable.manager.authorizing = false;
			runnable.manager.authFailed = true;
			runnable.manager.authSucceeded = false;
			DebugLog.log(LivestreamManager.TAG, "SDK authorization fail, 404: "+ message);
		}
	}

	@Override
	@SuppressLint({"MissingPermission", "HardwareIds"})
	public void onAuthSuccessfully(int result, JSONObject jsonObject) {
		// Result 1 is the success path; every other result takes the offline branch below, which
		// reports -53 and then -50.
		if (result == 1) {
			if(runnable.manager.connectionListener!=null) runnable.manager.connectionListener.onSecureSDKListener(50);
			runnable.manager.authorizing = false;
			runnable.manager.authFailed = false;
			runnable.manager.authSucceeded = true;
			DebugLog.log(LivestreamManager.TAG, "SDK authorization success"+ jsonObject.toString());
			// The flags already say succeeded before parsing starts, so a missing key skips
			// Countly setup, the Authorized log and initMshLogging while startBroadcasting still
			// proceeds. Fields assigned before the failing key keep their new values.
			try {
				runnable.manager.authData = jsonObject.getJSONObject("data").getString("data");
				runnable.manager.logId = jsonObject.getJSONObject("data").getJSONObject("options").getString("logId");
				runnable.manager.logUrl = jsonObject.getJSONObject("data").getJSONObject("options").getString("logUrl");
				DebugLog.log(LivestreamManager.TAG, "LogId: "+ runnable.manager.logId+", logUrl: "+ runnable.manager.logUrl);
				CountlyManager.initialized(runnable.manager.context, runnable.manager.logId, runnable.manager.logUrl, false);
				runnable.manager.postLog("Preparing", "Authorized", "n/a", 0, "n/a", "n/a");
				if(runnable.manager.liveBroadcaster!=null)
					runnable.manager.liveBroadcaster.initMshLogging("vtlplaylive", runnable.manager.appId, runnable.manager.playerId);
			} catch (JSONException e) {
				DebugLog.logError(LivestreamManager.TAG, e.getMessage());
			}
			
		} else {
			if(runnable.manager.connectionListener!=null){
				runnable.manager.connectionListener.onSecureSDKListener(-53);
				runnable.manager.connectionListener.onSecureSDKListener(-50);
			}
			runnable.manager.authorizing = false;
			runnable.manager.authFailed = true;
			runnable.manager.authSucceeded = false;
			DebugLog.log(LivestreamManager.TAG, "SDK authorization fail (offline): "+jsonObject.toString());
		}
	}
}
