package com.solvevia.mysohalivestreamsdk.renderer;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.solvevia.mysohalivestreamsdk.encoder.gles.FrameRenderer;
import com.solvevia.mysohalivestreamsdk.encoder.gles.SpriteFlags;
import com.solvevia.mysohalivestreamsdk.encoder.gles.SpriteRenderer;
import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram;
import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram.ProgramType;
import com.solvevia.mysohalivestreamsdk.encoder.gles.WatermarkSurface;
import com.solvevia.mysohalivestreamsdk.manager.OnInfoConnectionListener;
import com.solvevia.mysohalivestreamsdk.network.NetworkStats;
import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The H.264 video encoder. On its own thread, with an EGL context shared with the preview's, it
 * draws each preview frame (and the watermark) into the encoder's input surface and hands the
 * encoded stream to the streamer.
 */
public class StreamRecorder {

    private static final String TAG = StreamRecorder.class.getSimpleName();

    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final long DRAIN_TIMEOUT_US = 10000;
    private static final int END_OF_STREAM_TRIES = 100;
    private static final long START_WAIT_MS = 3000;
    private static final long STOP_WAIT_MS = 1000;

    /**
     * What one encoder is started with.
     */
    public static class RecorderConfig {
        final NetworkStats streamer;
        final int width;
        final int height;
        final int bitrate;
        final int frameRate;
        final EGLContext sharedContext;
        final ProgramType effect;

        public RecorderConfig(NetworkStats streamer, int width, int height, int bitrate,
                              int frameRate, EGLContext sharedContext, ProgramType effect) {
            this.streamer = streamer;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.sharedContext = sharedContext;
            this.effect = effect;
        }
    }

    /**
     * Guards everything below it and the flags of the current Encoder; the encoder thread waits on
     * it for work.
     */
    private final Object lock = new Object();
    private Encoder encoder;

    private int incomingTextureId = -1;
    private ProgramType effect = ProgramType.ORIGIN;

    private Texture2dProgram watermarkProgram;
    private final float[] watermarkMvp = new float[16];
    private WatermarkSurface watermarkSurface;
    private boolean watermarkEnabled;
    private int watermarkTextureId = -1;
    private Bitmap watermarkBitmap;
    private float[] watermarkTransform;

    private OnInfoConnectionListener connectionListener;

    /**
     * Starts an encoder with config on a new thread and waits until it is ready. A previous
     * encoder still running is ended first. False, with everything released and the thread ended,
     * when any part cannot be set up.
     */
    public boolean start(RecorderConfig config, long startTime) {
        endEncoder();
        Encoder newEncoder = new Encoder(config, startTime);
        synchronized (lock) {
            encoder = newEncoder;
            effect = config.effect;
        }
        newEncoder.thread.start();
        boolean ready = false;
        try {
            ready = newEncoder.started.await(START_WAIT_MS, TimeUnit.MILLISECONDS) && newEncoder.ready;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!ready) {
            endEncoder();
            DebugLog.error(TAG, "Video encoder failed to start");
        }
        return ready;
    }

    /**
     * True while the encoder takes frames.
     */
    public boolean isRecording() {
        synchronized (lock) {
            return encoder != null && encoder.recording;
        }
    }

    /**
     * True while the encoder's thread is alive, including while it finishes after stop.
     */
    public boolean isRunning() {
        Encoder current;
        synchronized (lock) {
            current = encoder;
        }
        return current != null && current.thread.isAlive();
    }

    /**
     * Ends the stream: no more frames are taken, the encoder is drained to the streamer and its
     * thread finishes.
     */
    public void stop() {
        synchronized (lock) {
            if (encoder != null) {
                encoder.recording = false;
                encoder.endOfStream = true;
                lock.notifyAll();
            }
        }
        DebugLog.log(TAG, "Stop requested");
    }

    /**
     * Ends the encoder at once, without draining, and waits (bounded) until it is released.
     */
    public void forceStop() {
        DebugLog.log(TAG, "Force stop");
        endEncoder();
    }

    /**
     * Ends the encoder, so that the next start builds one with the new config.
     */
    public void reconfigure() {
        DebugLog.log(TAG, "Reconfigure");
        endEncoder();
    }

