/*
 * Callbacks for an action's outcome: success carries an int code or JSON message, failure an int
 * code.
 */
package com.solvevia.mysohalivestreamsdk.manager;

import org.json.JSONObject;

public interface OnActionResultListener {
    void onPerformActionSuccess(int actionCode);
    void onPerformActionSuccess(JSONObject msg);
    void onPerformActionFail(int actionCode);
}
