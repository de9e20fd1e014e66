/*
 * Wraps one android.hardware.Camera chosen by facing. The constructor opens the first camera with
 * that facing that opens without error, and the other methods pass through to it. released is
 * volatile so other threads see when release has run. release stops the preview and frees the
 * camera only once, after which isOpened is false. Most pass-through methods assume an open,
 * unreleased camera, so callers need to check isOpened first; setErrorCallback, release and the
 * flash methods check for themselves.
 */
package com.solvevia.mysohalivestreamsdk.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

import java.io.IOException;
import java.util.List;

/**
 * The android.hardware.Camera with the given facing. isOpened is false when no camera has that
 * facing or it cannot be opened.
 */
public class CameraProxy {
  private static final String TAG = CameraProxy.class.getSimpleName();

  private Camera camera;
  private volatile boolean released;

  public CameraProxy(int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    // The loop stops at the first camera that opens; a camera with the right facing that throws is
    // logged, and the search moves on to the next id.
    for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
      Camera.getCameraInfo(id, info);
      if (info.facing == facing) {
        try {
          camera = Camera.open(id);
        } catch (RuntimeException e) {
          DebugLog.error(TAG, "Cannot open camera " + id + ": " + e.getMessage());
        }
      }
    }
  }

  public boolean isOpened() {
    return camera != null && !released;
  }

  public boolean isReleased() {
    return released;
  }

  public Camera.Parameters getParameters() {
    return camera.getParameters();
  }

  public void setParameters(Camera.Parameters parameters) {
    camera.setParameters(parameters);
  }

  public void startPreview() {
    camera.startPreview();
  }

  public void stopPreview() {
    camera.stopPreview();
  }

  public void setPreviewTexture(SurfaceTexture surfaceTexture) {
    try {
      camera.setPreviewTexture(surfaceTexture);
    } catch (IOException e) {
      DebugLog.error(TAG, "setPreviewTexture: " + e.getMessage());
    }
  }

  public void setDisplayOrientation(int degrees) {
    camera.setDisplayOrientation(degrees);
  }

  public void setErrorCallback(CameraErrorCallback callback) {
    if (camera != null) {
      camera.setErrorCallback(callback);
    }
  }

  public void release() {
    if (camera != null && !released) {
      released = true;
      camera.stopPreview();
      camera.release();
    }
  }

  public boolean turnFlashOn() {
    return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
  }

  public boolean turnFlashOff() {
    return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
  }

  /**
   * The torch is used only where the camera lists it; false otherwise.
   */
  private boolean setFlashMode(String mode) {
    if (!isOpened()) {
      return false;
    }
    Camera.Parameters parameters = camera.getParameters();
    List<String> modes = parameters.getSupportedFlashModes();
    // A device with no flash mode list, or one without FLASH_MODE_TORCH, makes both turning the
    // flash on and turning it off report false.
    if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH) || !modes.contains(mode)) {
      return false;
    }
    parameters.setFlashMode(mode);
    camera.setParameters(parameters);
    return true;
  }
}
