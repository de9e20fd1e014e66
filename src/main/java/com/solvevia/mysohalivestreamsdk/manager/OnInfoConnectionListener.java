/*
 * Callbacks the SDK uses to report security, streamer and low-bandwidth results to the app.
 */
package com.solvevia.mysohalivestreamsdk.manager;

import org.json.JSONObject;

/**
 * Implemented by the app: every result of the SDK arrives here as a code or a JSON event.
 */
public interface OnInfoConnectionListener {
    void onSecureSDKListener(int code);
    void onStreamerListener(int code);
    void onStreamerListener(JSONObject event);
    void onLowStreamBandwidthListener(int upstreamBandwidth, double idealBandwidth);
}
