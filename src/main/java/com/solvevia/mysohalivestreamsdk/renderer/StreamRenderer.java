/*
 * Draws camera frames for a GLSurfaceView and, through a StreamRecorder, for the encoded stream,
 * with an optional watermark sprite on top. Camera frames arrive on a SurfaceTexture tied to an
 * external texture; each onDrawFrame latches the newest frame, advances the recordingState machine
 * that starts, reconfigures or stops the recorder, draws the frame with the current effect
 * program, then draws the watermark. Public setters mostly record flags or values (effectChanged,
 * watermarkChanged, previewSizeChanged, RECORDER_CONFIG_CHANGED) that the next onDrawFrame acts
 * on, so GL work stays in the GL callbacks. Bandwidth tester callbacks post reportBandwidth to a
 * Handler; it compares upstream bandwidth with a per-resolution threshold and sends ObjectLog
 * events through NotificationCenter. onSurfaceCreated must run before onDrawFrame, and
 * setRtmpStreamer before the first bandwidth report.
 */
package com.solvevia.mysohalivestreamsdk.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;

import com.solvevia.mysohalivestreamsdk.R;
import com.solvevia.mysohalivestreamsdk.camera.RenderHandler;
import com.solvevia.mysohalivestreamsdk.encoder.gles.FrameRenderer;
import com.solvevia.mysohalivestreamsdk.encoder.gles.SpriteFlags;
import com.solvevia.mysohalivestreamsdk.encoder.gles.SpriteRenderer;
import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram;
import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram.ProgramType;
import com.solvevia.mysohalivestreamsdk.encoder.gles.WatermarkSurface;
import com.solvevia.mysohalivestreamsdk.livestreamCamera.StreamConfig;
import com.solvevia.mysohalivestreamsdk.manager.OnInfoConnectionListener;
import com.solvevia.mysohalivestreamsdk.network.BandwidthTester;
import com.solvevia.mysohalivestreamsdk.network.NetworkStats;
import com.solvevia.mysohalivestreamsdk.utils.DebugLog;
import com.solvevia.mysohalivestreamsdk.utils.FpsCounter;
import com.solvevia.mysohalivestreamsdk.utils.Resolution;
import com.solvevia.shloggingsdk.NotificationCenter;
import com.solvevia.shloggingsdk.ObjectLog;

import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer object for our GLSurfaceView.
 */