    /**
     * The preview's GL context was recreated: the encoder rebuilds its context shared with it.
     */
    public void setEglContext(EGLContext sharedContext) {
        synchronized (lock) {
            if (encoder != null) {
                encoder.newSharedContext = sharedContext;
                lock.notifyAll();
            }
        }
    }

    /**
     * The effect the encoder draws with; a running encoder switches on its next frame.
     */
    public void setEffect(ProgramType effect) {
        synchronized (lock) {
            this.effect = effect;
        }
    }

    /**
     * The renderer has a new surface, hence a new GL context: the watermark objects of the old one
     * are dropped until it sends new ones.
     */
    public void prepare() {
        synchronized (lock) {
            watermarkProgram = null;
            watermarkSurface = null;
            watermarkTextureId = -1;
        }
        DebugLog.log(TAG, "Prepared");
    }

    public void setConnectionListener(OnInfoConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setIncomingTexture(int textureId) {
        synchronized (lock) {
            incomingTextureId = textureId;
        }
    }

    /**
     * Called on the GL thread after the frame was latched: while recording, the frame's transform
     * and time are taken and the encoder thread is woken to draw it. Frames that arrive while it is
     * busy replace each other.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            if (encoder == null || !encoder.recording) {
                return;
            }
            surfaceTexture.getTransformMatrix(encoder.texMatrix);
            encoder.frameTimeNs = surfaceTexture.getTimestamp();
            encoder.textureId = incomingTextureId;
            encoder.frameAvailable = true;
            lock.notifyAll();
        }
    }

    /**
     * The preview's watermark, drawn into the encoded frames with the same program, projection
     * and surface while enabled.
     */
    public void renderWatermark(Texture2dProgram program, float[] mvpMatrix, WatermarkSurface surface,
                                boolean enabled) {
        synchronized (lock) {
            watermarkProgram = program;
            System.arraycopy(mvpMatrix, 0, watermarkMvp, 0, 16);
            watermarkSurface = surface;
            watermarkEnabled = enabled;
        }
    }

    public void setWatermarkTexture(int textureId) {
        synchronized (lock) {
            watermarkTextureId = textureId;
        }
    }

    /**
     * The watermark is drawn only while its bitmap is set and not recycled.
     */
    public void setWatermarkBitmap(Bitmap bitmap) {
        synchronized (lock) {
            watermarkBitmap = bitmap;
        }
    }

    public void setWatermarkTransform(float[] transform) {
        synchronized (lock) {
            watermarkTransform = transform.clone();
        }
    }

    public void setWatermarkEnabled(boolean enabled) {
        synchronized (lock) {
            watermarkEnabled = enabled;
        }
    }

    /**
     * Asks the current encoder to end at once and waits (bounded) for its thread.
     */
    private void endEncoder() {
        Encoder current;
        synchronized (lock) {
            current = encoder;
            if (current == null) {
                return;
            }
            current.recording = false;
            current.quit = true;
            lock.notifyAll();
        }
        if (current.thread != Thread.currentThread()) {
            try {
                current.thread.join(STOP_WAIT_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Writes what the encoder has ready to the streamer: the codec config through
     * writeVideoConfig, the frames through writeVideo with their time in ms after startNanos (the
     * stream's start on the System.nanoTime clock). True once the end of stream came out.
     */
    static boolean drainVideo(MediaCodec codec, MediaCodec.BufferInfo info, RecorderConfig config,
                              long startNanos, long timeoutUs) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, timeoutUs);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                DebugLog.log(TAG, "Encoder output format: " + codec.getOutputFormat());
            }
            if (index < 0) {
                continue;
            }
            if (info.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                output.position(info.offset);
                output.limit(info.offset + info.size);
                byte[] data = new byte[info.size];
                output.get(data);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    config.streamer.writeVideoConfig(data, config.width, config.height,
                            config.frameRate);
                } else {
                    long timeMs = Math.max(0, (info.presentationTimeUs * 1000 - startNanos) / 1000000);
                    config.streamer.writeVideo(data, timeMs,
                            (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                }
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return true;
            }
        }
    }

    /**
     * One encoder and its thread. The GL and codec objects are used on that thread only; the
     * flags and frame fields are guarded by the recorder's lock.
     */
    private class Encoder implements Runnable {
        final RecorderConfig config;
        final long startTime;
        final Thread thread = new Thread(this, "StreamRecorder");
        final CountDownLatch started = new CountDownLatch(1);
        volatile boolean ready;

        boolean recording;
        volatile boolean quit;
        boolean endOfStream;
        boolean frameAvailable;
        EGLContext newSharedContext;
        final float[] texMatrix = new float[16];
        long frameTimeNs;
        int textureId = -1;

        private MediaCodec codec;
        private boolean codecStarted;
        private Surface inputSurface;
        private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        private EGLConfig eglConfig;
        private EGLContext context = EGL14.EGL_NO_CONTEXT;
        private EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;
        private FrameRenderer frameRenderer;
        private ProgramType currentEffect;
        private SpriteRenderer sprite;
        private WatermarkSurface spriteSurface;
        private long startNanos;
        private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        private final float[] frameMatrix = new float[16];
        private final float[] mvp = new float[16];

        Encoder(RecorderConfig config, long startTime) {
            this.config = config;
            this.startTime = startTime;
        }

        @Override
        public void run() {
            try {
                setUp();
                synchronized (lock) {
                    recording = !quit;
                }
                ready = true;
            } catch (Exception e) {
                DebugLog.error(TAG, "Video encoder setup failed: " + e.getMessage());
            }
            if (!ready) {
                try {
                    release();
                } finally {
                    started.countDown();
                }
                return;
            }
            started.countDown();
            try {
                loop();
            } catch (Exception e) {
                DebugLog.error(TAG, "Video encoding failed: " + e.getMessage());
            } finally {
                synchronized (lock) {
                    recording = false;
                }
                release();
                DebugLog.log(TAG, "Video encoder finished");
            }
        }

        private void setUp() throws Exception {
            // The stream's start on the clock of the frames' timestamps.
            startNanos = System.nanoTime() - (System.currentTimeMillis() - startTime) * 1000000L;

            codec = MediaCodec.createEncoderByType(EncoderChecker.VIDEO_MIME_TYPE);
            codec.configure(EncoderChecker.videoFormat(config.width, config.height, config.bitrate,
                    config.frameRate), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();
            if (inputSurface == null) {
                throw new IllegalStateException("encoder has no input surface");
            }

            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
                display = EGL14.EGL_NO_DISPLAY;
                throw new IllegalStateException("no EGL display");
            }
            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0)
                    || count[0] < 1) {
                throw new IllegalStateException("no recordable EGL config");
            }
            eglConfig = configs[0];
            createContextAndSurface(config.sharedContext);

            codec.start();
            codecStarted = true;
            synchronized (lock) {
                currentEffect = effect;
            }
            frameRenderer = new FrameRenderer(new Texture2dProgram(currentEffect));
            DebugLog.log(TAG, "Video encoder started " + config.width + "x" + config.height
                    + " " + config.bitrate + " bps " + config.frameRate + " fps");
        }

        private void createContextAndSurface(EGLContext sharedContext) {
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            context = EGL14.eglCreateContext(display, eglConfig, sharedContext, contextAttributes, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                context = EGL14.EGL_NO_CONTEXT;
                throw new IllegalStateException("eglCreateContext failed");
            }
            windowSurface = EGL14.eglCreateWindowSurface(display, eglConfig, inputSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            if (windowSurface == null || windowSurface == EGL14.EGL_NO_SURFACE) {
                windowSurface = EGL14.EGL_NO_SURFACE;
                throw new IllegalStateException("eglCreateWindowSurface failed");
            }
            if (!EGL14.eglMakeCurrent(display, windowSurface, windowSurface, context)) {
                throw new IllegalStateException("eglMakeCurrent failed");
            }
        }

        /**
         * Waits for work: a new shared context, a frame, the end of stream or the order to quit.
         */
        private void loop() throws InterruptedException {
            while (true) {
                EGLContext sharedContext;
                boolean finish;
                boolean draw;
                int texture;
                long timeNs;
                ProgramType wantedEffect;
                boolean drawWatermark;
                Texture2dProgram wmProgram;
                WatermarkSurface wmSurface;
                int wmTexture;
                float[] wmTransform;
                synchronized (lock) {
                    while (!quit && !endOfStream && !frameAvailable && newSharedContext == null) {
                        lock.wait();
                    }
                    if (quit) {
                        return;
                    }
                    sharedContext = newSharedContext;
                    newSharedContext = null;
                    finish = endOfStream;
                    draw = frameAvailable;
                    frameAvailable = false;
                    texture = textureId;
                    System.arraycopy(texMatrix, 0, frameMatrix, 0, 16);
                    timeNs = frameTimeNs;
                    wantedEffect = effect;
                    drawWatermark = watermarkEnabled && watermarkProgram != null
                            && watermarkSurface != null && watermarkTextureId >= 0
                            && watermarkBitmap != null && !watermarkBitmap.isRecycled();
                    wmProgram = watermarkProgram;
                    wmSurface = watermarkSurface;
                    wmTexture = watermarkTextureId;
                    wmTransform = watermarkTransform;
                    System.arraycopy(watermarkMvp, 0, mvp, 0, 16);
                }
                if (sharedContext != null) {
                    rebuildContext(sharedContext);
                }
                if (finish) {
                    finish();
                    return;
                }
                if (draw) {
                    drawFrame(texture, timeNs, wantedEffect,
                            drawWatermark ? wmProgram : null, wmSurface, wmTexture, wmTransform);
                    drainVideo(codec, bufferInfo, config, startNanos, 0);
                }
            }
        }

        private void drawFrame(int texture, long timeNs, ProgramType wantedEffect,
                               Texture2dProgram wmProgram, WatermarkSurface wmSurface,
                               int wmTexture, float[] wmTransform) {
            if (wantedEffect != currentEffect) {
                frameRenderer.setProgram(new Texture2dProgram(wantedEffect));
                currentEffect = wantedEffect;
            }
            frameRenderer.draw(texture, frameMatrix, config.width, config.height,
                    config.width, config.height);
            if (wmProgram != null) {
                if (sprite == null || spriteSurface != wmSurface) {
                    sprite = new SpriteRenderer(wmSurface);
                    spriteSurface = wmSurface;
                }
                sprite.setTexture(wmTexture);
                if (wmTransform != null) {
                    sprite.setTransform(wmTransform);
                }
                sprite.draw(wmProgram, mvp, SpriteFlags.DEFAULT);
            }
            EGLExt.eglPresentationTimeANDROID(display, windowSurface,
                    timeNs != 0 ? timeNs : System.nanoTime());
            EGL14.eglSwapBuffers(display, windowSurface);
        }

        /**
         * The preview's context was replaced: the programs of the old share group go with it, a
         * new context shared with the new one draws into the same encoder surface.
         */
        private void rebuildContext(EGLContext sharedContext) {
            DebugLog.log(TAG, "Rebuilding EGL context");
            frameRenderer.setEnabled(false);
            sprite = null;
            spriteSurface = null;
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, windowSurface);
            EGL14.eglDestroyContext(display, context);
            windowSurface = EGL14.EGL_NO_SURFACE;
            context = EGL14.EGL_NO_CONTEXT;
            createContextAndSurface(sharedContext);
            frameRenderer = new FrameRenderer(new Texture2dProgram(currentEffect));
        }

        /**
         * Signals the end of the input and drains until the end of stream comes out (bounded, and
         * cut short by a forced stop).
         */
        private void finish() {
            codec.signalEndOfInputStream();
            for (int i = 0; i < END_OF_STREAM_TRIES && !quit; i++) {
                if (drainVideo(codec, bufferInfo, config, startNanos, DRAIN_TIMEOUT_US)) {
                    return;
                }
            }
        }

        private void release() {
            if (frameRenderer != null) {
                frameRenderer.setEnabled(false);
                frameRenderer = null;
            }
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                        EGL14.EGL_NO_CONTEXT);
                if (windowSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(display, windowSurface);
                }
                if (context != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(display, context);
                }
                EGL14.eglReleaseThread();
                windowSurface = EGL14.EGL_NO_SURFACE;
                context = EGL14.EGL_NO_CONTEXT;
                display = EGL14.EGL_NO_DISPLAY;
            }
            if (codec != null) {
                if (codecStarted) {
                    try {
                        codec.stop();
                    } catch (Exception e) {
                        DebugLog.error(TAG, "Video encoder stop: " + e.getMessage());
                    }
                }
                codec.release();
                codec = null;
            }
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
        }
    }
}
