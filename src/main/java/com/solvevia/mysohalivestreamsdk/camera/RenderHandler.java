/*
 * Hands SurfaceTextures from the GL thread to the main thread: the renderer sends message 0 with
 * the texture as obj, and handleMessage passes it to the SurfaceTextureHandler on the main looper.
 * release clears the target and drops pending messages, so nothing is delivered afterwards.
 */
package com.solvevia.mysohalivestreamsdk.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings the renderer's new SurfaceTexture (message 0) from the GL thread to the main thread.
 */
public class RenderHandler extends Handler {

  public interface SurfaceTextureHandler {
    void handleSetSurfaceTexture(SurfaceTexture surfaceTexture);
  }

  private volatile SurfaceTextureHandler surfaceTextureHandler;

  public RenderHandler(SurfaceTextureHandler surfaceTextureHandler) {
    super(Looper.getMainLooper());
    this.surfaceTextureHandler = surfaceTextureHandler;
  }

  @Override
  public void handleMessage(Message msg) {
    SurfaceTextureHandler target = surfaceTextureHandler;
    if (msg.what == 0 && target != null) {
      target.handleSetSurfaceTexture((SurfaceTexture) msg.obj);
    }
  }

  public void release() {
    surfaceTextureHandler = null;
    removeCallbacksAndMessages(null);
  }
}