public class StreamRenderer implements
        GLSurfaceView.Renderer,
        BandwidthTester.BandwidthListener {

    private static final String TAG = StreamRenderer.class.getSimpleName();

    // Recording states
    private static final int RECORDING_OFF = 0;
    /**
     * recordingState starts at -1 in the constructor, which matches no case in onDrawFrame, until
     * onSurfaceCreated sets RECORDING_OFF or RECORDING_RESUMED or markConfigChanged sets
     * RECORDER_CONFIG_CHANGED.
     */
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    private static final int RECORDER_CONFIG_CHANGED = 3;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this renderer, so
     * reportBandwidth runs on that thread whatever thread calls onBandwidthUpdate.
     */
    private Handler handler = new Handler();
    private RenderHandler renderHandler;
    private StreamRecorder recorder;

    private StreamConfig cameraConfig;
    /**
     * Filled from the SurfaceTexture on each drawn frame and passed to FrameRenderer.draw to map
     * texture coordinates.
     */
    private final float[] transformMatrix = new float[16];
    /**
     * Cached copy of cameraConfig's resolution, refreshed by adaptLandscape, adaptPortrait and
     * startEncoder; reportBandwidth picks its threshold tier from it.
     */
    private Resolution streamResolution;

    // Texture we're rendering.  Comes in on a SurfaceTexture (the consumer end of the
    // pipe), but we can only sample it with GLES10.GL_TEXTURE_EXTERNAL_OES.
    private SurfaceTexture surfaceTexture;
    /**
     * Stays -1 until onSurfaceCreated asks frameRenderer for a texture; the same id is handed to
     * the recorder on every frame.
     */
    private int incomingTextureId;
    private boolean recording;
    private int recordingState;
    /**
     * Set by setPreviewSize when the size differs from the last one; onDrawFrame clears it only on
     * a frame where surfaceChanged is also true.
     */
    private boolean previewSizeChanged;
    /**
     * Preview width and height are -1 while unknown (at construction and after pause); onDrawFrame
     * draws nothing while either is zero or less.
     */
    private int previewHeight;
    private int previewWidth;

    private NetworkStats streamInfo;
    private long startTime;
    /**
     * Makes the next onDrawFrame build a new effect program on the GL thread.
     */
    private boolean effectChanged;

    // Frames per second.
    private FpsCounter fpsCounter;
    private BandwidthTester bandwidthTester;
    /**
     * Last upstream value parsed by onBandwidthUpdate; it keeps its old value when parsing fails
     * and is 0 before the first success.
     */
    private int upstreamBandwidth;

    private OnInfoConnectionListener connectionListener;
    /**
     * A single Runnable instance, so release can drop every pending post with removeCallbacks on
     * the same reference.
     */
    private Runnable bandwidthTask = this::reportBandwidth;

    private Context context;
    private FrameRenderer frameRenderer;

    // Watermark render
    private int surfaceWidth, surfaceHeight;
    /**
     * A null program tells createWatermark that there is no old program or texture to delete;
     * onSurfaceCreated nulls it because the objects belonged to the previous context.
     */
    private Texture2dProgram watermarkProgram;
    private SpriteRenderer watermarkDrawer;
    /**
     * Orthographic projection rebuilt in drawWatermark from left, right, bottom and top, and
     * shared by the preview drawer and the recorder.
     */
    private float[] mvpMatrix = new float[16];
    private float nearPlane = -1.0f;
    private float farPlane = 1.0f;
    /**
     * Projection bounds in surface pixels: recomputed around the centre in drawWatermark while
     * autoCenter holds, set by moveWatermark otherwise, and swapped in onDrawFrame when preview
     * and surface size both change.
     */
    private float left = 0.0f, right = 0.0f, bottom = 0.0f, top = 0.0f;
    private int watermarkTextureId;
    private float[] watermarkTransform;
    /**
     * Starts as the bundled logo decoded in the constructor and is replaced by each set*Watermark
     * call before the same-content check.
     */
    private Bitmap watermarkBitmap;
    private WatermarkSurface watermarkSurface;
    private boolean watermarkEnabled = false;
    /**
     * Only createWatermark sets this, so drawWatermark reports to the listener instead of drawing
     * until the first onSurfaceChanged or refresh has built the sprite.
     */
    private boolean watermarkCreated = false;
    private ProgramType effectType = ProgramType.ORIGIN;
    private Texture2dProgram effectProgram;
    private EGLContext eglContext;
    /**
     * Set by the set*Watermark methods and consumed by refreshWatermark on the GL thread.
     */
    private boolean watermarkChanged = false;
    /**
     * Requested watermark size in pixels; 0 by 0 means use the bitmap's own pixel size, and the
     * same-watermark checks compare against these values.
     */
    private float watermarkWidth = 0.0f;
    private float watermarkHeight = 0.0f;
    /**
     * While true, drawWatermark centres the bounds on the surface every frame; moveWatermark
     * clears it and nothing in this class sets it back.
     */
    private boolean autoCenter = true;
    /**
     * The bitmap most recently turned into a sprite; the setters compare new bitmaps against it
     * with sameAs, so it only changes on the GL thread.
     */
    private Bitmap lastWatermark;
    private WatermarkManager watermarkManager;
    /**
     * Sprite position for the watermark transform; these private fields are only read here, so the
     * position stays at (1, 1, 1).
     */
    private float watermarkZ = 1.0f;
    private float watermarkY = 1.0f;
    private float watermarkX = 1.0f;
    /**
     * Scratch values for the bounds swap in onDrawFrame.
     */
    private float savedLeft = 0.0f;
    private float savedRight = 0.0f;
    /**
     * Starting at 1 by 1 makes the first real preview size always count as a change in
     * setPreviewSize.
     */
    private int lastPreviewWidth = 1, lastPreviewHeight = 1;
    /**
     * Set by onSurfaceChanged and cleared at the end of the next frame that gets past the
     * preview-size check.
     */
    private boolean surfaceChanged = false;
    private float spriteWidth;
    private float spriteHeight;
    /**
     * Reset to the bitmap's pixel size by each createWatermark; setWatermarkSize adds to these and
     * resizes the surface with them.
     */
    private float watermarkBaseWidth;
    private float watermarkBaseHeight;

    // Logging member
    private String logToken = "";
    /**
     * Identity fields copied into every ObjectLog by sendLog; they stay empty strings until
     * initLogging and setVideoId run.
     */
    private String logSessionId = "";
    private String logVideoId = "";
    private long logStartTime = 0;
    private String logPlayerId = "";
    private String logAppId = "";
    private String streamingLabel = "Streaming";
    private String previewingLabel = "Previewing";
    /**
     * A queued one-shot action: the next reportBandwidth sends pendingAction in place of its usual
     * label, then clears actionChanged.
     */
    private boolean actionChanged = false;
    private String pendingAction;
    private int cameraId;
    /**
     * One map reused for every report; keys are overwritten and none are removed, so entries from
     * an earlier report stay in later ones.
     */
    private HashMap<String, String> logExtras = new HashMap<String, String>();

    /**
     * cameraConfig must be non-null here, because setPreviewSize, startEncoder and reportBandwidth
     * read it without a check.
     */
    public StreamRenderer(RenderHandler renderHandler,
                          StreamRecorder recorder,
                          OnInfoConnectionListener connectionListener,
                          StreamConfig cameraConfig,
                          Context context) {
        this(renderHandler, recorder, connectionListener, context);
        this.cameraConfig = cameraConfig;
    }

    /**
     * Wires the listener into the recorder and loads a default watermark bitmap, so
     * onSurfaceChanged has a bitmap to build a sprite from even before any set*Watermark call.
     */
    private StreamRenderer(RenderHandler renderHandler,
                           StreamRecorder recorder,
                           OnInfoConnectionListener connectionListener,
                           Context context) {
        this.connectionListener = connectionListener;
        this.context = context;
        this.renderHandler = renderHandler;

        this.recorder = recorder;
        this.recorder.setConnectionListener(connectionListener);

        incomingTextureId = -1;
        recordingState = -1;
        recording = false;

        previewSizeChanged = false;
        previewHeight = -1;
        previewWidth = -1;
        fpsCounter = new FpsCounter();

        watermarkManager = new WatermarkManager();
        watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_lotus);
        watermarkManager.setBitmap(watermarkBitmap);
    }

    /**
     * Swaps the configured resolution when it is taller than wide, e.g. 720x1280 becomes 1280x720,
     * and stores it back in cameraConfig for the next encoder start. streamResolution keeps the
     * unswapped object, but every tier in reportBandwidth tests both orientations, so it picks the
     * same tier.
     */
    private void adaptLandscape() {
        streamResolution = cameraConfig.getResolution();
        if (streamResolution.width >= streamResolution.height) {
            DebugLog.log(TAG, "Already in landscape mode " + cameraConfig.getResolution());
        } else {
            Resolution resolution = new Resolution(streamResolution.height, streamResolution.width);
            cameraConfig.setResolution(resolution);
            DebugLog.log(TAG, "Adapted landscape mode " + cameraConfig.getResolution());
        }
    }

    /**
     * Mirror of adaptLandscape: swaps only when wider than tall, e.g. 1280x720 becomes 720x1280; a
     * square resolution is left alone.
     */
    private void adaptPortrait() {
        streamResolution = cameraConfig.getResolution();
        if (streamResolution.width <= streamResolution.height) {
            DebugLog.log(TAG, "Already in portrait mode " + cameraConfig.getResolution());
        } else {
            Resolution resolution = new Resolution(streamResolution.height, streamResolution.width);
            cameraConfig.setResolution(resolution);
            DebugLog.log(TAG, "Adapted portrait mode " + cameraConfig.getResolution());
        }
    }

    /**
     * Start bandwidth test
     */
    private void startBandwidthTest() {
        // Called on each frame while not recording in RECORDING_OFF; the null check means one
        // tester is built and started, and only that first call registers this renderer as its
        // listener.
        if (bandwidthTester == null) {
            bandwidthTester = new BandwidthTester(BandwidthTester.TestMode.ALL);
            bandwidthTester.start();
            bandwidthTester.setListener(this);
        }
    }

    /**
     * Sending important information to logging system
     */
    private void sendLog(
            String state,
            String action,
            long bandwidth,
            String quality,
            String duration,
            HashMap<String, String> extraLog
    ) {
        // Builds one ObjectLog from the identity fields and the arguments; the session id is made
        // by createSesid from the session, video id and the current time, and the message is
        // posted under NotificationCenter.recordEvent.
        ObjectLog msg = new ObjectLog(logToken);
        msg.setAuth_time(System.currentTimeMillis() + "");
        msg.setState(state);
        msg.setAction(action);
        msg.setAppId(logAppId);
        msg.setPlayerId(logPlayerId);
        msg.setSesid(msg.createSesid(logSessionId, logVideoId, System.currentTimeMillis() + ""));
        msg.setVid(logVideoId);
        msg.setBandwidth(bandwidth + "");
        msg.setQuality(quality);
        msg.setExtraLog(extraLog);
        msg.setDurationLive(duration);
        NotificationCenter.getInstance(1).postNotificationName(NotificationCenter.recordEvent, msg);
        DebugLog.log(TAG, "senMSHLogging done: state = " + msg.getState() + ", action = " + msg.getAction());
    }

    /**
     * Recreates the watermark when it has been changed.
     */
    private void refreshWatermark(Bitmap watermarkBitmap, float x, float y, float z) {
        // Runs on the GL thread from onDrawFrame, so a bitmap chosen by a setter is turned into GL
        // objects only there; watermarkChanged is cleared after the rebuild.
        if (watermarkChanged) {
            createWatermark(watermarkBitmap, x, y, z);
            watermarkChanged = false;
            DebugLog.log(TAG, "Changed watermark success");
        }
    }

    /**
     * While autoCenter holds, the bounds are recomputed on every call, e.g. a 1080x1920 surface
     * gives left -540, right 540, bottom -960, top 960, and the manager is told x 540 and y 960.
     * The same projection goes to the recorder, with the enabled flag, and to the preview drawer.
     */
    private void drawWatermark() {
        if (watermarkCreated) {
            nearPlane = -1;
            farPlane = 1;
            if (autoCenter) {
                left = -surfaceWidth / 2.0f;
                right = surfaceWidth / 2.0f;
                bottom = -surfaceHeight / 2.0f;
                top = surfaceHeight / 2.0f;
            }

            watermarkManager.setX(-left);
            watermarkManager.setY(top);

            // Maps left..right and bottom..top onto clip space -1..1, so sprite coordinates are in
            // surface pixels.
            Matrix.orthoM(mvpMatrix, 0, left, right, bottom, top, nearPlane, farPlane);
            recorder.renderWatermark(watermarkProgram, mvpMatrix, watermarkSurface, watermarkEnabled);
            watermarkDrawer.draw(watermarkProgram, mvpMatrix, SpriteFlags.DEFAULT);
        } else {
            // Reached when watermarkEnabled is true but no sprite has been built yet, e.g. before
            // the first onSurfaceChanged.
            DebugLog.log(TAG, "enable watermark but watermark has not been created");
            if (connectionListener != null)
                connectionListener.onStreamerListener(-7);
        }
    }

    /**
     * Prepare encoder configure and start recording
     */
    private void startEncoder() {
        // Must run on the GL thread, because the recorder receives the EGL context current on this
        // thread. A failed start leaves RECORDING_OFF, so while recording stays true the next
        // frame calls this again; a null resolution leaves the state unchanged and retries the
        // same way.
        streamResolution = cameraConfig.getResolution();

        if (streamResolution != null) {
            DebugLog.log(TAG, "Screen W:H = " + previewWidth + ":" + previewHeight);
            DebugLog.log(TAG, "getCurrentStreamResolution: " + streamResolution.width
                    + "/" + streamResolution.height);

            StreamRecorder.RecorderConfig config =
                    new StreamRecorder.RecorderConfig(
                            streamInfo,
                            streamResolution.width,
                            streamResolution.height,
                            cameraConfig.getBitrate(),
                            cameraConfig.getFrameRate(),
                            EGL14.eglGetCurrentContext(),
                            effectType
                    );

            if (recorder.start(config, startTime)) {
                recordingState = RECORDING_ON;
            } else {
                recordingState = RECORDING_OFF;
            }
        } else {
            DebugLog.log(TAG, "streamResolution null");
        }
    }

    /**
     * Sends a logging event. While recording, the upstream bandwidth is compared with the
     * ideal one for the stream resolution and the listener is warned when it is lower.
     */
    private void reportBandwidth() {
        // Runs on the Handler thread after each bandwidth update. The first tier whose limits the
        // resolution meets in either orientation sets the threshold, e.g. 1280x720 fails the 2160,
        // 1440 and 1080 tiers and meets the 720x1280 one, so upstream 1200000 against 1500000 logs
        // a warning and calls the listener with (1200000, 1500000.0). Resolutions below 240x426 in
        // both orientations match no tier and add no threshold extras.
        if (recording) {
            // && binds tighter than ||, so each tier accepts either portrait or landscape at or
            // above its size.
            if (streamResolution.width >= 2160 && streamResolution.height >= 3840
                    || streamResolution.width >= 3840 && streamResolution.height >= 2160) {
                // Stored as "measured/threshold", e.g. "1200000/13000000".
                logExtras.put("idealbandwidth", upstreamBandwidth + "/" + 13000000);
                logExtras.put("encoderframerate", cameraConfig.getFrameRate() + "");
                logExtras.put("encoderbitrate", cameraConfig.getBitrate() + "");
                if (upstreamBandwidth < 13000000) {
                    DebugLog.log(TAG, "Warning, bandwidth: " + upstreamBandwidth + "/" + 13000000);
                    if (connectionListener != null)
                        connectionListener.onLowStreamBandwidthListener(
                                upstreamBandwidth,
                                13000000.0);
                }
            } else if (streamResolution.width >= 1440 && streamResolution.height >= 2560
                    || streamResolution.width >= 2560 && streamResolution.height >= 1440) {
                logExtras.put("idealbandwidth", upstreamBandwidth + "/" + 6000000);
                logExtras.put("encoderframerate", cameraConfig.getFrameRate() + "");
                logExtras.put("encoderbitrate", cameraConfig.getBitrate() + "");
                if (upstreamBandwidth < 6000000) {
                    DebugLog.log(TAG, "Warning, bandwidth: " + upstreamBandwidth + "/" + 6000000);
                    if (connectionListener != null)
                        connectionListener.onLowStreamBandwidthListener(
                                upstreamBandwidth,
                                6000000.0);
                }
            } else if (streamResolution.width >= 1080 && streamResolution.height >= 1920
                    || streamResolution.width >= 1920 && streamResolution.height >= 1080) {
                logExtras.put("idealbandwidth", upstreamBandwidth + "/" + 3000000);
                logExtras.put("encoderframerate", cameraConfig.getFrameRate() + "");
                logExtras.put("encoderbitrate", cameraConfig.getBitrate() + "");
                if (upstreamBandwidth < 3000000) {
                    DebugLog.log(TAG, "Warning, bandwidth: " + upstreamBandwidth + "/" + 3000000);
                    if (connectionListener != null)
                        connectionListener.onLowStreamBandwidthListener(
                                upstreamBandwidth,
                                3000000.0);
                }
            } else if (streamResolution.width >= 720 && streamResolution.height >= 1280
                    || streamResolution.width >= 1280 && streamResolution.height >= 720) {
                logExtras.put("idealbandwidth", upstreamBandwidth + "/" + 1500000);
                logExtras.put("encoderframerate", cameraConfig.getFrameRate() + "");
                logExtras.put("encoderbitrate", cameraConfig.getBitrate() + "");
                if (upstreamBandwidth < 1500000) {
                    DebugLog.log(TAG, "Warning, bandwidth: " + upstreamBandwidth + "/" + 1500000);
                    if (connectionListener != null)
                        connectionListener.onLowStreamBandwidthListener(
                                upstreamBandwidth,
                                1500000.0);
                }
            } else if (streamResolution.width >= 480 && streamResolution.height >= 854
                    || streamResolution.width >= 854 && streamResolution.height >= 480) {
                logExtras.put("idealbandwidth", upstreamBandwidth + "/" + 500000);
                logExtras.put("encoderframerate", cameraConfig.getFrameRate() + "");
                logExtras.put("encoderbitrate", cameraConfig.getBitrate() + "");
                if (upstreamBandwidth < 500000) {
                    DebugLog.log(TAG, "Warning, bandwidth: " + upstreamBandwidth + "/" + 500000);
                    if (connectionListener != null)
                        connectionListener.onLowStreamBandwidthListener(
                                upstreamBandwidth,
                                500000.0);
                }
            } else if (streamResolution.width >= 360 && streamResolution.height >= 640
                    || streamResolution.width >= 640 && streamResolution.height >= 360) {
                logExtras.put("idealbandwidth", upstreamBandwidth + "/" + 400000);
                logExtras.put("encoderframerate", cameraConfig.getFrameRate() + "");
                logExtras.put("encoderbitrate", cameraConfig.getBitrate() + "");
                if (upstreamBandwidth < 400000) {
                    DebugLog.log(TAG, "Warning, bandwidth: " + upstreamBandwidth + "/" + 400000);
                    if (connectionListener != null)
                        connectionListener.onLowStreamBandwidthListener(
                                upstreamBandwidth,
                                400000.0);
                }
            } else if (streamResolution.width >= 240 && streamResolution.height >= 426
                    || streamResolution.width >= 426 && streamResolution.height >= 240) {
                logExtras.put("idealbandwidth", upstreamBandwidth + "/" + 300000);
                logExtras.put("encoderframerate", cameraConfig.getFrameRate() + "");
                logExtras.put("encoderbitrate", cameraConfig.getBitrate() + "");
                if (upstreamBandwidth < 300000) {
                    DebugLog.log(TAG, "Warning, bandwidth: " + upstreamBandwidth + "/" + 300000);
                    if (connectionListener != null)
                        connectionListener.onLowStreamBandwidthListener(
                                upstreamBandwidth,
                                300000.0);
                }
            }
        }

        // streamInfo must be set through setRtmpStreamer before the first report.
        logExtras.put("remainingframe", streamInfo.getRemainingFrames() + "");
        // After pause the preview size is -1, so this entry reads "-1x-1" until setPreviewSize
        // runs again.
        logExtras.put("cameraid", cameraId + "");
        logExtras.put("previewsize", previewWidth + "x" + previewHeight);

        // The state is Broadcasting while recording, with the duration as milliseconds since
        // logStartTime; otherwise Ready if the FPS counter shows frames and Error if it shows
        // none. In each branch a queued action replaces the default label once.
        if (recording) {
            if (actionChanged) {
                sendLog(
                        "Broadcasting",
                        pendingAction,
                        upstreamBandwidth,
                        cameraConfig.getResolution() + "",
                        (System.currentTimeMillis() - logStartTime) + "",
                        logExtras
                );
                actionChanged = false;
            } else {
                sendLog(
                        "Broadcasting",
                        streamingLabel,
                        upstreamBandwidth,
                        cameraConfig.getResolution() + "",
                        (System.currentTimeMillis() - logStartTime) + "",
                        logExtras
                );
            }
        } else {
            // A positive frame rate is taken as proof that the preview is drawing.
            if (getFps() > 0) {
                if (actionChanged) {
                    sendLog(
                            "Ready",
                            pendingAction,
                            upstreamBandwidth,
                            cameraConfig.getResolution() + "",
                            "n/a",
                            logExtras
                    );
                    actionChanged = false;
                } else {
                    sendLog(
                            "Ready",
                            previewingLabel + " " + getFps() + " FPS",
                            upstreamBandwidth,
                            cameraConfig.getResolution() + "",
                            "n/a",
                            logExtras
                    );
                }
            } else {
                if (actionChanged) {
                    sendLog(
                            "Error",
                            pendingAction,
                            upstreamBandwidth,
                            cameraConfig.getResolution() + "",
                            "n/a",
                            logExtras
                    );
                    actionChanged = false;
                } else {
                    sendLog(
                            "Error",
                            "Camera not running",
                            upstreamBandwidth,
                            cameraConfig.getResolution() + "",
                            "n/a",
                            logExtras
                    );
                }
            }
        }
    }

    /**
     * onDrawFrame acts on this: while recording it reconfigures the recorder and drops to
     * RECORDING_OFF, so the frame after that restarts the encoder with the current config; when
     * not recording it only drops to RECORDING_OFF.
     */
    private void markConfigChanged() {
        recordingState = RECORDER_CONFIG_CHANGED;
    }

    /**
     * Sizes the bitmap from the font metrics: with ascent -37.1, descent 9.8 and measured width
     * 120.4, the baseline is 37.1, the width (int) 121.4 = 121 and the height (int) 47.9 = 47. The
     * +1 keeps an empty string at least 1 pixel wide and rounds fractional sizes up.
     */
    private Bitmap createTextBitmap(String text, int fontSize, int textColor) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setColor(textColor);
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 1.0f);
        int height = (int) (baseline + paint.descent() + 1.0f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.setHasAlpha(true);
        Canvas canvas = new Canvas(image);
        // Clears to fully transparent so only the glyphs show over the video.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    /**
     * Convert pixels to density-independent pixels
     *
     * @param px: pixels number
     * @return dp
     */
    private float pxToDp(float px) {
        // Divides by display density, e.g. at density 2.0 a 300 px request becomes 150.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Create watermark.
     *
     * @param watermarkBitmap
     * @param x
     * @param y
     * @param z
     */
    private void createWatermark(Bitmap watermarkBitmap, float x, float y, float z) {
        // The base size is always the bitmap's pixel size. The sprite size is replaced by the
        // requested size, converted to dp, only when both requested dimensions are positive. Each
        // call replaces the program, surface and texture, deleting the old program and texture, so
        // it must run on the GL thread. The recorder and the preview drawer share the same
        // 180-degree transform. lastWatermark feeds the sameAs checks in the setters.
        spriteWidth = watermarkBitmap.getWidth();
        spriteHeight = watermarkBitmap.getHeight();

        watermarkBaseWidth = spriteWidth;
        watermarkBaseHeight = spriteHeight;

        // With a request of 300x100 px at density 2.0 the sprite becomes 150x50; without a request
        // it keeps the bitmap's pixel size.
        if (watermarkWidth > 0 && watermarkHeight > 0) {
            spriteHeight = pxToDp(watermarkHeight);
            spriteWidth = pxToDp(watermarkWidth);
        }

        DebugLog.log(TAG, "Video sprite : " + spriteWidth + " " + spriteHeight);

        if (watermarkProgram != null) {
            watermarkProgram.release();
            GLES20.glDeleteTextures(1, new int[]{watermarkTextureId}, 0);
        }
        watermarkProgram = new Texture2dProgram(ProgramType.TEXTURE_2D);
        watermarkSurface = new WatermarkSurface(spriteWidth, spriteHeight);
        watermarkDrawer = new SpriteRenderer(watermarkSurface);

        // The texture is made by the new program and shared by id with the recorder, so the
        // recorder and the preview draw the same GL texture.
        watermarkTextureId = watermarkProgram.createTextureObject();
        watermarkDrawer.setTexture(watermarkTextureId);
        watermarkProgram.setBitmap(watermarkBitmap, watermarkTextureId);
        recorder.setWatermarkTexture(watermarkTextureId);
        recorder.setWatermarkBitmap(watermarkBitmap);
        watermarkTransform = new SpriteRenderer.SpriteTransformBuilder().
                setOrigin(0, 0, 0).
                setPosition(x, y, z).
                setRotation(180.0f).
                build();
        recorder.setWatermarkTransform(watermarkTransform);
        watermarkDrawer.setTransform(watermarkTransform);
        watermarkCreated = true;
        DebugLog.log(TAG, "watermark created");
        lastWatermark = watermarkBitmap;
    }

    // --------------------- SDK MODE (MANAGER, CALLBACK) ---------------------

    public void initLogging(String token, String sesid, String appId, String playerId) {
        // Stores the identity values that every later sendLog copies into its message.
        this.logToken = token;
        this.logSessionId = sesid;
        this.logAppId = appId;
        this.logPlayerId = playerId;
    }

    public void setVideoId(String vid) {
        this.logVideoId = vid;
    }

    /**
     * Only stores the time when lock is true; with false the earlier start time, 0 at first, stays
     * in use for the Broadcasting duration.
     */
    public void logLiveEvent(long logStartTime, boolean lock) {
        if (lock)
            this.logStartTime = logStartTime;
    }

    /**
     * A new effect marks the recorder config as changed (restarting the encoder if recording),
     * flags the program rebuild for the next frame and queues a log action; repeating the current
     * effect does nothing.
     */
    public void setEffect(ProgramType type) {
        if (type != effectType) {
            effectType = type;
            markConfigChanged();
            effectChanged = true;
            log("Set effect: " + type);
        } else {
            DebugLog.log(TAG, "Same effect, returning");
        }
    }

    /**
     * Only stores the flag; onDrawFrame reads it every frame, drawing the watermark when true and
     * telling the recorder to disable it when false.
     */
    public void setWatermarkEnabled(boolean enable) {
        watermarkEnabled = enable;
        DebugLog.log(TAG, "setEnableWatermark = " + enable);
    }

    /**
     * Pauses rendering.
     */
    public void pause() {
        // Releases the SurfaceTexture and drops the frame renderer, so onSurfaceCreated must run
        // again before the next onDrawFrame, which uses surfaceTexture without a check. The
        // preview size goes back to -1 but lastPreviewWidth and lastPreviewHeight do not, so
        // setting the same size again does not raise previewSizeChanged.
        if (surfaceTexture != null) {
            DebugLog.log(TAG, "renderer pausing -- releasing SurfaceTexture");
            surfaceTexture.release();
            surfaceTexture = null;
        }

        if (frameRenderer != null) {
            frameRenderer.setEnabled(false);
            frameRenderer = null;
        }

        previewHeight = -1;
        previewWidth = -1;
    }

    /**
     * Stops the bandwidth test and removes pending bandwidth reports.
     */
    public void release() {
        // Detaches this renderer from the tester before stopping it, then drops any
        // reportBandwidth already posted but not yet run.
        if (bandwidthTester != null) {
            bandwidthTester.removeListener(this);
            bandwidthTester.stop();
        }
        handler.removeCallbacks(bandwidthTask);
    }

    /**
     * Alters the recording state.
     *
     * @param startTime start time passed to the recorder
     */
    public void setStartTime(long startTime) {
        // Only records the start time and sets the flag; the encoder is started by the next
        // onDrawFrame through the RECORDING_OFF case.
        recording = true;
        DebugLog.log(TAG, "changeRecordingState: True");
        this.startTime = startTime;
    }

    /**
     * Alters the recording state.
     */
    public void stopEncoding() {
        // Stopping takes two frames: RECORDING_ON becomes RECORDING_RESUMED on the first, and the
        // second calls recorder.stop and sets RECORDING_OFF; the third starts the bandwidth test
        // if needed.
        recording = false;
        DebugLog.log(TAG, "changeRecordingState: False");
    }

    /**
     * @param width incoming frame width
     * @param height incoming frame height
     */
    public void setPreviewSize(int width, int height) {
        // Orients the configured resolution to match the preview before the duplicate check, e.g.
        // a 1920x1080 preview turns a 720x1280 config into 1280x720; a square preview goes through
        // adaptPortrait. The adaption runs even when the size repeats.
        DebugLog.log(TAG, "setCameraPreviewSize: " + width + "x" + height);
        previewWidth = width;
        previewHeight = height;

        if (previewWidth > previewHeight)
            adaptLandscape();
        else
            adaptPortrait();

        if (previewWidth == lastPreviewWidth && previewHeight == lastPreviewHeight) {
            DebugLog.log(TAG, "Same camera preview size, returning");
            return;
        }

        lastPreviewWidth = previewWidth;
        lastPreviewHeight = previewHeight;
        previewSizeChanged = true;
    }

    /**
     * Sets up the effect program, the incoming texture and its SurfaceTexture.
     */
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // Reads recording from the recorder so a surface rebuilt mid-stream goes to
        // RECORDING_RESUMED, where the next frame hands the new EGL context to the recorder and
        // returns to RECORDING_ON. The new SurfaceTexture is passed to renderHandler as message
        // what 0 with the SurfaceTexture as obj.
        recording = recorder.isRecording();

        if (recording)
            recordingState = RECORDING_RESUMED;
        else
            recordingState = RECORDING_OFF;

        effectProgram = new Texture2dProgram(effectType);
        frameRenderer = new FrameRenderer(effectProgram);
        // The old watermark objects went with the old context.
        watermarkProgram = null;

        // Keeps the recorder's effect in step with the effect program just built for the preview.
        recorder.setEffect(effectType);

        // Set up the texture to be used with the camera preview
        incomingTextureId = frameRenderer.createTexture();
        surfaceTexture = new SurfaceTexture(incomingTextureId);

        renderHandler.sendMessage(
                renderHandler.obtainMessage(0, surfaceTexture)
        );

        DebugLog.log(TAG, "onSurfaceCreated");
        recorder.prepare();
    }

    /**
     * Stores the new surface dimensions and recreates the watermark.
     */
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // Runs on the GL thread, so the watermark sprite can be rebuilt here for the new size.
        // While recording the config is marked changed, which restarts the encoder on a later
        // frame; surfaceChanged lets the next frame apply a pending preview-size change.
        DebugLog.log(TAG, "onSurfaceChanged " + width + "x" + height);

        surfaceWidth = width;
        surfaceHeight = height;

        if (recording) markConfigChanged();
        if (watermarkBitmap != null)
            createWatermark(watermarkBitmap, watermarkX, watermarkY, watermarkZ);
        surfaceChanged = true;
    }

    /**
     * updates the current upstream value which will be sent to logging system
     */
    @Override
    public void onBandwidthUpdate(double upstream, double downstream) {
        // The formatter output must parse as an integer; on failure the previous upstreamBandwidth
        // is kept, and a report is posted either way.
        try {
            upstreamBandwidth = Integer.parseInt(BandwidthTester.BandwidthFormatter.format(upstream, true));
        } catch (Exception e) {
            DebugLog.error(TAG, "Exception upStream: " + e.getMessage());
        }
        handler.post(bandwidthTask);
    }

    /**
     * Draws the latest camera frame and the watermark.
     */
    public void onDrawFrame(GL10 unused) {
        // Frames are counted even when drawing is skipped, which getFps and the Ready/Error choice
        // in reportBandwidth rely on.
        fpsCounter.tick();

        // The program is rebuilt here because setEffect may run off the GL thread and only sets
        // the flag.
        if (effectChanged) {
            effectChanged = false;
            effectProgram = new Texture2dProgram(effectType);
            frameRenderer.setProgram(effectProgram);
        }

        // Latch the latest frame.  If there isn't anything new, we'll just re-use whatever
        // was there before.
        GLES20.glFinish();
        surfaceTexture.updateTexImage();

        // Recording: OFF starts the encoder, RESUMED rebinds the current EGL context and goes ON,
        // CONFIG_CHANGED reconfigures and drops to OFF so the next frame restarts. Not recording:
        // OFF starts the bandwidth test, ON goes to RESUMED, RESUMED stops the recorder,
        // CONFIG_CHANGED drops to OFF.
        if (recording) {
            switch (recordingState) {
                case RECORDING_OFF:
                    DebugLog.log(TAG, "ONLINE: START recording: ");
                    startEncoder();
                    break;
                case RECORDING_ON:
                    break;
                case RECORDING_RESUMED:
                    DebugLog.log(TAG, "ONLINE: on RECORDING_RESUMED");
                    eglContext = EGL14.eglGetCurrentContext();
                    recorder.setEglContext(eglContext);
                    recordingState = RECORDING_ON;
                    break;
                case RECORDER_CONFIG_CHANGED:
                    DebugLog.log(TAG, "ONLINE: on RECORDER_CONFIG_CHANGED");
                    recorder.reconfigure();
                    recordingState = RECORDING_OFF;
                    break;
            }
        } else {
            switch (recordingState) {
                case RECORDING_OFF:
                    startBandwidthTest();
                    break;
                case RECORDING_ON:
                    recordingState = RECORDING_RESUMED;
                    break;
                case RECORDING_RESUMED:
                    eglContext = EGL14.eglGetCurrentContext();
                    DebugLog.log(TAG, "OFFLINE: on RECORDING_RESUMED");
                    DebugLog.log(TAG, "OFFLINE: STOP recording");
                    recorder.stop();
                    recordingState = RECORDING_OFF;
                    DebugLog.log(TAG, "removed callback listener");
                    break;
                case RECORDER_CONFIG_CHANGED:
                    DebugLog.log(TAG, "OFFLINE: on RECORDER_CONFIG_CHANGED");
                    recordingState = RECORDING_OFF;
                    break;
            }
        }

        // Hand the incoming texture and its SurfaceTexture to the recorder.
        recorder.setIncomingTexture(incomingTextureId);
        recorder.setSurfaceTexture(surfaceTexture);

        if (previewWidth <= 0 || previewHeight <= 0) {
            DebugLog.log(TAG, "Drawing before incoming texture size set; skipping");
            return;
        }

        // The swap only happens on the first frame after onSurfaceChanged; if the preview size
        // changes later, previewSizeChanged waits for the next surface change. Example: left -540,
        // right 540, bottom -960, top 960 become left -960, right 960, bottom -540, top 540.
        if (previewSizeChanged && surfaceChanged) {
            // Swap the watermark projection bounds (left, right) with (bottom, top)
            savedLeft = left;
            savedRight = right;

            left = bottom;
            right = top;
            bottom = savedLeft;
            top = savedRight;

            DebugLog.log(TAG, "Drawing watermark coordinate: "
                    + left + "xx" + right + "xx" + bottom + "xx" + top
                    + "onSurfaceChanged=" + surfaceChanged
            );

            if (watermarkProgram != null)
                watermarkProgram.setTexSize(previewWidth, previewHeight);

            DebugLog.log(TAG, "mIncomingSizeUpdated = true");

            // The effect program gets the preview size too, keeping it in step with the watermark
            // program.
            frameRenderer.getProgram().setTexSize(previewWidth, previewHeight);
            previewSizeChanged = false;
        }
        // Cleared on every frame that reaches this point, whether or not a preview-size change was
        // pending.
        surfaceChanged = false;

        // Draw the video frame.
        surfaceTexture.getTransformMatrix(transformMatrix);
        frameRenderer.draw(incomingTextureId,
                transformMatrix,
                previewWidth,
                previewHeight,
                surfaceWidth,
                surfaceHeight);

        // Draw a watermark on top if needed.
        if (watermarkEnabled) {
            // Rebuilds a pending watermark first so a bitmap set since the last frame is drawn on
            // this one.
            refreshWatermark(watermarkBitmap, watermarkX, watermarkY, watermarkZ);
            // A recycled bitmap is neither rebuilt into nor drawn; the frame keeps only the video.
            if (watermarkBitmap != null && !watermarkBitmap.isRecycled()) {
                drawWatermark();
            } else {
                DebugLog.log(TAG, "bitmap recycled");
            }
        } else {
            recorder.setWatermarkEnabled(watermarkEnabled);
        }
    }

    /**
     * Frame rate from the counter ticked at the start of each onDrawFrame.
     */
    public float getFps() {
        return fpsCounter.getFps();
    }

    /**
     * The manager receives each new bitmap from the setters and its x and y from drawWatermark.
     */
    public WatermarkManager getWatermark() {
        return watermarkManager;
    }

    /**
     * Moves watermark
     *
     * @param x x
     * @param y y
     */
    public void moveWatermark(float x, float y) {
        // Places the projection so point (0,0) sits x pixels from the left and y from the top,
        // e.g. a 1080x1920 surface with x 100 and y 200 gives left -100, right 980, top 200,
        // bottom -1720. left changes only when the point lies within the surface; the other bounds
        // always change, and autoCenter is turned off.
        if (x <= surfaceWidth && y <= surfaceHeight)
            left = -x;

        right = surfaceWidth - x;
        top = y;
        bottom = -(surfaceHeight - y);
        autoCenter = false;
    }

    /**
     * Sets pending action
     *
     * @param action: action
     */
    public void log(String action) {
        // A second call before the next report replaces the first action, so only the latest is
        // sent.
        actionChanged = true;
        pendingAction = action;
        DebugLog.log(TAG, "changeMSHLoggingAction = true: " + action);
    }

    /**
     * Must be set before the first bandwidth report, which calls getRemainingFrames on it without
     * a check; startEncoder also passes it into the recorder config.
     */
    public void setRtmpStreamer(NetworkStats streamInfo) {
        this.streamInfo = streamInfo;
    }

    // --------------------- SDK MODE (MANAGER, CALLBACK) ---------------------

    // --------------------- SDK MODE (MANAGER, NO CALLBACK) ---------------------

    public List<ProgramType> getEffectList() {
        // Returns the list held by Texture2dProgram, not a copy made here.
        return Texture2dProgram.EFFECTS;
    }

    /**
     * Sets watermark from a text
     *
     * @param text      a text
     * @param fontSize  font size
     * @param textColor text color
     */
    public void setTextWatermark(String text, int fontSize, int textColor) {
        // Font sizes of 5 or less are rejected. A new bitmap is built on every call and compared
        // by pixel content with the last built sprite; it is skipped only when no size was
        // requested before either. Otherwise the size request is cleared and the rebuild flagged
        // for the next frame.
        if (text == null || fontSize <= 5) {
            DebugLog.log(TAG, "setTextWatermark: bad parameter");
            if (connectionListener != null)
                connectionListener.onStreamerListener(-5006);
            return;
        }

        watermarkBitmap = createTextBitmap(text, fontSize, textColor);
        if (lastWatermark != null && lastWatermark.sameAs(watermarkBitmap)
                && watermarkWidth == 0 && watermarkHeight == 0) {
            DebugLog.log(TAG, "Same watermark, returning");
            return;
        }

        // createTextBitmap returns the result of Bitmap.createBitmap; the else branch reports
        // through the listener.
        if (watermarkBitmap != null) {
            watermarkManager.setBitmap(watermarkBitmap);
            watermarkWidth = 0;
            watermarkHeight = 0;
            watermarkChanged = true;
            log("Change watermark");
            DebugLog.log(TAG, "setTextWatermark success: text: "
                    + text + " textSize: " + fontSize + " textColor: " + textColor);

            if (connectionListener != null)
                connectionListener.onStreamerListener(5007);

        } else {
            DebugLog.log(TAG, "text watermark: bitmap fail");
            if (connectionListener != null)
                connectionListener.onStreamerListener(-5007);
        }
    }

    /**
     * Sets watermark from a text, along with size
     *
     * @param text      a text
     * @param fontSize  font size
     * @param textColor text color
     * @param width     width of watermark resized
     * @param height    height of watermark resized
     */
    public void setTextWatermark(String text, int fontSize, int textColor, float width, float height) {
        // !(x > 0) also rejects NaN, which plain x <= 0 would let through. A repeat is skipped
        // only when both the content and the requested size match the current ones.
        if (text == null || fontSize <= 5 || !(height > 0) || !(width > 0)) {
            DebugLog.log(TAG, "setTextWatermark(WH): bad parameter");
            if (connectionListener != null)
                connectionListener.onStreamerListener(-5006);
            return;
        }

        watermarkBitmap = createTextBitmap(text, fontSize, textColor);
        if (lastWatermark != null && lastWatermark.sameAs(watermarkBitmap)
                && watermarkWidth == width && watermarkHeight == height) {
            DebugLog.log(TAG, "Same watermark, returning");
            return;
        }

        if (watermarkBitmap != null) {
            watermarkManager.setBitmap(watermarkBitmap);
            watermarkWidth = width;
            watermarkHeight = height;
            watermarkChanged = true;
            log("Change watermark");
            DebugLog.log(TAG, "setTextWatermark(WH) success: text: "
                    + text + " textSize: " + fontSize + " textColor: " + textColor);

            if (connectionListener != null)
                connectionListener.onStreamerListener(5007);
        } else {
            DebugLog.log(TAG, "text watermark: bitmap fail");
            if (connectionListener != null)
                connectionListener.onStreamerListener(-5007);
        }
    }

    /**
     * Sets watermark from an image
     *
     * @param bitmap bitmap
     */
    public void setBitmapWatermark(Bitmap bitmap) {
        // A repeat is skipped only when the content matches the last built sprite and no size was
        // requested; otherwise any earlier size request is dropped and the bitmap is drawn at its
        // pixel size.
        if (bitmap == null) {
            DebugLog.log(TAG, "setImageWatermark: bad parameter");
            if (connectionListener != null)
                connectionListener.onStreamerListener(-5006);
            return;
        }

        if (lastWatermark != null && lastWatermark.sameAs(bitmap)
                && watermarkWidth == 0 && watermarkHeight == 0) {
            DebugLog.log(TAG, "Same watermark, returning");
            return;
        }

        watermarkBitmap = bitmap;
        watermarkManager.setBitmap(watermarkBitmap);
        watermarkWidth = 0;
        watermarkHeight = 0;
        watermarkChanged = true;
        log("Change watermark");
        DebugLog.log(TAG, "setImageWatermark: success");

        if (connectionListener != null)
            connectionListener.onStreamerListener(5007);
    }

    /**
     * Sets watermark from an image, along with size
     *
     * @param bitmap bitmap
     * @param width  new width of an image
     * @param height new height of an image
     */
    public void setBitmapWatermark(Bitmap bitmap, float width, float height) {
        // The field takes the new bitmap before the repeat check, so a skipped call still leaves
        // it holding this bitmap; the requested pixel size is converted to dp when the sprite is
        // rebuilt.
        if (bitmap == null || !(width > 0) || !(height > 0)) {
            DebugLog.log(TAG, "setImageWatermark(WH): bad parameter");
            if (connectionListener != null)
                connectionListener.onStreamerListener(-5006);
            return;
        }
        watermarkBitmap = bitmap;

        if (lastWatermark != null && lastWatermark.sameAs(watermarkBitmap)
                && watermarkWidth == width && watermarkHeight == height) {
            DebugLog.log(TAG, "Same watermark, returning");
            return;
        }

        watermarkManager.setBitmap(watermarkBitmap);
        watermarkWidth = width;
        watermarkHeight = height;
        log("Change watermark");
        DebugLog.log(TAG, "setImageWatermark(WH): success");

        watermarkChanged = true;

        if (connectionListener != null)
            connectionListener.onStreamerListener(5007);
    }

    /**
     * Needs the effect program built in onSurfaceCreated; after setEffect, the value goes to the
     * old program until the next frame replaces it.
     */
    public void setLevelParam(int progress) {
        effectProgram.setLevelParam(progress);
    }

    /**
     * Resize water mark
     *
     * @param factor scale
     */
    public void setWatermarkSize(float factor) {
        // Adds the factor to both dimensions instead of scaling them, e.g. 200x80 with factor 10
        // gives 210x90, so the aspect ratio changes. Requires a sprite from createWatermark, which
        // also resets the base size on each rebuild.
        watermarkBaseWidth += factor;
        watermarkBaseHeight += factor;
        watermarkSurface.resize(watermarkBaseWidth, watermarkBaseHeight);
        DebugLog.log(TAG, "watermark resized: " + watermarkBaseWidth + "x" + watermarkBaseHeight);
    }

    // --------------------- SDK MODE (MANAGER, NO CALLBACK) ---------------------

    public void setCameraConfig(StreamConfig cameraConfig) {
        // While recording, the next frame reconfigures the recorder and the one after restarts the
        // encoder with this config.
        this.cameraConfig = cameraConfig;
        markConfigChanged();
    }

    public void setCameraFacing(int cameraId) {
        // Used only as the "cameraid" entry in bandwidth reports.
        this.cameraId = cameraId;
    }
}
