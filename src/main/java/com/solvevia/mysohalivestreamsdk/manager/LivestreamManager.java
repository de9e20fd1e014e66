/*
 * Implements IMysohaLivestream as a facade over a LiveBroadcaster service. The constructor binds
 * that service through the application context, and onServiceConnected initialises the broadcaster
 * with the preview container, camera choice and listener. Until the service connects, and after
 * releaseResource, the broadcaster-backed methods take a fallback path: they report -5 through
 * onStreamerListener when a listener is set and return a neutral value such as false, 0, an empty
 * list, an empty string or a 0x0 resolution. Authorization runs separately: authSDK stores the
 * credentials and runs AuthRunnable on a new thread, and the flags it sets gate startBroadcasting.
 */
package com.solvevia.mysohalivestreamsdk.manager;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.widget.FrameLayout;

import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram;
import com.solvevia.mysohalivestreamsdk.livestreamCamera.LiveBroadcaster;
import com.solvevia.mysohalivestreamsdk.utils.DebugLog;
import com.solvevia.mysohalivestreamsdk.utils.Resolution;
import com.solvevia.securitysdk.AuthenResponse;
import com.solvevia.securitysdk.SecureSDK;
import com.solvevia.shloggingsdk.CountlyManager;
import com.solvevia.shloggingsdk.NotificationCenter;
import com.solvevia.shloggingsdk.ObjectLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LivestreamManager implements IMysohaLivestream {

	/**
	 * Shared with AuthPlayerListener, which logs under the same tag.
	 */
	static final String TAG = LivestreamManager.class.getSimpleName();
	/**
	 * Used to reach the application context for binding and unbinding, and handed to Countly and
	 * SecureSDK.
	 */
	Context context;
	/**
	 * Null until onServiceConnected and again after disconnect or releaseResource; every
	 * forwarding method branches on this null check.
	 */
	LiveBroadcaster liveBroadcaster;
	/**
	 * May be null; each notification below checks for null before calling it.
	 */
	OnInfoConnectionListener connectionListener;
	/**
	 * The constructor always sets this to 1, so the service is bound as soon as the manager is
	 * built.
	 */
	private int bindOnStart;//default = 0: not bind on start

	/**
	 * All three flags start false, so calling startBroadcasting before authSDK falls through to
	 * its last branch and reports -50.
	 */
	boolean authorizing = false;
	boolean authFailed = false;
	boolean authSucceeded = false;
	private boolean frontCamera = true;
	private FrameLayout previewContainer = null;
	private String initialUrl;

	/**
	 * Set by startAuth before the auth thread starts; read by AuthRunnable and by postLog.
	 */
	String appId, appSecret, playerId;
	String authData;
	/**
	 * Filled from data.options in the authorization response and passed to Countly.
	 */
	String logUrl, logId;

	LivestreamManager(Context context, FrameLayout cameraSurfaceView, boolean frontCamera, OnInfoConnectionListener listener) {
		// re-authorization task; it is built here but never scheduled
		new Runnable() {
			@SuppressLint({"MissingPermission", "HardwareIds"})
			@Override
			public void run() {
				if(connectionListener!=null) connectionListener.onSecureSDKListener(51);
				authorizing = true;
				authFailed = false;
				authSucceeded = false;
				AuthenResponse authenResponse = SecureSDK.reauthPlayer(context, appId, appSecret, playerId, "1.0");
				int result = authenResponse.getErrorCode();
				DebugLog.log(TAG, "ReAuth, error code: "+ result);
				JSONObject jsonobject = authenResponse.getJsonResponse();
				if (result == 200) {
					DebugLog.log(TAG,"ReAuth success: "+ jsonobject.toString());
					if(connectionListener!=null) connectionListener.onSecureSDKListener(50);
					authorizing = false;
					authFailed = false;
					authSucceeded = true;
					if(logId.equals("")){
						try {
							logId = jsonobject.getJSONObject("data").getJSONObject("options").getString("logId");
							logUrl = jsonobject.getJSONObject("data").getJSONObject("options").getString("logUrl");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						DebugLog.log(TAG, "LogId: "+ logId+", logUrl: "+logUrl);
						CountlyManager.initialized(context, logId, logUrl, false);
						postLog("Preparing", "Authorized", "n/a", 0, "n/a", "n/a");
						DebugLog.log(TAG, "Re-auth countly initialized success");
					}
				} else if(result == 3){
					DebugLog.log(TAG,"ReAuth fail (offline)");
					if(connectionListener!=null) connectionListener.onSecureSDKListener(-50);
					authorizing = false;
					authFailed = true;
					authSucceeded = false;
				} else if(result == 1){
					DebugLog.log(TAG,"ReAuth fail 404");
					if(connectionListener!=null) connectionListener.onSecureSDKListener(-54);
					authorizing = false;
					authFailed = true;
					authSucceeded = false;
				}
			}
		};
		// These fields must be set before bindIfEnabled, because onServiceConnected reads context,
		// previewContainer, frontCamera and the listener when it initialises the broadcaster.
		this.context = context;
		previewContainer = cameraSurfaceView;
		this.frontCamera = frontCamera;
		connectionListener = listener;
		this.bindOnStart = 1;
		bindIfEnabled();
	}


	/**
	 * Field initializers run before the constructor body, so this connection already exists when
	 * the constructor binds with it.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LiveBroadcaster.LocalBinder binder = (LiveBroadcaster.LocalBinder) service;
			// Only the first binder is used; a second connection while liveBroadcaster is still
			// set keeps the existing instance and skips init. After onServiceDisconnected clears
			// the field, the next connection initialises a fresh broadcaster.
			if(liveBroadcaster==null){
				liveBroadcaster = binder.getService();
				liveBroadcaster.init(context, previewContainer, initialUrl, frontCamera, connectionListener);
			}
			DebugLog.log(TAG, "Service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field sends all later calls down their fallback paths until the service
			// reconnects.
			liveBroadcaster = null;
			DebugLog.log(TAG, "Service disconnected");
		}
	};

	/**
	 * One instance is shared; each startAuth call starts a new thread running this same runnable.
	 */
	private Runnable authRunnable = new AuthRunnable(this);

	/**
	 * The credentials are stored before Thread.start, and Java's memory model makes writes made
	 * before start visible to the new thread, so AuthRunnable reads the values set here.
	 */
	private void startAuth(String appId, String appSecret, String playerId){
		this.appId = appId;
		this.appSecret = appSecret;
		this.playerId = playerId;
		new Thread(authRunnable).start();
	}

	/**
	 * Session id is fixed to "n/a". The bandwidth is sent as decimal text, so 0 becomes "0".
	 */
	final void postLog(String state, String action, String videoId, long bandwidth, String quality, String duration) {
		ObjectLog objectLog = new ObjectLog("vtlplaylive");
		objectLog.setState(state);
		objectLog.setAction(action);
		// The time is stored as Date's toString text in the device's default time zone, not as
		// epoch milliseconds.
		objectLog.setAuth_time(new Date(System.currentTimeMillis())+"");
		objectLog.setSesid("n/a");
		// appId and playerId are whatever startAuth last stored.
		objectLog.setAppId(appId);
		objectLog.setPlayerId(playerId);
		objectLog.setVid(videoId);
		objectLog.setBandwidth(bandwidth+"");
		objectLog.setDurationLive(duration);
		objectLog.setQuality(quality);
		// The event is published on NotificationCenter instance 1 under recordEvent rather than
		// sent from here.
		NotificationCenter.getInstance(1).postNotificationName(NotificationCenter.recordEvent, objectLog);
		DebugLog.log(TAG, "MSH logging success: "+objectLog.getName());
	}

	private void bindIfEnabled() {
		// Binding happens only when bindOnStart is 1, which the constructor always sets.
		if (bindOnStart == 1) {
			connectLiveService();
		}
	}

	private void connectLiveService() {
		Intent intent = new Intent(context, LiveBroadcaster.class);
		DebugLog.log(TAG,"start BindService camera");
		// Binding through the application context ties the connection to the application rather
		// than to the caller's context. BIND_AUTO_CREATE creates the service if it is not running.
		// releaseResource must unbind with this same context and connection.
		context.getApplicationContext().bindService(intent,
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void setAudioQuality(AudioQuality audioQuality) {
		// Unlike the other setters, the unbound path reports -5024 before the usual -5.
		if (liveBroadcaster != null) {
			liveBroadcaster.setAudioQuality(audioQuality);
		} else {
			if(connectionListener!=null){
				connectionListener.onStreamerListener(-5024);
				connectionListener.onStreamerListener(-5);
			}
			DebugLog.log(TAG, "call setAudioQuality when liveBroadcaster null");
		}
	}

	@Override
	public void authSDK(String appId, String appSecret, String playerId) {
		startAuth(appId, appSecret, playerId);
	}

	@Override
	public void releaseResource() {
		// Unbinding is attempted even while the bind is still pending, so that it never connects.
		// Any exception from unbindService is logged and swallowed.
		try {
			context.getApplicationContext().unbindService(serviceConnection);
			DebugLog.logError(TAG,"unbindService");

		} catch (Exception e) {
			DebugLog.logError(TAG, "Exception: " + e.getMessage());
		}
		// Android does not call onServiceDisconnected after an explicit unbind, so the broadcaster
		// reference is dropped here by hand. If it was already null, -5 is reported instead.
		if (liveBroadcaster != null) {
			liveBroadcaster = null;
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
		}
	}

	@Override
	public void changeCamera() {
		if (liveBroadcaster != null) {
			liveBroadcaster.changeCamera();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call changeCamera when liveBroadcaster null");
		}
	}

	@Override
	public ArrayList<Resolution> getRecommendedStreamResolutionList() {
		// When unbound, a new empty list is returned, so callers cannot tell "no broadcaster" from
		// "no recommendations" except through the -5 callback.
		if (liveBroadcaster != null) {
			return liveBroadcaster.getRecommendedStreamResolutionList();

		} else {
			DebugLog.log(TAG, "call getStreamRecommendResolutionList when liveBroadcaster null");
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
		}
		return new ArrayList<>();
	}

	@Override
	public Resolution getCurrentStreamResolution() {
		if (liveBroadcaster != null) {
			return liveBroadcaster.getCurrentStreamResolution();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call getStreamResolution when liveBroadcaster null");
		}
		// A 0x0 resolution is the fallback for "no broadcaster", never a real size from the
		// service.
		return new Resolution(0, 0);
	}

	@Override
	public void setStreamResolutions(Resolution resolution) {
		// Each setter below follows the same rule: forward to the broadcaster when bound,
		// otherwise report -5 and drop the value, so nothing set before the service connects is
		// kept.
		if (liveBroadcaster != null) {
			liveBroadcaster.setStreamResolutions(resolution);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setStreamResolutions when liveBroadcaster null");
		}
	}

	@Override
	public void setStreamBitrate(double bitrateKb) {
		if (liveBroadcaster != null) {
			liveBroadcaster.setStreamBitrate(bitrateKb);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setStreamBitrate when liveBroadcaster null");
		}
	}

	@Override
	public void setStreamFrameRate(int fps) {
		if (liveBroadcaster != null) {
			liveBroadcaster.setStreamFrameRate(fps);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setStreamFrameRate when liveBroadcaster null");
		}
	}

	@Override
	public void setPreviewResolution(Resolution resolution) {
		if (liveBroadcaster != null) {
			liveBroadcaster.setPreviewResolution(resolution);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setPreviewResolution when liveBroadcaster null");
		}
	}

	@Override
	public ArrayList<Resolution> getPreviewResolutionList(MSHAspectRatio aspectRatio) {
		if (liveBroadcaster != null) {
			return liveBroadcaster.getPreviewResolutionList(aspectRatio);

		} else {
			DebugLog.log(TAG, "call getPreviewResolutionList when liveBroadcaster null");
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
		}
		return new ArrayList<>();
	}

	@Override
	public Resolution getPreviewResolution() {
		// Same 0x0 fallback as getCurrentStreamResolution.
		if (liveBroadcaster != null) {
			return liveBroadcaster.getPreviewResolution();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call getPreviewResolution when liveBroadcaster null");
		}
		return new Resolution(0, 0);
	}

	@Override
	public void stopPreview() {
		if (liveBroadcaster != null) {
			liveBroadcaster.stopPreview();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call pause when liveBroadcaster null");
		}
	}

	@Override
	public void resumePreview() {
		if (liveBroadcaster != null) {
			liveBroadcaster.resumePreview();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call resume when liveBroadcaster null");
		}
	}

	@Override
	public boolean isConnected() {
		// A status query also raises the -5 error callback when unbound, besides returning false.
		if (liveBroadcaster != null) {
			return liveBroadcaster.isConnected();
		} else {
			DebugLog.log(TAG, "call isConnected when liveBroadcaster null");
			if (connectionListener != null)
				connectionListener.onStreamerListener(-5);
		}
		return false;
	}

	@Override
	public boolean setStreamUrl(String urlStream) {
		// The broadcaster's own result decides success; false always means either rejection or no
		// broadcaster.
		if (liveBroadcaster != null) {
			return liveBroadcaster.setStreamUrl(urlStream);
		} else {
			DebugLog.log(TAG, "call changeUrl when liveBroadcaster null");
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
		}
		return false;
	}

	@Override
	public String getStreamUrl() {
		if (liveBroadcaster != null) {
			return liveBroadcaster.getStreamUrl();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
		}
		// An empty string stands for "no broadcaster"; unlike most fallbacks this one is not
		// logged.
		return "";
	}

	@Override
	public void setLivestreamExtraValues(Map<String, String> params) {
		if (liveBroadcaster != null) {
			liveBroadcaster.setLiveStreamExtraValues(params);
		} else {
			DebugLog.log(TAG, "call setLiveStreamExtraValues when liveBroadcaster null");
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
		}
	}

	@Override
	public boolean startBroadcasting() {
		// The bound check comes first, so an unbound manager reports -5 whatever the auth state
		// is.
		if (liveBroadcaster != null) {
			// The order of these checks matters. onAuthorizing sets authFailed as well as
			// authorizing, so testing authorizing first is what makes an in-progress authorization
			// report 51 rather than -50.
			if(authorizing){
				DebugLog.log(TAG, "Call start when sdkAuthorizing");
				if(connectionListener!=null) connectionListener.onSecureSDKListener(51);
				return false;
				
			} else if(authFailed){
				DebugLog.log(TAG, "Call start when sdkAuthorizeFail");
				if(connectionListener!=null) connectionListener.onSecureSDKListener(-50);
				return false;
				
			} else if(authSucceeded){
				return liveBroadcaster.startBroadcasting();
				
				} else {
				// Reached when no authorization has completed, such as before authSDK or after an
				// onAuthFailed code other than 1 arrived without an earlier onAuthorizing.
				DebugLog.log(TAG, "Call start when sdkAuthorizeSuccess = false");
				if(connectionListener!=null) connectionListener.onSecureSDKListener(-50);
				return false;
			}
		} else {
			DebugLog.log(TAG, "call startBroadcasting when liveBroadcaster null");
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			return false;
		}
	}

	@Override
	public void stopBroadcasting() {
		if (liveBroadcaster != null) {
			// Stopping is not gated on the auth flags; only the bound check applies.
			liveBroadcaster.stopBroadcasting();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call stopBroadcasting when liveBroadcaster null");
		}
	}

	@Override
	public int getMaximumReconnect() {
		// The numeric getters from here on return 0 when unbound, which callers cannot tell apart
		// from a real zero setting except through the -5 callback.
		if (liveBroadcaster != null) {
			return liveBroadcaster.getMaximumReconnect();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			return 0;
		}
	}

	@Override
	public int getTimeoutReconnect() {
		if (liveBroadcaster != null) {
			return liveBroadcaster.getTimeoutReconnect();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			return 0;
		}
	}

	@Override
	public float getPreviewingFps() {
		if (liveBroadcaster != null) {
			// The broadcaster method is named getPreviewFps; the unbound fallback is 0 as a float.
			return liveBroadcaster.getPreviewFps();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			return 0;
		}
	}

	@Override
	public int getFrameCountRetry() {
		if (liveBroadcaster != null) {
			return liveBroadcaster.getFrameCountRetry();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			return 0;
		}
	}

	@Override
	public int getStreamBitrate() {
		if (liveBroadcaster != null) {
			return liveBroadcaster.getStreamBitrate();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			return 0;
		}
	}

	@Override
	public int getStreamFramerate() {
		if (liveBroadcaster != null) {
			return liveBroadcaster.getStreamFrameRate();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			return 0;
		}
	}


	@Override
	public boolean turnFlashLightOn() {
		if (liveBroadcaster != null) {
			// Returns the broadcaster's own result; false when unbound.
			return liveBroadcaster.turnFlashLightOn();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call turnFlashLightOn when liveBroadcaster null");
		}
		return false;
	}

	@Override
	public boolean turnFlashLightOff() {
		if (liveBroadcaster != null) {
			// Same rule as turnFlashLightOn: false either from the broadcaster or because none is
			// bound.
			return liveBroadcaster.turnFlashLightOff();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call turnFlashLightOff when liveBroadcaster null");
		}
		return false;
	}

	@Override
	public void setMaximumReconnectTry(int maximumRetry) {
		if (liveBroadcaster != null) {
			// The value reaches the broadcaster's setMaximumReconnect; getMaximumReconnect reads
			// it back.
			liveBroadcaster.setMaximumReconnect(maximumRetry);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setMaximumReconnectTry when liveBroadcaster null");
		}

	}

	@Override
	public void setTimeoutReconnect(int timeoutSecond) {
		if (liveBroadcaster != null) {
			// The timeout is passed through in seconds as the parameter name says; this class does
			// no conversion.
			liveBroadcaster.setTimeoutReconnect(timeoutSecond);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setTimeoutReconnect when liveBroadcaster null");
		}

	}

	@Override
	public void setEffect(Texture2dProgram.ProgramType programType) {
		if (liveBroadcaster != null) {
			// Valid values are those getEffectList returns from the broadcaster.
			liveBroadcaster.setEffect(programType);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setEffect when liveBroadcaster null");
		}
	}

	@Override
	public void setEnableWatermark(boolean enableWatermark) {
		if (liveBroadcaster != null) {
			liveBroadcaster.setEnableWaterMark(enableWatermark);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setEnableWatermark when liveBroadcaster null");
		}
	}

	@Override
	public void setObjectWatermark(String watermark, int textColor, int textSize) {
		if (liveBroadcaster != null) {
			// Text watermark without explicit size; the overload below adds width and height.
			liveBroadcaster.setObjectWatermark(watermark, textColor, textSize);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setObjectWatermark(text) when liveBroadcaster null");
		}
	}

	@Override
	public void setObjectWatermark(String watermark, int textColor, int textSize, float width, float height) {
		if (liveBroadcaster != null) {
			// Text watermark with an explicit width and height passed through unchanged; both text
			// overloads log the same fallback message.
			liveBroadcaster.setObjectWatermark(watermark, textColor, textSize, width, height);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setObjectWatermark(text) when liveBroadcaster null");
		}
	}

	@Override
	public void setObjectWatermark(Bitmap watermark) {
		if (liveBroadcaster != null) {
			// Image watermark at default size; the overload below adds width and height.
			liveBroadcaster.setObjectWatermark(watermark);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setObjectWatermark(image) when liveBroadcaster null");
		}
	}

	@Override
	public void setObjectWatermark(Bitmap watermark, float width, float height) {
		if (liveBroadcaster != null) {
			// Image watermark with an explicit width and height passed through unchanged.
			liveBroadcaster.setObjectWatermark(watermark, width, height);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setObjectWatermark(image) when liveBroadcaster null");
		}
	}

	@Override
	public List<Texture2dProgram.ProgramType> getEffectList() {
		if (liveBroadcaster != null) {
			// Returns the broadcaster's list directly; when unbound a new empty list is returned
			// instead.
			return liveBroadcaster.getEffectList();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call getEffectList when liveBroadcaster null");
			return new ArrayList<>();
		}
	}

	@Override
	public void muteOtherMusic() {
		if (liveBroadcaster != null) {
			// Forwarded with no arguments; the fallback only reports -5 and logs.
			liveBroadcaster.muteOtherMusic();
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call muteOtherMusic when liveBroadcaster null");
		}
	}

	@Override
	public void muteStreamAudio(boolean isMute) {
		if (liveBroadcaster != null) {
			// isMute is passed through unchanged; when unbound the request is dropped.
			liveBroadcaster.muteStreamAudio(isMute);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call muteStreamAudio when liveBroadcaster null");
		}
	}

	@Override
	public String prepareRecording(String filePath, String fileName){
		if (liveBroadcaster != null) {
			// Returns whatever the broadcaster produces from the path and file name; an empty
			// string means no broadcaster was bound.
			return liveBroadcaster.prepareRecording(filePath, fileName);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call prepareRecording when liveBroadcaster null");
			return "";
		}
	}

	@Override
	public void setEnableSaveFile(boolean enableSaveFile){
		if (liveBroadcaster != null) {
			// Like the other setters, the flag is not stored here, so setting it before the
			// service connects has no effect.
			liveBroadcaster.setEnableSaveFile(enableSaveFile);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setEnableSaveFile when liveBroadcaster null");
		}
	}

	@Override
	public void setEnableAutoAdaptiveStream(boolean enableAutoAdaptive){
		if (liveBroadcaster != null) {
			// Passed straight to the broadcaster; nothing is stored here, so calls made before
			// binding are lost.
			liveBroadcaster.setEnableAutoAdaptiveStream(enableAutoAdaptive);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setEnableAutoAdaptiveStream when liveBroadcaster null");
		}
	}

	@Override
	public void setLevelParam(int levelParam){
		if (liveBroadcaster != null) {
			// levelParam is forwarded without range checks; any validation is left to the
			// broadcaster.
			liveBroadcaster.setLevelParam(levelParam);
		} else {
			if(connectionListener!=null) connectionListener.onStreamerListener(-5);
			DebugLog.log(TAG, "call setLevelParam when liveBroadcaster null");
		}
	}
}
