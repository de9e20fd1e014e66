package com.solvevia.mysohalivestreamsdk.phone;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the phone's GPU surface and camera frames, which Robolectric lacks: once the
 * renderer is set and the view resumed, the renderer gets onSurfaceCreated and onSurfaceChanged
 * (the view's size), then onDrawFrame at the camera's frame rate, all on the view's GL thread in
 * order with queueEvent. onPause, or the view leaving its window, stops the frames.
 */
@Implements(GLSurfaceView.class)
public class ShadowFrameSurfaceView extends ShadowSurfaceView {
    static final int CAMERA_FPS = 30;

    @RealObject
    private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private Timer frames;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        reflector(GLSurfaceViewReflector.class, view).setRenderer(renderer);
    }

    @Implementation
    protected synchronized void onResume() {
        reflector(GLSurfaceViewReflector.class, view).onResume();
        if (renderer == null || frames != null) {
            return;
        }
        int width = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
        int height = view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
        view.queueEvent(() -> {
            // Gets null for the GL10 and EGLConfig that GLSurfaceView always passes.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, width, height);
        });
        frames = new Timer("CameraFrames", true);
        // Draws at a fixed 30 frames per second whatever the render mode, whereas GLSurfaceView
        // draws continuously or only on requestRender.
        frames.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!view.isAttachedToWindow()) {
                    cancel();
                    return;
                }
                view.queueEvent(() -> renderer.onDrawFrame(null));
            }
        }, 1000 / CAMERA_FPS, 1000 / CAMERA_FPS);
    }

    @Implementation
    protected synchronized void onPause() {
        if (frames != null) {
            frames.cancel();
            frames = null;
        }
        reflector(GLSurfaceViewReflector.class, view).onPause();
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void setRenderer(GLSurfaceView.Renderer renderer);

        @Direct
        void onResume();

        @Direct
        void onPause();
    }
}
