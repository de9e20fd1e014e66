// Stand-in for the maker's logging SDK, which is not served here: one log event and its JSON form.
package com.solvevia.shloggingsdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class ObjectLog {
	private final String name;
	private String state, action, auth_time, sesid, appId, playerId, vid, bandwidth, durationLive, quality;
	private HashMap<String, String> extraLog;

	public ObjectLog(String name) {
		this.name = name;
	}

	public String getName() { return name; }
	public String getState() { return state; }
	public String getAction() { return action; }

	public void setState(String state) { this.state = state; }
	public void setAction(String action) { this.action = action; }
	public void setAuth_time(String auth_time) { this.auth_time = auth_time; }
	public void setSesid(String sesid) { this.sesid = sesid; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setPlayerId(String playerId) { this.playerId = playerId; }
	public void setVid(String vid) { this.vid = vid; }
	public void setBandwidth(String bandwidth) { this.bandwidth = bandwidth; }
	public void setDurationLive(String durationLive) { this.durationLive = durationLive; }
	public void setQuality(String quality) { this.quality = quality; }
	public void setExtraLog(HashMap<String, String> extraLog) { this.extraLog = extraLog; }

	/** The session id, video id and time joined with '_'. */
	public String createSesid(String sessionId, String videoId, String time) {
		return sessionId + "_" + videoId + "_" + time;
	}

	/** Every field; a field never set is JSON null. */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", orNull(name));
		json.put("state", orNull(state));
		json.put("action", orNull(action));
		json.put("auth_time", orNull(auth_time));
		json.put("sesid", orNull(sesid));
		json.put("appId", orNull(appId));
		json.put("playerId", orNull(playerId));
		json.put("vid", orNull(vid));
		json.put("bandwidth", orNull(bandwidth));
		json.put("durationLive", orNull(durationLive));
		json.put("quality", orNull(quality));
		json.put("extraLog", extraLog == null ? JSONObject.NULL : new JSONObject(extraLog));
		return json;
	}

	private static Object orNull(Object value) {
		return value == null ? JSONObject.NULL : value;
	}
}
