package com.solvevia.mysohalivestreamsdk.camera;

import android.hardware.Camera;

/**
 * Told of the camera's errors, such as Camera.CAMERA_ERROR_SERVER_DIED.
 */
public interface CameraErrorCallback extends Camera.ErrorCallback {
}
