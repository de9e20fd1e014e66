/*
 * Runs a camera live stream as a bound Android service: a client binds through LocalBinder, calls
 * init with a FrameLayout and an RTMP url, then drives preview, stream settings, watermark and
 * start or stop calls on the returned instance. init builds the StreamConfig, a GLSurfaceView
 * drawn by a StreamRenderer, and two HandlerThreads for audio and the RTMP streamer, while
 * openCamera opens and configures the camera on an AsyncTask. startBroadcasting connects the
 * streamer, hands it to the renderer on the GL thread and starts audio capture and encoding with a
 * shared start time; stopBroadcasting or forceStop tear these down again. A lost connection enters
 * a one-second CountDownTimer loop in onReconnectStream that retries until the muxer reports a
 * connection or a retry limit is hit. Most outcomes reach the caller as integer codes through
 * OnInfoConnectionListener, and the iStreaming flag makes the settings refuse changes while live.
 */
package com.solvevia.mysohalivestreamsdk.livestreamCamera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.solvevia.mysohalivestreamsdk.audio.AudioEncoder;
import com.solvevia.mysohalivestreamsdk.camera.CameraErrorCallback;
import com.solvevia.mysohalivestreamsdk.camera.CameraProxy;
import com.solvevia.mysohalivestreamsdk.camera.RenderHandler;
import com.solvevia.mysohalivestreamsdk.camera.RenderHandler.SurfaceTextureHandler;
import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram;
import com.solvevia.mysohalivestreamsdk.manager.IMysohaLivestream;
import com.solvevia.mysohalivestreamsdk.manager.OnInfoConnectionListener;
import com.solvevia.mysohalivestreamsdk.network.NetworkStats;
import com.solvevia.mysohalivestreamsdk.network.RTMPMuxer;
import com.solvevia.mysohalivestreamsdk.network.RtmpEventHandler;
import com.solvevia.mysohalivestreamsdk.network.RtmpStreamerImpl;
import com.solvevia.mysohalivestreamsdk.network.StreamEventListener;
import com.solvevia.mysohalivestreamsdk.renderer.AudioHandler;
import com.solvevia.mysohalivestreamsdk.renderer.EncoderChecker;
import com.solvevia.mysohalivestreamsdk.renderer.StreamRecorder;
import com.solvevia.mysohalivestreamsdk.renderer.StreamRenderer;
import com.solvevia.mysohalivestreamsdk.utils.DebugLog;
import com.solvevia.mysohalivestreamsdk.utils.DeviceUtils;
import com.solvevia.mysohalivestreamsdk.utils.Resolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the surface-texture and frame callbacks for the GL preview, the stream and RTMP event
 * callbacks, and touch handling for the watermark; one instance holds the stream state, while the
 * camera proxy and the recorder are static and so shared by every instance.
 */
public class LiveBroadcaster extends Service implements
        SurfaceTextureHandler,
        SurfaceTexture.OnFrameAvailableListener,
        StreamEventListener,
        View.OnClickListener,
        View.OnTouchListener,
        RtmpEventHandler {

  static final String TAG = LiveBroadcaster.class.getSimpleName();
  GLSurfaceView glView;
  /**
   * Static, so every instance shares one recorder; init hands it to the renderer and
   * stopBroadcasting polls it until it stops running.
   */
  private static StreamRecorder sStreamRecorder = new StreamRecorder();
  /**
   * Camera-supported sizes sorted by configureCameraParameters with the tallest first; the camera
   * error callback removes a failing size from it.
   */
  private ArrayList<Resolution> mPreviewResolutionList;
  /**
   * Filled only by getPreviewResolutionList for the chosen aspect ratio and replaced by an empty
   * list whenever the camera is configured; setStreamResolutions accepts only sizes listed here.
   */
  private ArrayList<Resolution> mRecommendedResolutionList;
  /**
   * Built as an RtmpStreamerImpl in init on its own looper; stays null when the camera checks
   * fail, which the start, record and reconnect paths test for.
   */
  NetworkStats iRtmpStreamer;
  /**
   * Sample rate in Hz, read when audio capture starts, so setAudioQuality affects only the next
   * start or reconnect.
   */
  private int iAudioSampleRate = 44100;
  private AudioEncoder mAudioEncoder;
  private final IBinder iBinder = new LocalBinder();
  /**
   * Rebuilt by initResolutions from the seven standard sizes, smallest first.
   */
  private static ArrayList<Resolution> standardResolutionList = new ArrayList<>();
  private WindowManager windowManager;
  /**
   * Front by default; init switches it to back when asked, openCamera may fall back to back, and
   * changeCamera toggles it.
   */
  private int currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
  /**
   * The size the camera preview uses, read back from the parameters after configuring; the layout,
   * the renderer size and the encoder test depend on it.
   */
  private Resolution previewResolution;
  private Context mContext;

  /**
   * Audio thread at audio priority and the RTMP streamer's thread, both created by init after the
   * camera open has started and ended with quitSafely in onDestroy.
   */
  private HandlerThread audioHandlerThread;
  private HandlerThread rtmpDependentHandlerThread;
  private ConnectivityManager connectivityManager;
  /**
   * Built with this instance as its SurfaceTextureHandler; released in onDestroy.
   */
  private RenderHandler surfaceManager;
  /**
   * Handler on the audio thread; startAudio begins capture and MSG_STOP ends it.
   */
  private AudioHandler audioHandler;
  /**
   * Used only by muteOtherMusic; null before init.
   */
  private AudioManager audioManager;
  /**
   * Tracks whether muteOtherMusic currently holds audio focus, so the next call knows which way to
   * toggle.
   */
  private boolean isOtherMusicMuted = false;
  /**
   * Reopen attempts that returned true during the current loss; compared with the maximum and
   * reset when the muxer reports a connection.
   */
  private int currentReconnectCount = 0;
  /**
   * Bumped on each reconnect-loop tick and compared with the timeout; a nonzero value also tells
   * notifyCloseSuccess that a close came from the reconnect loop.
   */
  private int reconnectTimeout = 0;
  /**
   * Set by setEnableWaterMark; while false onTouch passes every event on.
   */
  private boolean isWaterMarkShowing = false;

  /**
   * Static and volatile because background AsyncTasks and the GL thread replace or release it
   * while the main thread reads it.
   */
  private static volatile CameraProxy sCameraProxy;
  /**
   * True after releaseCamera drops a proxy and false once a new one is being opened; resumePreview
   * reopens only while it is true.
   */
  private static volatile boolean sCameraReleased;

  /**
   * Touch position of the current event, refreshed before each action is handled.
   */
  private float mDownTouchX;
  private float mDownTouchY;
  /**
   * Watermark position captured with each event for the hit test on the down action.
   */
  private float mObjectWatermarkX;
  private float mObjectWatermarkY;
  /**
   * Set when a touch lands on the watermark; only then do move events drag or resize it.
   */
  private boolean mFirstFingerTouch;
  /**
   * Millisecond clock values at start and stop; their difference becomes the dur value of the stop
   * event.
   */
  private long timeBroadcast = 0;
  private long timeStopBroadcast = 0;
  /**
   * Caller-supplied log fields; must be non-empty before startBroadcasting, and both the start and
   * stop events are built from it.
   */
  private Map<String, String> livestreamExtraValues = new HashMap<>();
  private boolean mSecondFingerTouch = false;
  /**
   * Current resize step from the two-finger gesture; it also widens the area the down hit test
   * accepts.
   */
  private float mDeltaSize = 0;
  private float mFirstFingerTouchX;
  private float mFirstFingerTouchY;
  private float mSecondFingerTouchX;
  private float mSecondFingerTouchY;
  private String androidId = "";

  private OnInfoConnectionListener infoConnectionListener;
  /**
   * Focus changes are only logged; losing focus does not pause capture or streaming.
   */
  private AudioManager.OnAudioFocusChangeListener afChangeListener = focusChange -> {
    switch (focusChange) {
      case AudioManager.AUDIOFOCUS_GAIN:
        DebugLog.info(TAG, "AUDIO FOCUS_GAIN");
        break;
      case AudioManager.AUDIOFOCUS_LOSS:
        DebugLog.error(TAG, "AUDIO FOCUS_LOSS");
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
        DebugLog.error(TAG, "AUDIO FOCUS_LOSS_TRANSIENT");
        break;
      case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        DebugLog.error(TAG, "AUDIO FOCUS_LOSS_TRANSIENT_CAN_DUCK");
        break;
    }
  };
  /**
   * Taken from the videoId key of the extra values and forwarded to the renderer.
   */
  private String videoId = "";
  /**
   * Preferred preview size chosen by configureCameraParameters before the parameters are applied.
   */
  private Resolution resolutionRequest;
  /**
   * Standard sizes in landscape form created by initResolutions; the bitrate tables match them in
   * either orientation, and they stay null until onCreate has run.
   */
  private Resolution resolution240p;
  private Resolution resolution360p;
  private Resolution resolution480p;
  private Resolution resolution720p;
  private Resolution resolution1080p;
  private Resolution resolution1440p;
  private Resolution resolution2160p;
  /**
   * Largest camera size after the sort; setStreamResolutions rejects listed sizes beyond it and
   * treats null as not yet configured.
   */
  private Resolution maxPreviewResolution;
  /**
   * Mirrors the stored encoder test result after each camera open.
   */
  private boolean isHasEncoder;
  /**
   * Holds url, resolution, bitrate, frame rate and reconnect limits; created in init, so getters
   * return defaults and setters do nothing or fail before init.
   */
  StreamConfig configStream;

  /**
   * Read by doAdaptive when a stream starts; setEnableAutoAdaptiveStream changes it only while not
   * live.
   */
  private boolean adaptiveMode = false;

  /**
   * Bitrate bounds in bits per second set by updateBitrateRange from the stream size; left
   * unchanged when the size is not one of the standard ones.
   */
  int bitRateMin;
  int bitRateMax;

  /**
   * True from a successful RTMP connect until stopBroadcasting or a failed audio start clears it.
   */
  private boolean isConnectionOpened = false;
  /**
   * Set through setEnableSaveFile; startBroadcasting starts recording when true, and stopRecording
   * reports a failed stop only when true.
   */
  private boolean isRecord;
  /**
   * Chosen by getPreviewResolutionList and used by setLayoutSize to size the preview view.
   */
  private IMysohaLivestream.MSHAspectRatio aspectRatioHolder =
          IMysohaLivestream.MSHAspectRatio.RATIO_FULL;

  /**
   * CAMERA_ERROR_SERVER_DIED drops the size in use from the list and switches to the first
   * remaining entry, the largest by the sort order. The work is posted to the main looper because
   * the error callback does not arrive there.
   */
  private CameraErrorCallback cameraErrorListener = (error, camera) -> {
    DebugLog.error(TAG, "Camera callback listener, error: " + error);
    if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
      Handler mainHandler = new Handler(getApplicationContext().getMainLooper());
      mainHandler.post(new Runnable() {
        @Override
        public void run() {

          Resolution wrongOne = previewResolution;
          renderer.log("Camera error: " + Camera.CAMERA_ERROR_SERVER_DIED + ", size: " + wrongOne);

          mPreviewResolutionList.remove(wrongOne);
          // setPreviewResolution refuses while live and only reports -7, so this switch takes
          // effect only when no stream is running.
          setPreviewResolution(mPreviewResolutionList.get(0));

          DebugLog.error(TAG,
                  "Automatic switch to new preview, size: " + mPreviewResolutionList.get(0).width
                          + "x"
                          + mPreviewResolutionList.get(0).height);
        }
      });
    }
  };

  /**
   * Created in init; almost every public call dereferences it, so init must run first.
   */
  StreamRenderer renderer;

  /**
   * True while live; the setters for url, bitrate, frame rate, resolution, preview size and
   * adaptive mode refuse while it is set.
   */
  private boolean iStreaming = false;

  /**
   * Starts file recording on the streamer, which needs a live stream; reports 5022 on success and
   * -5022 for a missing streamer, a stream that is not live or a failed start. startBroadcasting
   * calls it when isRecord is set.
   */
  private boolean startRecording() {
    if (iRtmpStreamer != null) {
      if (iStreaming) {
        if (iRtmpStreamer.startRecord()) {
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(5022);
          }
          return true;
        } else {
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(-5022);
          }
          return false;
        }
      } else {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-5022);
        }
        DebugLog.error(TAG, "startRecording while isBroadcasting false");
        return false;
      }
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5022);
      }
      DebugLog.error(TAG, "startRecording while iRtmpStreamer null");
      return false;
    }
  }

  /**
   * Reports 5023 on success; a failed stop reports -5023 only when saving to file was enabled,
   * while a missing streamer reports -5023 in every case.
   */
  private boolean stopRecording() {
    if (iRtmpStreamer != null) {
      if (iRtmpStreamer.stopRecord()) {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5023);
        }
        return true;
      } else {
        if (infoConnectionListener != null && isRecord) {
          infoConnectionListener.onStreamerListener(-5023);
        }
        return false;
      }
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5023);
      }
      DebugLog.error(TAG, "stopRecording while iRtmpStreamer null");
      return false;
    }
  }

  /**
   * Runs on configuration changes: it re-aims the preview rotation, resizes the view and renderer,
   * then restarts any open stream through restartStream; without an open camera nothing happens.
   */
  private void handleOrientationChange() {
    if (sCameraProxy != null) {
      sCameraProxy.setDisplayOrientation(computeDisplayOrientation());
      updateRendererPreviewSize();
      renderer.log("Orientation changed: " + computeDisplayOrientation());
      restartStream();
    }
  }

  /**
   * Sets only the stream size; unlike applyOrientedResolution it neither swaps width and height
   * nor changes the bitrate.
   */
  private void applyStreamResolution(Resolution resolutionStream) {
    configStream.setResolution(resolutionStream);
  }

  /**
   * Rebuilds the seven landscape sizes from 426x240 to 3840x2160 that the bitrate tables compare
   * against; onCreate calls it before any resolution field is read, and changeCamera calls it
   * again.
   */
  private void initResolutions() {
    standardResolutionList = new ArrayList<>();
    resolution240p = new Resolution(426, 240);
    standardResolutionList.add(resolution240p);
    resolution360p = new Resolution(640, 360);
    standardResolutionList.add(resolution360p);
    resolution480p = new Resolution(854, 480);
    standardResolutionList.add(resolution480p);
    resolution720p = new Resolution(1280, 720);
    standardResolutionList.add(resolution720p);
    resolution1080p = new Resolution(1920, 1080);
    standardResolutionList.add(resolution1080p);
    resolution1440p = new Resolution(2560, 1440);
    standardResolutionList.add(resolution1440p);
    resolution2160p = new Resolution(3840, 2160);
    standardResolutionList.add(resolution2160p);
  }

  /**
   * Uses the active network info; false when init has not set the connectivity manager or no
   * network is connected.
   */
  private boolean isNetworkConnected() {
    NetworkInfo networkInfo = null;
    if (connectivityManager != null) {
      networkInfo = connectivityManager.getActiveNetworkInfo();
    }
    return networkInfo != null && networkInfo.isConnected();
  }

  /**
   * Only acts while a connection opened by startBroadcasting has not been stopped. It waits about
   * one second after stopping, then opens a fresh stream if neither the streamer nor the muxer
   * reports a connection, and calls start() otherwise.
   */
  private void restartStream() {
    if (isConnectionOpened) {
      stopBroadcasting();
      new CountDownTimer(1000, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
          DebugLog.debug(TAG, "onTick: isConnect status: " + isConnected());
        }

        @Override
        public void onFinish() {
          DebugLog.debug(TAG,
                  "onFinish: isConnect status: " + isConnected() + " - RTMP muxer: " + RTMPMuxer
                          .isConnected());
          if (!isConnected() && RTMPMuxer.isConnected() == 0) {
            startNewStream();
          } else {
            // Inside the timer, start() resolves to CountDownTimer.start, so this re-arms the
            // one-second wait and checks again while a connection is still reported.
            start();
          }
        }
      }.start();
    }
  }

  /**
   * Runs startBroadcasting on a background thread with a progress bar shown meanwhile, then copies
   * the result into iStreaming and reports 1 or -1 on the main thread.
   */
  private void startNewStream() {
    new AsyncTask<String, String, Boolean>() {
      ContentLoadingProgressBar progressBar;

      @Override
      protected void onPreExecute() {
        progressBar = new ContentLoadingProgressBar(mContext);
        progressBar.show();
      }

      @Override
      protected Boolean doInBackground(String... strings) {
        // startBroadcasting posts its own listener calls to the main looper, which lets it run
        // here off the UI thread.
        return startBroadcasting();
      }

      @Override
      protected void onPostExecute(Boolean result) {
        progressBar.hide();
        iStreaming = result;
        if (result) {
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(1);
          }
          DebugLog.debug(TAG, "Start new stream success");
        } else {
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(-1);
          }
          DebugLog.debug(TAG, "Start new stream fail");
        }
      }
    }.execute();
  }

  /**
   * Maps the configured stream size, matched in either orientation, to a min and max bitrate in
   * bits per second. For 480x854 the swapped test against 854x480 matches, giving 500000 to
   * 2000000. Sizes outside the seven standard ones keep the previous bounds.
   */
  private void updateBitrateRange() {
    if (configStream != null) {
      Resolution size = configStream.getResolution();
      if ((size.width == resolution240p.width && size.height == resolution240p.height) || (
              size.width == resolution240p.height && size.height == resolution240p.width)) {
        bitRateMin = 300000;
        bitRateMax = 700000;
        DebugLog.debug(TAG, "currentMinBitrate: " + bitRateMin);
        DebugLog.debug(TAG, "currentMaxBitrate: " + bitRateMax);
      } else if ((size.width == resolution360p.width && size.height == resolution360p.height) || (
              size.width == resolution360p.height && size.height == resolution360p.width)) {
        bitRateMin = 400000;
        bitRateMax = 1000000;
        DebugLog.debug(TAG, "currentMinBitrate: " + bitRateMin);
        DebugLog.debug(TAG, "currentMaxBitrate: " + bitRateMax);
      } else if ((size.width == resolution480p.width && size.height == resolution480p.height) || (
              size.width == resolution480p.height && size.height == resolution480p.width)) {
        bitRateMin = 500000;
        bitRateMax = 2000000;
        DebugLog.debug(TAG, "currentMinBitrate: " + bitRateMin);
        DebugLog.debug(TAG, "currentMaxBitrate: " + bitRateMax);
      } else if ((size.width == resolution720p.width && size.height == resolution720p.height) || (
              size.width == resolution720p.height && size.height == resolution720p.width)) {
        bitRateMin = 1500000;
        bitRateMax = 4000000;
        DebugLog.debug(TAG, "currentMinBitrate: " + bitRateMin);
        DebugLog.debug(TAG, "currentMaxBitrate: " + bitRateMax);
      } else if ((size.width == resolution1080p.width && size.height == resolution1080p.height) || (
              size.width == resolution1080p.height && size.height == resolution1080p.width)) {
        bitRateMin = 3000000;
        bitRateMax = 6000000;
        DebugLog.debug(TAG, "currentMinBitrate: " + bitRateMin);
        DebugLog.debug(TAG, "currentMaxBitrate: " + bitRateMax);
      } else if ((size.width == resolution1440p.width && size.height == resolution1440p.height)
              || (size.width == resolution1440p.height && size.height == resolution1440p.width)) {
        bitRateMin = 6000000;
        bitRateMax = 13000000;
        DebugLog.debug(TAG, "currentMinBitrate: " + bitRateMin);
        DebugLog.debug(TAG, "currentMaxBitrate: " + bitRateMax);
      } else if ((size.width == resolution2160p.width && size.height == resolution2160p.height)
              || (size.width == resolution2160p.height && size.height == resolution2160p.width)) {
        bitRateMin = 13000000;
        bitRateMax = 34000000;
        DebugLog.debug(TAG, "currentMinBitrate: " + bitRateMin);
        DebugLog.debug(TAG, "currentMaxBitrate: " + bitRateMax);
      }
    }
  }

  /**
   * Adaptive bitrate timer; non-null only between a start with adaptive mode on and the next stop,
   * which cancels it.
   */
  private Timer timer = null;

  /**
   * With adaptive mode on, runs an AdaptiveBitrateTask on a new Timer at once and then every 500
   * ms; called after each successful start or reconnect.
   */
  private void doAdaptive() {
    if (adaptiveMode) {
      timer = new Timer();
      timer.schedule(new AdaptiveBitrateTask(this), 0, 500);
    }
  }

  /**
   * Reopens the RTMP connection after a loss and restarts audio capture and encoding with a new
   * start time shared with the renderer. Unlike startBroadcasting it skips the encoder,
   * extra-values and url checks and does not set isConnectionOpened, lock orientation or start
   * recording. Returns iStreaming, so a call while already live also returns true. No network
   * reports 1111 then -40; a missing or released camera reports 1111 then -10.
   */
  private boolean onStartReconnect() {
    DebugLog.debug(TAG, "onStartReconnect: " + reconnectTimeout + "/" + configStream.getTimeoutReconnect());
    if (!iStreaming) {
      if (!isNetworkConnected()) {
        DebugLog.debug(TAG, "Reconnect: There is no active network connection");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(1111);
          infoConnectionListener.onStreamerListener(-40);
        }
        return false;
      }
      if (sCameraProxy == null || sCameraProxy.isReleased()) {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(1111);
          infoConnectionListener.onStreamerListener(-10);
        }

        DebugLog.debug(TAG, "Reconnect: Camera should be opened before calling this function");
        return false;
      }

      try {
        if (iRtmpStreamer.connect(configStream.getUrl())) {
          long timeStart = System.currentTimeMillis();
          // Renderer fields are set on the GL thread through queueEvent; the same timeStart goes
          // to the audio encoder, so both tracks share one base time.
          glView.queueEvent(() -> {
            renderer.setRtmpStreamer(iRtmpStreamer);
            renderer.setStartTime(timeStart);
          });
          // Buffer sized for stereo 16-bit PCM at the current sample rate.
          int minBufferSize = AudioRecord.getMinBufferSize(iAudioSampleRate,
                  AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
          audioHandler.startAudio(iRtmpStreamer, iAudioSampleRate, minBufferSize);
          mAudioEncoder = new AudioEncoder(iAudioSampleRate, timeStart, audioHandler, mContext,
                  infoConnectionListener);
          mAudioEncoder.start();
          iStreaming = true;

          doAdaptive();
          DebugLog.debug(TAG, "Reconnect: Open connection success " + configStream.getUrl());
        } else {
          DebugLog.debug(TAG, "Reconnect: Open connection fail " + configStream.getUrl());
        }
      } catch (Exception e) {
        DebugLog.error(TAG, "Exception try reconnect: " + e.getMessage());
      }
    } else {
      DebugLog.debug(TAG, "Call reconnect when stream already started");
    }
    return iStreaming;
  }

  /**
   * Pins the Activity to an orientation while live, keyed on the camera display orientation from
   * computeDisplayOrientation: 0 requests landscape, 90 portrait and 180 reverse landscape, and
   * any other value pins nothing. For a back camera mounted at 90 with the display at rotation 0
   * the value is 90, so portrait is requested. Only an Activity context can be pinned.
   */
  private void lockOrientation() {
    if (mContext != null) {
      if (mContext instanceof Activity) {
        int currentRotation = computeDisplayOrientation();
        if (currentRotation == 0) {
          ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        if (currentRotation == 90) {
          ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (currentRotation == 180) {
          ((Activity) mContext)
                  .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
      } else {
        DebugLog.debug(TAG, "Lock screen fail: not in Activity");
      }
    } else {
      DebugLog.debug(TAG, "Lock screen fail: context null");
    }
  }

  /**
   * Lets the Activity rotate freely again; stopBroadcasting calls it during teardown.
   */
  private void unlockOrientation() {
    if (mContext instanceof Activity) {
      ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      DebugLog.debug(TAG, "releaseLockOrientations");
    } else {
      DebugLog.debug(TAG, "releaseLockOrientations fail: not in Activity");
    }
  }

  /**
   * Stops a live stream without the full stopBroadcasting teardown: no recording stop, no wait for
   * the recorder, no orientation unlock and no stop event, and isConnectionOpened keeps its value.
   * The reconnect loop calls it when the muxer reports no connection.
   */
  private void forceStop() {
    if (iStreaming) {
      glView.queueEvent(new Runnable() {
        @Override
        public void run() {
          renderer.stopEncoding();
        }
      });
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
      if (mAudioEncoder != null) {
        mAudioEncoder.stopEncoding();
      }
      if (audioHandler != null) {
        // Both stop paths send MSG_STOP to the audio handler.
        audioHandler.sendEmptyMessage(AudioHandler.MSG_STOP);
      }
      // The recorder is stopped directly here rather than polled as in stopBroadcasting.
      sStreamRecorder.stop();
      iStreaming = false;
    }
    DebugLog.debug(TAG, "Force stop");
  }

  /**
   * Sizes the view for the current aspect ratio and gives the renderer the preview size, swapped
   * to height by width when the display is at rotation 0 or 180. For a 1920x1080 preview at
   * rotation 0 the renderer gets 1080x1920. Renderer calls go through queueEvent so they run on
   * the GL thread.
   */
  private void updateRendererPreviewSize() {
    if (previewResolution != null) {
      setLayoutSize(previewResolution.width, previewResolution.height);
      if (mContext instanceof Activity) {
        int rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
          glView.queueEvent(() -> renderer.setPreviewSize(previewResolution.height, previewResolution.width));
          DebugLog.debug(TAG,
                  "setRendererPreviewSize: " + previewResolution.height + "x"
                          + previewResolution.width);
        } else {
          glView.queueEvent(() -> renderer.setPreviewSize(previewResolution.width, previewResolution.height));
          DebugLog.debug(TAG,
                  "setRendererPreviewSize: " + previewResolution.width + "x"
                          + previewResolution.height);
        }
      } else {
        // Without an Activity the rotation comes from the WindowManager fetched in init.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
          glView.queueEvent(() -> renderer.setPreviewSize(previewResolution.height, previewResolution.width));
          DebugLog.debug(TAG,
                  "setRendererPreviewSize: " + previewResolution.height + "x"
                          + previewResolution.width + " (not in activity)");
        } else {
          glView.queueEvent(() -> renderer.setPreviewSize(previewResolution.width, previewResolution.height));
          DebugLog.debug(TAG, "setRendererPreviewSize: " + previewResolution.width + "x"
                  + previewResolution.height + " (not in activity)");
        }
      }
    } else {
      DebugLog.debug(TAG, "setRendererPreviewSize: previewSize null");
    }
  }

  /**
   * Checks camera and microphone permissions and hardware, then opens the camera on an AsyncTask
   * and returns true at once; true only means the open was started, and the outcome arrives later
   * through the listener as -13, -10 or -30, or through the preview being shown. Missing camera
   * permission reports -11, missing microphone permission -20 and no microphone hardware -21.
   */
  @SuppressLint("StaticFieldLeak")
  private boolean openCamera(int facing) {
    if (!isCameraPermissionGranted()) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-11);
      }
      DebugLog.debug(TAG, "Camera permission is required");
      return false;
    }

    if (!isAudioPermissionGranted()) {

      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-20);
      }
      DebugLog.debug(TAG, "Microphone permission is required");
      return false;
    }

    if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT && !mContext.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
      renderer.log("Front camera not found");
      DebugLog.debug(TAG, "Device doesn't support front camera, change to rear camera");
      // Without a front camera the request falls back to the back camera instead of failing.
      facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    boolean hasMicro = mContext.getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    if (!hasMicro) {
      DebugLog.debug(TAG, "Device doesn't support micro");
      renderer.log("Microphone not found");
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-21);
      }
      return false;
    }

    // Stored before the task runs, so the execute call below passes the possibly adjusted facing.
    currentCameraFacing = facing;
    // The view stays hidden until onPostExecute has a configured camera.
    glView.setVisibility(View.GONE);
    new AsyncTask<Integer, Void, Camera.Parameters>() {

      @Override
      protected void onPreExecute() {

      }

      @Override
      protected Camera.Parameters doInBackground(Integer... integers) {
        Camera.Parameters parameters = null;
        DebugLog.debug(TAG, "--- releaseCamera call in doInBackground --- ");
        // Any earlier camera is released first, since only one proxy is kept in the static field.
        releaseCamera();
        sCameraReleased = false;
        try {
          int tries = 0;
          // Tries up to four opens, sleeping one second after each failed attempt including the
          // last; the test ++tries <= 3 allows attempts with tries at 0, 1, 2 and 3.
          do {
            sCameraProxy = new CameraProxy(integers[0]);
            sCameraProxy.setErrorCallback(cameraErrorListener);

            if (sCameraProxy.isOpened()) {
              break;
            }

            Thread.sleep(1000);
          } while (++tries <= 3);

          if (sCameraProxy.isOpened()) {
            DebugLog.debug(TAG, "--- Camera opened --- ");

            parameters = sCameraProxy.getParameters();
            if (parameters != null) {
              configureCameraParameters(parameters);
              // An encoder state of -1 means untested: a trial encode at the chosen preview size,
              // bitrate and frame rate runs and its result is stored, so later opens skip the test
              // and report 13 instead.
              if (DeviceUtils.getEncoderState(mContext) == -1) {
                boolean testResult = EncoderChecker.isEncoderWorking(previewResolution.width,
                        previewResolution.height, configStream.getBitrate(), configStream.getFrameRate());
                DeviceUtils.setEncoderState(mContext, testResult);
              } else {
                DebugLog.debug(TAG, "Encoder tested");
                if (infoConnectionListener != null) {
                  infoConnectionListener.onStreamerListener(13);
                }
              }
            }
          } else {
            sCameraProxy = null;
            DebugLog.debug(TAG, "--- Open camera failed --- ");
            if (infoConnectionListener != null) {
              infoConnectionListener.onStreamerListener(-13);
            }
          }
        } catch (Exception e) {
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(-13);
          }
          DebugLog.error(TAG, "Exception when try to get camera parameters: " + e.getMessage());
        }
        return parameters;
      }

      @Override
      protected void onPostExecute(Camera.Parameters parameters) {
        // If the Activity is finishing when the open completes, the fresh camera is released
        // instead of shown.
        if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
          releaseCamera();
          // don't start anything in that case
        } else if (sCameraProxy != null && parameters != null) {
          glView.setVisibility(View.VISIBLE);
          glView.onResume();

          updateRendererPreviewSize();
          renderer.setCameraFacing(currentCameraFacing);

          // Any state other than 1, including a failed test, marks the device as without a working
          // encoder; startBroadcasting checks the same stored state and refuses.
          if (DeviceUtils.getEncoderState(mContext) != 1) {
            DebugLog.error(TAG, "encoder does not work");
            if (infoConnectionListener != null) {
              infoConnectionListener.onStreamerListener(-30);
            }
            isHasEncoder = false;
            renderer.log("Encoder does not work");
          } else {
            isHasEncoder = true;
          }
        } else {
          DebugLog.error(TAG, "Camera not running properly");
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(-10);
          }
        }
      }
    }.execute(currentCameraFacing);
    return true;
  }

  /**
   * Releases and clears the shared proxy and marks the camera released; release errors are logged
   * and not rethrown, and with no proxy nothing changes.
   */
  private void releaseCamera() {
    try {
      if (sCameraProxy != null) {
        DebugLog.debug(TAG, "releaseCamera, stop preview");
        sCameraProxy.release();
        sCameraProxy = null;
        sCameraReleased = true;
        DebugLog.debug(TAG, "-- camera released --");
      }
    } catch (Exception e) {
      DebugLog.error(TAG, "Exception when try to release camera: " + e.getMessage());
    }
  }

  /**
   * Runs on the camera AsyncTask thread: it sorts the supported sizes, records the largest, picks
   * a preferred preview size, an fps range, continuous video focus and stabilization when offered,
   * applies them and reads back previewResolution. The recommended list is replaced by an empty
   * one here, so getPreviewResolutionList has to be called again after each camera open.
   */
  private void configureCameraParameters(Camera.Parameters parameters) {
    List<Camera.Size> sizePreview = parameters.getSupportedPreviewSizes();
    if (sizePreview == null) {
      sizePreview = parameters.getSupportedVideoSizes();
    }
    // Sorts by height descending, then by width ascending within one height. For 1280x720,
    // 1920x1080, 640x480 and 960x720 the order becomes 1920x1080, 960x720, 1280x720, 640x480, so
    // the first entry is 1920x1080.
    Collections.sort(sizePreview, (size1, size2) -> {
      if (size1.height == size2.height) {
        return Integer.compare(size1.width, size2.width);
      }
      return size1.height < size2.height ? 1 : -1;
    });

    maxPreviewResolution = new Resolution(sizePreview.get(0).width, sizePreview.get(0).height);

    DebugLog.debug(TAG, "Max resolution: " + maxPreviewResolution);

    mPreviewResolutionList = new ArrayList<>();
    mRecommendedResolutionList = new ArrayList<>();
    resolutionRequest = null;

    // After this loop resolutionRequest is the last, smallest entry, the fallback when neither
    // preferred size exists.
    for (int i = 0; i < sizePreview.size(); i++) {
      Camera.Size size = sizePreview.get(i);
      Resolution r = new Resolution(size.width, size.height);
      mPreviewResolutionList.add(r);
      resolutionRequest = r;
    }

    // Set that to default resolution, 720p
    for (int i = 0; i < mPreviewResolutionList.size(); i++) {
      // A 1280x720 entry replaces the fallback when the camera offers it.
      Resolution r = mPreviewResolutionList.get(i);
      if (r.width == 1280 && r.height == 720) {
        resolutionRequest = r;
      }
    }
    // Set that to default resolution, 1080p
    for (int i = 0; i < mPreviewResolutionList.size(); i++) {
      // Runs after the 720p pass, so 1920x1080 wins over 1280x720 when both are supported.
      Resolution r = mPreviewResolutionList.get(i);
      if (r.width == 1920 && r.height == 1080) {
        resolutionRequest = r;
      }
    }

    // The camera API gives fps ranges in thousandths of a frame per second, so 30 fps becomes a
    // requested range of 30000 to 30000.
    int selectedFps = configStream.getFrameRate() * 1000;
    int[] mSelectedFpsRange = new int[2];
    mSelectedFpsRange[0] = selectedFps;
    mSelectedFpsRange[1] = selectedFps;
    List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
    //find out the best fps range for our requirement
    int[] bestFpsRange = findBestFpsRange(supportedPreviewFpsRanges, mSelectedFpsRange);
    parameters.setPreviewFpsRange(bestFpsRange[0], bestFpsRange[1]);
    DebugLog.debug(TAG, "FPS range: " + bestFpsRange[0] + ":" + bestFpsRange[1]);

    // resolutionRequest is an entry of the list itself, so indexOf finds it; the last index is
    // kept only when it is null.
    int mSelectedIndex = mPreviewResolutionList.size() - 1;
    if (resolutionRequest != null) {
      mSelectedIndex = mPreviewResolutionList.indexOf(resolutionRequest);
    }

    if (mSelectedIndex >= 0) {
      Resolution resolution = mPreviewResolutionList.get(mSelectedIndex);
      parameters.setPreviewSize(resolution.width, resolution.height);
      DebugLog.debug(TAG, "parameters.setPreviewSize: " + resolution.width + ":" + resolution.height);
      parameters.setRecordingHint(true);
    }

    List<String> supportedFocusModes = parameters.getSupportedFocusModes();
    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
      parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    // Display orientation is set on the camera before the parameters are applied.
    sCameraProxy.setDisplayOrientation(computeDisplayOrientation());
    if (parameters.isVideoStabilizationSupported()) {
      parameters.setVideoStabilization(true);
    }

    sCameraProxy.setParameters(parameters);
    Camera.Size previewSize = parameters.getPreviewSize();
    // Read back from the parameters rather than from the chosen entry, so it holds the size the
    // parameters carry after setParameters.
    previewResolution = new Resolution(previewSize.width, previewSize.height);
  }

  /**
   * Returns the supported range whose midpoint is nearest the requested midpoint, scanning in
   * order and letting a later candidate replace the best on a tie, unless both of its bounds lie
   * farther than the best's. Example: requested 30000:30000 with ranges 15000:15000, 7000:30000,
   * 30000:30000 gives midpoints 15000, 18500 and 30000, so 7000:30000 replaces the first and
   * 30000:30000 wins. The list must not be empty.
   */
  private int[] findBestFpsRange(List<int[]> supportedPreviewFpsRanges, int[] mSelectedFpsRange) {
    int[] bestRange = supportedPreviewFpsRanges.get(0);

    int requestedMedium = (mSelectedFpsRange[0] + mSelectedFpsRange[1]) / 2;
    int selectedMedium = (bestRange[0] + bestRange[1]) / 2;

    int supportedPreviewFpsRangesSize = supportedPreviewFpsRanges.size();

    for (int i = 1; i < supportedPreviewFpsRangesSize; i++) {
      int[] candidateRange = supportedPreviewFpsRanges.get(i);
      int candidateMedium = (candidateRange[0] + candidateRange[1]) / 2;

      // keep the current best unless the candidate is closer to the requested range
      if (!(Math.abs(requestedMedium - selectedMedium) < Math.abs(requestedMedium - candidateMedium)
              || Math.abs(mSelectedFpsRange[0] - candidateRange[0]) > Math.abs(
              mSelectedFpsRange[0] - bestRange[0]) && Math.abs(
              mSelectedFpsRange[1] - candidateRange[1]) > Math.abs(
              mSelectedFpsRange[1] - bestRange[1]))) {
        // Java gives && precedence over ||, so the negated test reads: best midpoint strictly
        // closer, or both candidate bounds farther.
        bestRange = candidateRange;
        selectedMedium = candidateMedium;
      }
    }

    return bestRange;
  }

  /**
   * Computes the clockwise rotation handed to the camera so the preview appears upright: the
   * display rotation in degrees is combined with the sensor mounting angle, and for the front
   * camera the sum is mirrored. Front sensor at 270 with the display at 90 gives (270+90)%360 = 0,
   * then (360-0)%360 = 0; back sensor at 90 with the display at 0 gives 90.
   */
  private int computeDisplayOrientation() {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(currentCameraFacing, info);
    int rotation;
    if (mContext instanceof Activity) {
      rotation = ((Activity) mContext).getWindowManager().getDefaultDisplay().getRotation();
    } else {
      rotation = windowManager.getDefaultDisplay().getRotation();
    }
    int degrees = 0;
    switch (rotation) {
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
        break;
    }

    int result;
    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      result = (info.orientation + degrees) % 360;
      result = (360 - result) % 360;  // compensate the mirror
    } else {  // back-facing
      result = (info.orientation - degrees + 360) % 360;
    }
    DebugLog.debug(TAG, "current orientation: " + result);
    return result;
  }

  /**
   * Chooses the portrait form only when the camera orientation value is exactly 90; 0, 180 and 270
   * all produce the landscape form. For a 1280x720 request at 90 the stream becomes 720x1280.
   */
  private void applyOrientedResolution(Resolution resolution) {
    int rotation = computeDisplayOrientation();
    if (rotation == 90) {
      applyPortraitResolution(resolution);
    } else {
      applyLandscapeResolution(resolution);
    }
  }

  /**
   * Picks a bitrate by matching only the width against either dimension of each standard size, so
   * 720x1280 matches 1280x720 through its height and gets 2750000 bps. No match leaves the bitrate
   * unchanged, and setVideoBitrate drops the value while live.
   */
  private void setBitrateForResolution(Resolution resolution) {
    if (resolution.width == resolution2160p.width || resolution.width == resolution2160p.height) {
      setVideoBitrate(24000000);
    } else if (resolution.width == resolution1440p.width
            || resolution.width == resolution1440p.height) {
      setVideoBitrate(9500000);
    } else if (resolution.width == resolution1080p.width
            || resolution.width == resolution1080p.height) {
      setVideoBitrate(4500000);
    } else if (resolution.width == resolution720p.width
            || resolution.width == resolution720p.height) {
      setVideoBitrate(2750000);
    } else if (resolution.width == resolution480p.width
            || resolution.width == resolution480p.height) {
      setVideoBitrate(1250000);
    } else if (resolution.width == resolution360p.width
            || resolution.width == resolution360p.height) {
      setVideoBitrate(700000);
    } else if (resolution.width == resolution240p.width
            || resolution.width == resolution240p.height) {
      setVideoBitrate(500000);
    }
  }

  /**
   * Stores the stream size with width not smaller than height, swapping a portrait size, reports
   * 5020 and then sets the matching bitrate.
   */
  private void applyLandscapeResolution(Resolution resolution) {
    Resolution previewSize = resolution;
    if (previewSize.width < previewSize.height) { // Portrait
      previewSize = new Resolution(previewSize.height, previewSize.width);
      configStream.setResolution(previewSize);
      DebugLog.debug(TAG, "Adapted video landscape mode");
    } else {
      configStream.setResolution(previewSize);
      DebugLog.debug(TAG, "Already in landscape mode");
    }

    if (infoConnectionListener != null) {
      infoConnectionListener.onStreamerListener(5020);
    }

    DebugLog.debug(TAG,
            "Stream resolution was set to: " + previewSize.width + "/" + previewSize.height);
    setBitrateForResolution(previewSize);
    renderer.log("Change resolution: " + previewSize);
  }

  /**
   * Mirror of applyLandscapeResolution that stores the size with width not larger than height.
   */
  private void applyPortraitResolution(Resolution resolution) {
    Resolution previewSize = resolution;
    if (previewSize.width > previewSize.height) { // Landscape
      previewSize = new Resolution(previewSize.height, previewSize.width);
      configStream.setResolution(previewSize);
      DebugLog.debug(TAG, "Adapted video portrait mode");
    } else {
      configStream.setResolution(previewSize);
      DebugLog.debug(TAG, "Already in portrait mode");
    }
    DebugLog.debug(TAG,
            "Stream resolution was set to: " + previewSize.width + "/" + previewSize.height);

    if (infoConnectionListener != null) {
      infoConnectionListener.onStreamerListener(5020);
    }
    setBitrateForResolution(previewSize);
    renderer.log("Change resolution: " + previewSize);
  }

  /**
   * Takes bits per second, unlike setStreamBitrate which takes kilobits; accepts 500000 to
   * 34000000 only while not live, reporting 5015, -60 for an out-of-range value or -7 while live.
   */
  private void setVideoBitrate(int bitrateValue) {
    if (configStream != null) {
      if (!iStreaming) {
        if (500000 <= bitrateValue && bitrateValue <= 34000000) {
          configStream.setBitrate(bitrateValue);
          renderer.log("Set video bitrate: " + bitrateValue + " bps");
          DebugLog.debug(TAG, "Video bitrate was set to: " + bitrateValue + " bps");

          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(5015);
          }
        } else {
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(-60);
          }
          DebugLog.debug(TAG, "Invalid bitrate from user: " + bitrateValue);
        }
      } else {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-7);
        }
        DebugLog.debug(TAG, "Invalid behavior form User: setStreamBitrate while streaming");
      }
    }
  }

  /**
   * Sizes the GL view from the display's pixel size and aspect ratio; the passed sizes are
   * replaced by the display metrics before use. In landscape the height fills the screen and the
   * width follows the ratio; in portrait the width fills and the height follows. Integer division
   * applies, so a 1080-pixel height at 16:9 gives (1080/9)*16 = 1920, and a 1080-wide portrait
   * screen at 4:3 gives (1080/3)*4 = 1440. Other orientation values leave the layout as it was.
   */
  private void setLayoutSize(int screenWidth, int screenHeight) {
    int width = 0;
    int height = 0;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
    screenHeight = displayMetrics.heightPixels;
    screenWidth = displayMetrics.widthPixels;
    switch (getResources().getConfiguration().orientation) {
      case Configuration.ORIENTATION_LANDSCAPE:
        switch (aspectRatioHolder) {
          case RATIO_FULL:
            width = screenWidth;
            break;
          case RATIO_16_9:
            width = (screenHeight / 9) * 16;
            break;
          case RATIO_4_3:
            width = (screenHeight / 3) * 4;
            break;
          case RATIO_1_1:
            width = screenHeight;
            break;
        }
        height = screenHeight;
        DebugLog.debug(TAG,
                "Devuser case 2 :" + width + " x" + " " + height);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        glView.setLayoutParams(layoutParams);
        break;
      case Configuration.ORIENTATION_PORTRAIT:
        switch (aspectRatioHolder) {
          case RATIO_FULL:
            height = screenHeight;
            break;
          case RATIO_16_9:
            height = (screenWidth / 9) * 16;
            break;
          case RATIO_4_3:
            height = (screenWidth / 3) * 4;
            break;
          case RATIO_1_1:
            height = screenWidth;
            break;
        }
        width = screenWidth;
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(width, height);
        layoutParams1.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        glView.setLayoutParams(layoutParams1);
        break;
    }
  }

  /**
   * Entered when the streamer reports a lost connection; reports -70 and starts a one-second
   * CountDownTimer that keeps re-arming itself through start() until the muxer reports a
   * connection or a limit is hit.
   */
  @Override
  public void onReconnectStream() {
    DebugLog.debug(TAG, "Lost connection");
    renderer.log("Connection was lost");

    if (infoConnectionListener != null) {
      infoConnectionListener.onStreamerListener(-70);
    }

    new CountDownTimer(1000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        // Counts ticks across all rounds of this loss; onFinish compares this value with the
        // configured timeout.
        reconnectTimeout++;

        // A status of 1 means the muxer is connected and nothing is torn down; 0 tears the live
        // stream down through forceStop so onStartReconnect can rebuild it.
        if (RTMPMuxer.isConnected() == 1) {
          return;
        }

        if (RTMPMuxer.isConnected() == 0) {
          forceStop();
        }
      }

      @Override
      public void onFinish() {
        // A failed reopen counts against the timeout; a reopen that returns true counts against
        // the maximum retries, and success is accepted only when the muxer itself reports 1.
        if (!onStartReconnect()) {
          renderer.log("Timeout reconnect: " + (configStream.getTimeoutReconnect() - reconnectTimeout) + "s");
          // On timeout the counter is reset and the loop ends without start(), so no further round
          // runs.
          if (reconnectTimeout > configStream.getTimeoutReconnect()) {
            reconnectTimeout = 0; // reset timeoutReconnect
            if (infoConnectionListener != null) {
              infoConnectionListener.onStreamerListener(-4);
            }
            renderer.log("Cannot reconnect, time out: " + configStream.getTimeoutReconnect() + "s");
            DebugLog.debug(TAG, "Reached timeout reconnect " + configStream.getTimeoutReconnect() + "s");
            return;
          }
        } else {
          currentReconnectCount++;
          renderer.log("Reconnecting..." + currentReconnectCount);
          DebugLog.debug(TAG, "Reconnecting... " + currentReconnectCount);

          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(1111);
          }

          if (RTMPMuxer.isConnected() == 1) {

            if (infoConnectionListener != null) {
              infoConnectionListener.onStreamerListener(3);
            }

            renderer.log("Reconnect success: " + currentReconnectCount);
            DebugLog.debug(TAG, "Reconnect success: " + currentReconnectCount);
            currentReconnectCount = 0;
            reconnectTimeout = 0;
            return;
          }

          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(-3);
          }

          // With a maximum of 3, the loop gives up once four reopens have returned true without
          // the muxer confirming.
          if (currentReconnectCount > configStream.getMaximumReconnect()) {
            if (infoConnectionListener != null) {
              infoConnectionListener.onStreamerListener(-4);
            }

            renderer.log("Cannot reconnect: " + configStream.getMaximumReconnect() + " time");
            DebugLog.debug(TAG, "Reached setMaximumReconnect = " + configStream.getMaximumReconnect() + " time");
            return;
          }
        }
        // Resolves to CountDownTimer.start on this anonymous timer, so every path that did not
        // return schedules another one-second round.
        start();
      }
    }.start();
  }

  /**
   * Stores the timeout that onReconnectStream compares with reconnectTimeout; negative values are
   * refused with -5000, others reported with 5000. Not guarded against a live stream.
   */
  public void setTimeoutReconnect(int timeout) {
    if (timeout < 0) {
      DebugLog.debug(TAG, "Invalid timeoutReconnect from User: " + timeout);
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5000);
      }
      return;
    }

    renderer.log("Set timeout reconnect: " + timeout + "s");
    configStream.setTimeoutReconnect(timeout);
    DebugLog.debug(TAG, "timeoutReconnect has been set to " + timeout);
    if (infoConnectionListener != null) {
      infoConnectionListener.onStreamerListener(5000);
    }
  }

  /**
   * Caps the reconnect attempts that return true; negative values report -5001 and keep the old
   * limit.
   */
  public void setMaximumReconnect(int maximumReconnect) {
    if (maximumReconnect < 0) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5001);
      }
      DebugLog.debug(TAG, "Invalid maximumReconnect from User: " + maximumReconnect);
    } else {
      configStream.setMaximumReconnect(maximumReconnect);
      renderer.log("Set attempt to reconnect: " + maximumReconnect);
      DebugLog.debug(TAG, "maximumReconnect has been set to " + maximumReconnect);
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(5001);
      }
    }
  }

  /**
   * 0 before init.
   */
  public int getMaximumReconnect() {
    if (configStream != null) {
      return configStream.getMaximumReconnect();
    } else {
      return 0;
    }
  }

  public int getTimeoutReconnect() {
    if (configStream != null) {
      return configStream.getTimeoutReconnect();
    } else {
      return 0;
    }
  }

  /**
   * A toggle. The first call takes transient audio focus and the next call gives it back.
   * isOtherMusicMuted records which state is current.
   */
  public void muteOtherMusic() {
    if (audioManager != null) {
      try {
        if (!isOtherMusicMuted) {
          // Focus is requested on the voice-call stream with transient gain.
          audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL,
                  AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(5002);
          }
          isOtherMusicMuted = true;

          DebugLog.debug(TAG, "Mute music: " + isOtherMusicMuted);
          renderer.log("Mute music: " + isOtherMusicMuted);
        } else {
          audioManager.abandonAudioFocus(afChangeListener);
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(5003);
          }
          isOtherMusicMuted = false;

          DebugLog.debug(TAG, "Mute music: " + isOtherMusicMuted);
          renderer.log("Mute music:" + isOtherMusicMuted);
        }
      } catch (Exception e) {
        DebugLog.error(TAG, "Exception muteOtherMusic: " + e.getMessage());
      }
    } else {
      DebugLog.debug(TAG, "Call muteOtherMusic when audio manager null");
    }
  }

  public void onClick(View v) {

  }

  /**
   * Drags and resizes the watermark while it is shown and consumes the events; otherwise returns
   * false so the view handles them. Every event first records the touch point and the watermark's
   * current position.
   */
  public boolean onTouch(View v, MotionEvent event) {
    v.performClick();
    if (isWaterMarkShowing) {
      mDownTouchX = event.getX();
      mDownTouchY = event.getY();
      mObjectWatermarkX = renderer.getWatermark().getX();
      mObjectWatermarkY = renderer.getWatermark().getY();
      // The action is masked so the pointer index bits do not hide the multi-touch actions.
      switch (event.getAction() & MotionEvent.ACTION_MASK) {

        case MotionEvent.ACTION_DOWN: {

          // A touch counts as on the watermark when the watermark position lies within half the
          // image size, widened by mDeltaSize, of the touch. For a 200x100 image with no delta, a
          // touch at 500,300 hits a watermark at 560,320, since 60 <= 100 and 20 <= 50.
          double widthDrawable =
                  (renderer.getWatermark().getImage().getWidth() + mDeltaSize) / 2.0;
          double heightDrawable =
                  (renderer.getWatermark().getImage().getHeight() + mDeltaSize) / 2.0;
          if (mObjectWatermarkX >= mDownTouchX - widthDrawable && mObjectWatermarkX <= (
                  mDownTouchX + widthDrawable) && mObjectWatermarkY >= mDownTouchY - heightDrawable
                  && mObjectWatermarkY <= (mDownTouchY + heightDrawable)) {
            mFirstFingerTouch = true;
            mDeltaSize = 0;
            mFirstFingerTouchX = event.getX();
            mFirstFingerTouchY = event.getY();
            DebugLog.debug(TAG,
                    "First finger down, mFirstFingerTouchX: " + mFirstFingerTouchX + " mFirstFingerTouchY: " + mFirstFingerTouchY);
          }
          break;
        }
        case MotionEvent.ACTION_POINTER_DOWN:
          // The second-finger flag is set even when the first touch missed, but its position is
          // kept only when the watermark was hit.
          mSecondFingerTouch = true;

          if (mFirstFingerTouch) {
            mDeltaSize = 0;
            mSecondFingerTouchX = event.getX(event.getActionIndex());
            mSecondFingerTouchY = event.getY(event.getActionIndex());
          }
          DebugLog.debug(TAG,
                  "Second finger down, mSecondFingerTouchX: " + mSecondFingerTouchX + " mSecondFingerTouchY: " + mSecondFingerTouchY);
          break;

        case MotionEvent.ACTION_MOVE:
          if (mFirstFingerTouch) {
            // The watermark follows the first pointer's current position.
            renderer.moveWatermark(mDownTouchX, mDownTouchY);

            if (mSecondFingerTouch) {
              // Only when the second finger went down left of the first does the size change. In
              // both branches the step equals the horizontal distance between the first pointer's
              // current x and the second finger's down x, divided by 10: at x 300 with the second
              // finger at 400 the step is 10.
              if (mSecondFingerTouchX - mFirstFingerTouchX < 0 && mDownTouchX - mFirstFingerTouchX
                      < mSecondFingerTouchX - mFirstFingerTouchX) {
                mDeltaSize = -(mDownTouchX - mSecondFingerTouchX) / 10;
                DebugLog.debug(TAG, "Zooming out case 1: " + mDeltaSize);
                renderer.setWatermarkSize(mDeltaSize);
              } else if (mDownTouchX - mFirstFingerTouchX > mSecondFingerTouchX - mFirstFingerTouchX
                      && mSecondFingerTouchX - mFirstFingerTouchX < 0) {
                mDeltaSize = (mDownTouchX - mSecondFingerTouchX) / 10;
                DebugLog.debug(TAG, "Zooming in case 1: " + mDeltaSize);
                renderer.setWatermarkSize(mDeltaSize);
              }

              if (mSecondFingerTouchX - mFirstFingerTouchX > 0) {
                DebugLog.debug(TAG, "First finger on the left");
              }
            }
          }

          break;

        // Lifting the last finger ends dragging.
        case MotionEvent.ACTION_UP:
          DebugLog.debug(TAG, "One finger up");
          mFirstFingerTouch = false;
          break;
        // A lifted second finger stops resizing; the first-finger flag stays, so dragging
        // continues.
        case MotionEvent.ACTION_POINTER_UP:
          mSecondFingerTouch = false;
          DebugLog.debug(TAG, "Two finger up");
          break;
      }
      // True here, so the touch is consumed.
      return isWaterMarkShowing;
    } else {
      return false;
    }
  }

  /**
   * Needs the renderer from init; reports 5004 when enabling, 5005 when disabling and -5004 when
   * the renderer is missing.
   */
  public void setEnableWaterMark(boolean isEnableWaterMark) {
    if (renderer != null) {
      isWaterMarkShowing = isEnableWaterMark;
      renderer.setWatermarkEnabled(isEnableWaterMark);
      if (isEnableWaterMark) {
        renderer.log("Enable watermark");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5004);
        }
      } else {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5005);
        }
        renderer.log("Disable watermark");
      }

      DebugLog.debug(TAG, "setEnableWaterMark " + isEnableWaterMark);
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5004);
      }

      DebugLog.debug(TAG, "setEnableWaterMark when mRenderer does not work");
    }
  }

  /**
   * Text watermark; the renderer takes the size before the color, the reverse of this method's
   * parameter order. Reports -5007 without a renderer.
   */
  public void setObjectWatermark(String text, int textColor, int textSize) {
    if (renderer != null) {
      renderer.setTextWatermark(text, textSize, textColor);
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5007);
      }

      DebugLog.debug(TAG, "setTextWatermark when mRenderer does not work");
    }
  }

  /**
   * Same as the three-argument text form, with a target width and height passed through.
   */
  public void setObjectWatermark(String text, int textColor, int textSize, float width, float height) {
    if (renderer != null) {
      renderer.setTextWatermark(text, textSize, textColor, width, height);
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5007);
      }

      DebugLog.debug(TAG, "setTextWatermark when mRenderer does not work");
    }
  }

  /**
   * Bitmap watermark at the renderer's default size; reports -5007 without a renderer.
   */
  public void setObjectWatermark(Bitmap watermarkBitmap) {
    if (renderer != null) {
      renderer.setBitmapWatermark(watermarkBitmap);
      DebugLog.debug(TAG, "setObjectWatermark success");
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5007);
      }

      DebugLog.debug(TAG, "setBitmapWatermark when mRenderer does not work");
    }
  }

  /**
   * Bitmap watermark with a target width and height; reports -5007 without a renderer.
   */
  public void setObjectWatermark(Bitmap watermarkBitmap, float width, float height) {
    if (renderer != null) {
      renderer.setBitmapWatermark(watermarkBitmap, width, height);
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5007);
      }

      DebugLog.debug(TAG, "setBitmapWatermark when mRenderer does not work");
    }
  }

  /**
   * Dropped audio and video frames are only logged.
   */
  @Override
  public void onAudioFrameDropped(String reason) {

    DebugLog.error(TAG, "onAudioFrameDropped: " + reason);
  }

  @Override
  public void onVideoFrameDropped(String reason) {
    DebugLog.error(TAG, "onVideoFrameDropped: " + reason);
  }

  /**
   * reconnectTimeout is zero outside a reconnect loop, so only closes from a normal stop report 2.
   */
  @Override
  public void notifyCloseSuccess() {
    if (reconnectTimeout == 0) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(2);
      }

      DebugLog.debug(TAG, "Stop broadcasting success");
    } else {
      DebugLog.debug(TAG, "Stop broadcasting success (Reconnect)");
    }
  }

  /**
   * Passes the mute flag to the streamer; without a streamer the call does nothing.
   */
  public void muteStreamAudio(boolean isEnable) {

    if (iRtmpStreamer != null) {
      iRtmpStreamer.muteAudio(isEnable);
    }
  }

  /**
   * Asks the streamer to prepare a recording file and returns its path. Returns null when write
   * storage permission is missing, the streamer's result otherwise, and the empty string when
   * there is no streamer; reports 5021 or -5021, with -16 also sent for the missing permission.
   */
  public String prepareRecording(String pathString, String nameString) {
    String pathRecord = "";
    if (iRtmpStreamer != null) {
      if (!isWriteStoragePermissionGranted()) {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-5021);
          infoConnectionListener.onStreamerListener(-16);
        }
        DebugLog.error(TAG, "Write storage permission is required");
        return null;
      }

      pathRecord = iRtmpStreamer.prepareRecord(pathString, nameString);
      if (pathRecord != null) {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5021);
        }
      } else {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-5021);
        }
      }
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5021);
      }
      DebugLog.error(TAG, "prepareRecording while iRtmpStreamer null");
    }
    return pathRecord;
  }

  /**
   * Only stores the flag; the next startBroadcasting starts recording when it is true.
   */
  public void setEnableSaveFile(boolean isEnable) {
    isRecord = isEnable;
  }

  /**
   * The streamer's own connection state; false before init or after failed camera checks.
   */
  public boolean isConnected() {
    if (iRtmpStreamer != null) {
      return iRtmpStreamer.isConnected();
    }
    return false;
  }

  /**
   * The GL view renders only when dirty, so each new camera frame asks for one draw.
   */
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    // Time to render!
    glView.requestRender();
  }

  /**
   * Hides the preview, queues a renderer pause and a camera release, unless already released, on
   * the GL thread, then pauses the GL view. Reports 5008, or -5008 when init never built the view.
   */
  public void stopPreview() {
    DebugLog.debug(TAG, "onPause");
    if (glView != null) {
      glView.setVisibility(View.GONE);
      glView.queueEvent(() -> {
        renderer.pause();

        if (!sCameraReleased) {
          releaseCamera();
        }
      });
      glView.onPause();

      renderer.log("onPause");

      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(5008);
      }
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5008);
      }
    }
  }

  /**
   * Reopens the last used camera only if it was released; reports 5009 when the open is started,
   * -13 when the checks fail, and -5009 when the camera was not released.
   */
  public void resumePreview() {
    if (sCameraReleased) {
      boolean result = openCamera(currentCameraFacing);
      if (result) {
        renderer.log("onResume");

        DebugLog.debug(TAG, "resume camera success");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5009);
        }
      } else {
        DebugLog.debug(TAG, "resume camera fail");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-13);
        }
      }
    } else {
      DebugLog.debug(TAG, "onResume: Camera is opening, no need to re-open");
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5009);
      }
    }
  }

  /**
   * Reads the device ANDROID_ID and hands it with the given ids to the renderer's logging; without
   * a renderer nothing is set up.
   */
  @SuppressLint("HardwareIds")
  public void initMshLogging(String liveId, String appId, String playerId) {
    androidId = Settings.Secure
            .getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
    if (renderer != null) {
      renderer.initLogging(liveId, androidId, appId, playerId);
    }
  }

  /**
   * Orientation changes arrive here and restart any open stream through handleOrientationChange.
   */
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    handleOrientationChange();
  }

  /**
   * Creates the standard resolution fields before init, since the bitrate tables and init's 480p
   * default read them.
   */
  public void onCreate() {
    super.onCreate();
    DebugLog.debug(TAG, "onCreate");
    initResolutions();
  }

  /**
   * Stops any live stream, ends both handler threads, then releases the surface handler, camera,
   * streamer and renderer; an exception anywhere in the sequence is logged and skips the remaining
   * steps.
   */
  public void onDestroy() {
    super.onDestroy();
    DebugLog.debug(TAG, "onDestroy service");
    renderer.log("Destroy service");
    try {
      if (iStreaming) {
        stopBroadcasting();
      }

      if (audioHandlerThread != null) {
        audioHandlerThread.quitSafely();
      }

      if (rtmpDependentHandlerThread != null) {
        rtmpDependentHandlerThread.quitSafely();
      }

      if (surfaceManager != null) {
        surfaceManager.release();
      }

      if (sCameraProxy != null) {
        releaseCamera();
      }

      if (iRtmpStreamer != null) {
        iRtmpStreamer.release(true);
      }

      if (renderer != null) {
        renderer.release();
      }
    } catch (Exception e) {
      DebugLog.error(TAG, "Exception when onDestroy service: " + e.getMessage());
    }
  }

  /**
   * Must run first, on the UI thread since it adds a view: it fetches system services, creates the
   * config, GL view and renderer, opens the camera and, once the open is started, creates the
   * audio and RTMP handler threads and the streamer. Reports 9 on success, -13 when the camera
   * checks fail and -9 on an exception.
   */
  public void init(Context context, FrameLayout framelayout, String url, boolean frontCamera,
                   OnInfoConnectionListener livestreamInfoListener) {
    mContext = context;
    infoConnectionListener = livestreamInfoListener;

    try {
      windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
      connectivityManager = (ConnectivityManager) mContext
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
      configStream = new StreamConfig();
      configStream.setUrl(url);

      surfaceManager = new RenderHandler(this);
      glView = new GLSurfaceView(this);
      // OpenGL ES 2.0 context.
      glView.setEGLContextClientVersion(2);
      renderer = new StreamRenderer(surfaceManager, sStreamRecorder, infoConnectionListener,
              configStream, mContext);
      glView.setRenderer(renderer);
      // Draws only on requestRender, which onFrameAvailable calls for each camera frame.
      glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      glView.setOnTouchListener(this);

      framelayout.addView(glView);

      // A false value for frontCamera selects the back camera. Otherwise the front camera stays
      // the default.
      if (!frontCamera) {
        currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
      }
      boolean result = openCamera(currentCameraFacing);
      if (result) {
        audioHandlerThread = new HandlerThread("AudioHandlerThread",
                Process.THREAD_PRIORITY_AUDIO);
        audioHandlerThread.start();
        audioHandler = new AudioHandler(audioHandlerThread.getLooper());

        rtmpDependentHandlerThread = new HandlerThread("RtmpStreamerThread");
        rtmpDependentHandlerThread.start();
        iRtmpStreamer = new RtmpStreamerImpl(rtmpDependentHandlerThread.getLooper(), mContext, this,
                this);
        renderer.setRtmpStreamer(iRtmpStreamer);

        // Sets only the size. The bitrate is left as StreamConfig holds it, since
        // setBitrateForResolution is not called here.
        applyStreamResolution(resolution480p);

        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(9);
        }
      } else {
        DebugLog.debug(TAG, "Open camera fail");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-13);
        }
      }
    } catch (Exception e) {
      renderer.log("Broadcaster init failure");
      DebugLog.error(TAG, "Exception init broadcaster: " + e.getMessage());

      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-9);
      }
    }
  }

  /**
   * Changes the stream url only while not live; live reports -5010, null or empty -60 and success
   * 5010.
   */
  public boolean setStreamUrl(String url) {
    boolean mResult;
    if (iStreaming) {
      DebugLog.debug(TAG, "changeUrl while streaming");
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5010);
      }
      return false;
    }

    if (url == null || TextUtils.isEmpty(url)) {
      DebugLog.debug(TAG, "changeUrl: null url");

      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-60);
      }
      mResult = false;
    } else {
      configStream.setUrl(url);
      DebugLog.debug(TAG, "Url changed to: " + url);
      renderer.log("Change url to: " + url);

      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(5010);
      }

      mResult = true;
    }
    return mResult;
  }

  /**
   * Maps low, medium and high to 16000, 44100 and 48000 Hz; each reports 5024. The rate takes
   * effect at the next start or reconnect.
   */
  public void setAudioQuality(IMysohaLivestream.AudioQuality audioQuality) {

    switch (audioQuality) {
      case AUDIO_QUALITY_LOW:
        iAudioSampleRate = 16000;
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5024);
        }
        break;
      case AUDIO_QUALITY_MEDIUM:
        iAudioSampleRate = 44100;
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5024);
        }
        break;
      case AUDIO_QUALITY_HIGH:
        iAudioSampleRate = 48000;
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5024);
        }
        break;
    }
  }

  /**
   * Starts the live stream after checks in this order: not already live (-7), network (-40), open
   * camera with frames flowing (-10), tested encoder (-30), streamer and audio handler present
   * (-8), non-empty extra values (-25) and url (-61). Listener calls are posted to the main
   * looper, which lets startNewStream run it on a background thread. Returns iStreaming, so after
   * an exception past the connect it returns the flag as it stands.
   */
  public boolean startBroadcasting() {
    if (iStreaming) {
      DebugLog.debug(TAG, "Call start when it already started");
      if (infoConnectionListener != null) {
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            infoConnectionListener.onStreamerListener(-7);
          }
        });
      }
      return iStreaming;
    }

    if (!isNetworkConnected()) {
      if (infoConnectionListener != null) {
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            infoConnectionListener.onStreamerListener(-40);
          }
        });
      }
      DebugLog.debug(TAG, "There is no active network connection");
      return false;
    }

    // A renderer fps of 0 counts as no camera, so a start fails until preview frames arrive.
    if (sCameraProxy == null || sCameraProxy.isReleased() || renderer.getFps() == 0) {
      if (infoConnectionListener != null) {
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            infoConnectionListener.onStreamerListener(-10);
          }
        });
      }
      DebugLog.debug(TAG, "Camera should be opened before calling this function");
      return false;
    }

    if (DeviceUtils.getEncoderState(mContext) != 1) {
      if (infoConnectionListener != null) {
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            infoConnectionListener.onStreamerListener(-30);
          }
        });
      }
      renderer.log("Encoder does not work");
      DebugLog.debug(TAG, "This device does not have hardware encoder");
      return false;
    }

    if (iRtmpStreamer == null || audioHandler == null) {
      if (infoConnectionListener != null) {
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            infoConnectionListener.onStreamerListener(-8);
          }
        });
      }
      DebugLog.debug(TAG, "startBroadcasting: iRtmpStreamer || audioHandler is null");
      return false;
    }

    if (livestreamExtraValues.isEmpty()) {
      if (infoConnectionListener != null) {
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            infoConnectionListener.onStreamerListener(-25);
          }
        });
      }
      DebugLog.debug(TAG, "livestreamExtraValues is empty");
      return false;
    }

    try {
      if (configStream.getUrl() == null || configStream.getUrl().isEmpty()) {
        if (infoConnectionListener != null) {
          new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              infoConnectionListener.onStreamerListener(-61);
            }
          });
        }
        return false;
      }

      // Blocking connect to the configured url; failure reports -1.
      boolean isStreamReady = iRtmpStreamer.connect(configStream.getUrl());
      if (!isStreamReady) {
        if (infoConnectionListener != null) {
          new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              infoConnectionListener.onStreamerListener(-1);
            }
          });
        }
        DebugLog.debug(TAG, "Open connection fail");
        return false;
      }

      // Set as soon as the RTMP connect succeeds. restartStream acts only while this is true, and
      // stopBroadcasting sets it back to false.
      isConnectionOpened = true;
      long timeStart = System.currentTimeMillis();
      glView.queueEvent(() -> {
        renderer.setRtmpStreamer(iRtmpStreamer);
        renderer.setStartTime(timeStart);
      });

      int minBufferSize = AudioRecord.getMinBufferSize(iAudioSampleRate,
              AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
      // If audio capture cannot start, encoding is stopped and the connection released, so no
      // half-started stream remains.
      boolean audioStartResult = audioHandler.startAudio(iRtmpStreamer, iAudioSampleRate, minBufferSize);
      if (!audioStartResult) {
        if (infoConnectionListener != null) {
          new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
              infoConnectionListener.onStreamerListener(-22);
            }
          });
        }
        DebugLog.debug(TAG, "start Audio Encoder fail");
        glView.queueEvent(() -> renderer.stopEncoding());
        iRtmpStreamer.release(false);
        isConnectionOpened = false;
        return false;
      }

      mAudioEncoder = new AudioEncoder(iAudioSampleRate, timeStart, audioHandler, mContext,
              infoConnectionListener);
      mAudioEncoder.start();
      iStreaming = true;

      // Recording starts only after iStreaming is true, which startRecording requires.
      if (isRecord) {
        startRecording();
      }

      lockOrientation();
      // Event 1019 with the extra values is sent right after the start code 1 from the same posted
      // runnable.
      JSONObject logLivestreamObject = new JSONObject(livestreamExtraValues);
      try {
        logLivestreamObject.put("event", 1019);
        logLivestreamObject.put("logType", "2");
        logLivestreamObject.put("videoTarget", 2);
      } catch (JSONException e) {
        DebugLog.error(TAG, "Json exception: " + e.getMessage());
      }

      if (infoConnectionListener != null) {
        new Handler(this.getApplicationContext().getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            infoConnectionListener.onStreamerListener(1);
            infoConnectionListener.onStreamerListener(logLivestreamObject);
          }
        });
      }
      DebugLog.debug(TAG, "Open connection success");
      timeBroadcast = timeStart;
      renderer.logLiveEvent(timeBroadcast, true);
      renderer.log("Start live");
      // Bitrate bounds are derived from the stream size before the adaptive timer starts.
      updateBitrateRange();
      doAdaptive();
    } catch (Exception e) {
      DebugLog.error(TAG, "Exception: Open connection: " + e.getMessage());
    }
    return iStreaming;
  }

  /**
   * The flag is read only when a stream starts, so it can change only while not live; enabling
   * reports 5011, a call while live -7.
   */
  public void setEnableAutoAdaptiveStream(boolean isAdaptive) {
    if (!iStreaming) {
      DebugLog.debug(TAG, "Enable adaptive stream = " + isAdaptive);
      adaptiveMode = isAdaptive;
      renderer.log("Enable adaptive stream = " + isAdaptive);
      if (isAdaptive) {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5011);
        }
      }
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-7);
      }
    }
  }

  /**
   * Full teardown of a live stream: stops recording, encoding, the adaptive timer, the audio
   * encoder and capture, waits for the recorder, unlocks orientation and sends code 111 and event
   * 1020 with the duration. Calling it while not live reports -2 and -7.
   */
  public void stopBroadcasting() {
    if (iStreaming) {
      stopRecording();
      glView.queueEvent(() -> renderer.stopEncoding());
      if (timer != null) {
        timer.cancel();
        timer = null;
      }

      if (mAudioEncoder != null) {
        mAudioEncoder.stopEncoding();
      }

      if (audioHandler != null) {
        audioHandler.sendEmptyMessage(AudioHandler.MSG_STOP);
      }

      // Polls every 50 ms; after seven sleeps, about 350 ms, the recorder is force stopped. The
      // wait blocks the calling thread.
      int count = 0;
      while (sStreamRecorder.isRunning()) {
        try {
          Thread.sleep(50);
        } catch (InterruptedException e) {
          DebugLog.error(TAG, "Exception Thread.sleep: " + e.getMessage());
        }
        if (count > 5) {
          sStreamRecorder.forceStop();
          break;
        }
        count++;
      }
      unlockOrientation();
      iStreaming = false;
      isConnectionOpened = false;
      timeStopBroadcast = System.currentTimeMillis();
      JSONObject logLivestreamObject = new JSONObject(livestreamExtraValues);
      try {
        logLivestreamObject.put("event", 1020);
        logLivestreamObject.put("logType", "2");
        logLivestreamObject.put("videoTarget", 2);
        // Duration in milliseconds since the last successful start.
        logLivestreamObject.put("dur", timeStopBroadcast - timeBroadcast);
      } catch (JSONException e) {
        DebugLog.error(TAG, "Json exception: " + e.getMessage());
      }

      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(111);
        infoConnectionListener.onStreamerListener(logLivestreamObject);
      }
      renderer.logLiveEvent(timeStopBroadcast - timeBroadcast, false);
      renderer.log("Stop live");

      DebugLog.debug(TAG, "Stop broadcasting");
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-2);
        infoConnectionListener.onStreamerListener(-7);
      }
      DebugLog.debug(TAG, "Call stop broadcast when it has not been started yet!");
    }
  }

  /**
   * Receives a SurfaceTexture, registers this class for its frame callbacks, and restarts the
   * camera preview on it: stop, set texture, start. Skipped with no camera, a null texture or a
   * finishing Activity.
   */
  public void handleSetSurfaceTexture(SurfaceTexture st) {
    if (mContext instanceof Activity) {
      Activity activity = (Activity) mContext;
      if (sCameraProxy != null && !activity.isFinishing() && st != null) {
        st.setOnFrameAvailableListener(this);
        sCameraProxy.stopPreview();
        sCameraProxy.setPreviewTexture(st);
        sCameraProxy.startPreview();
      }
    } else {
      if (sCameraProxy != null && st != null) {
        st.setOnFrameAvailableListener(this);
        sCameraProxy.stopPreview();
        sCameraProxy.setPreviewTexture(st);
        sCameraProxy.startPreview();
      }
      DebugLog.debug(TAG, "handleSetSurfaceTexture, not in activity");
    }

  }

  /**
   * Permission checks against the context passed to init, so init must have run.
   */
  public boolean isCameraPermissionGranted() {
    return ContextCompat.checkSelfPermission(mContext,
            Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
  }

  public boolean isWriteStoragePermissionGranted() {
    return ContextCompat.checkSelfPermission(mContext,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
  }

  public boolean isAudioPermissionGranted() {
    return ContextCompat.checkSelfPermission(mContext,
            Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Reports 5012 on success and -5012 when the proxy fails or no camera is open.
   */
  public boolean turnFlashLightOn() {
    if (sCameraProxy != null) {

      boolean result = sCameraProxy.turnFlashOn();
      if (result) {
        DebugLog.debug(TAG, "Flash on~");
        renderer.log("Flash on");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5012);
        }
        return true;
      } else {
        DebugLog.debug(TAG, "turnFlashLightOn: fail");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-5012);
        }
        return false;
      }
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5012);
      }
      return false;
    }
  }

  /**
   * Reports 5013 on success and -5013 when the proxy fails or no camera is open.
   */
  public boolean turnFlashLightOff() {
    if (sCameraProxy != null) {
      boolean result = sCameraProxy.turnFlashOff();
      if (result) {
        DebugLog.debug(TAG, "Flash off~");
        renderer.log("Flash off");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5013);
        }
        return true;
      } else {
        DebugLog.debug(TAG, "turnFlashLightOff: fail");
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-5013);
        }
        return false;
      }
    } else {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5013);
      }
      return false;
    }
  }

  /**
   * Toggles between back and front camera. Needs front camera hardware (-12) and an open proxy
   * (-10); the renderer pauses, a new proxy opens on a background thread, and on success the view
   * resumes, the stream size goes back through setStreamResolutions with 480p, the resolution
   * fields are rebuilt and 10 is reported. A failed open reports -10 with the facing already
   * toggled.
   */
  @SuppressLint("StaticFieldLeak")
  public void changeCamera() {
    if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
      DebugLog.debug(TAG, "Device doesn't support front camera");
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-12);
      }
      return;
    }

    if (sCameraProxy == null) {
      DebugLog.debug(TAG, "Call change camera when no camera opened");
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-10);
      }
      return;
    }

    if (currentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
      currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    } else {
      currentCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    new AsyncTask<Void, Void, Camera.Parameters>() {
      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        glView.queueEvent(() -> renderer.pause());
        glView.onPause();
      }

      @Override
      protected Camera.Parameters doInBackground(Void... params) {
        releaseCamera();
        try {
          // Unlike openCamera there is a single open attempt and no encoder test.
          sCameraProxy = new CameraProxy(currentCameraFacing);
          sCameraReleased = false;
          sCameraProxy.setErrorCallback(cameraErrorListener);
          Camera.Parameters parameters = sCameraProxy.getParameters();
          if (parameters != null) {
            configureCameraParameters(parameters);
            return parameters;
          }
        } catch (Exception e) {
          DebugLog.error(TAG, "Exception init camera: " + e.getMessage());
          return null;
        }
        return null;
      }

      @Override
      protected void onPostExecute(Camera.Parameters parameters) {
        super.onPostExecute(parameters);
        if (parameters != null) {
          glView.onResume();
          updateRendererPreviewSize();
          // resolution480p exists once onCreate has run; the fallback passes 480x854 directly.
          if (resolution480p != null) {
            setStreamResolutions(resolution480p);
            DebugLog.debug(TAG, "reset stream resolution to default (480p)");
            initResolutions();
          } else {
            setStreamResolutions(new Resolution(480, 854));
            DebugLog.debug(TAG, "Force: reset stream resolution to default (480p)");
            initResolutions();
          }

          renderer.setCameraFacing(currentCameraFacing);
          renderer.log("Switch camera: " + currentCameraFacing);

          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(10);
          }
        } else {
          DebugLog.debug(TAG, "Fail happen when change camera");
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(-10);
          }
        }

      }
    }.execute();
  }

  /**
   * Binding returns LocalBinder, whose getService hands clients this instance.
   */
  @Nullable
  public IBinder onBind(Intent intent) {
    return iBinder;
  }

  /**
   * A null effect reports -5014; any other goes to the renderer and reports 5014.
   */
  public void setEffect(Texture2dProgram.ProgramType effect) {
    if (effect != null) {
      renderer.setEffect(effect);
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(5014);
      }
    } else {
      DebugLog.debug(TAG, "Invalid effect from User: null");
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-5014);
      }
    }
  }

  /**
   * An empty list and -9 when init has not built the renderer.
   */
  public List<Texture2dProgram.ProgramType> getEffectList() {
    if (renderer != null) {
      return renderer.getEffectList();
    } else {
      DebugLog.debug(TAG, "getEffectList when nRender null");
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-9);
      }
      return new ArrayList<Texture2dProgram.ProgramType>();
    }
  }

  /**
   * Returns the same list object that getPreviewResolutionList fills, only while the camera is
   * open; otherwise a new empty list.
   */
  public ArrayList<Resolution> getRecommendedStreamResolutionList() {
    if (sCameraProxy != null && sCameraProxy.isOpened()) {
      return mRecommendedResolutionList;
    } else {
      return new ArrayList<Resolution>();
    }
  }

  /**
   * 0x0 before init.
   */
  public Resolution getCurrentStreamResolution() {
    if (configStream != null) {
      return configStream.getResolution();
    } else {
      return new Resolution(0, 0);
    }
  }

  /**
   * Applies a stream size only when it matches, in either orientation, an entry of the recommended
   * list that does not exceed the camera's largest size; the passed size is then oriented through
   * applyOrientedResolution. Missing config or camera sizes report -8, a null size -60, a live
   * stream -7, and a size not in the list returns with no callback.
   */
  public void setStreamResolutions(Resolution resolution) {
    if (configStream == null || maxPreviewResolution == null) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-8);
      }
      DebugLog.debug(TAG, "config is null");
      return;
    }

    if (resolution == null) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-60);
      }
      DebugLog.debug(TAG, "Invalid stream resolution from user: null");
      return;
    }

    if (iStreaming) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-7);
      }
      DebugLog.debug(TAG, "Invalid behavior form User: setStreamResolutions while streaming");
      return;
    }

    for (Resolution resolutionInArray : mRecommendedResolutionList) {
      if ((resolution.width == resolutionInArray.width
              && resolution.height == resolutionInArray.height) || (
              resolution.width == resolutionInArray.height
                      && resolution.height == resolutionInArray.width)) {

        // The listed size, in the camera's orientation, is compared against maxPreviewResolution,
        // width to width and height to height.
        if (resolutionInArray.width > maxPreviewResolution.width
                || resolutionInArray.height > maxPreviewResolution.height) {
          DebugLog.debug(TAG, "setStreamResolution bigger than value camera support!");
          if (infoConnectionListener != null) {
            infoConnectionListener.onStreamerListener(-60);
          }
          return;
        }
        applyOrientedResolution(resolution);
        return;
      }
    }
  }

  /**
   * The renderer's measured preview fps, or 0 before init; startBroadcasting treats 0 as no
   * camera.
   */
  public float getPreviewFps() {
    if (renderer != null) {
      return renderer.getFps();
    }
    return 0.0f;
  }

  /**
   * Retry count from the streamer, 0 before init.
   */
  public int getFrameCountRetry() {
    if (iRtmpStreamer != null) {
      return iRtmpStreamer.getFrameCountRetry();
    } else {
      return 0;
    }
  }

  /**
   * Takes kilobits per second and stores bits: 2500 becomes 2500000. Accepts 500 to 34000 kbps
   * while not live, reporting 5016, -60 or -7; the int cast drops any fraction of a bit.
   */
  public void setStreamBitrate(double bitrateValue) {
    if (configStream != null) {
      if (iStreaming) {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-7);
        }
        DebugLog.debug(TAG, "Invalid behavior form User: setStreamBitrate while streaming");
        return;
      }

      double bitrateValueInBits = bitrateValue * 1000;

      if (500000 <= bitrateValueInBits && bitrateValueInBits <= 34000000) {
        configStream.setBitrate((int) bitrateValueInBits);
        renderer.log("Set video bitrate: " + bitrateValue + " kbps");
        DebugLog.debug(TAG, "Video bitrate was set to: " + bitrateValue + " kbps");

        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5016);
        }
      } else {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-60);
        }
        DebugLog.debug(TAG, "Invalid bitrate from user: " + bitrateValue);
      }
    }
  }

  /**
   * Accepts 1 to 60 fps while not live; configureCameraParameters reads it when the camera is next
   * configured, and openCamera's encoder test uses it.
   */
  public void setStreamFrameRate(int frameRate) {
    if (configStream != null) {
      if (iStreaming) {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-7);
        }
        DebugLog.debug(TAG, "Invalid behavior form User: setStreamFrameRate while streaming");
        return;
      }

      if (frameRate <= 0 || frameRate > 60) {
        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(-60);
        }
        DebugLog.debug(TAG, "Invalid frame rate form user: " + frameRate);
      } else {
        configStream.setFrameRate(frameRate);
        renderer.log("Set video frame rate: " + frameRate + "FPS");
        DebugLog.debug(TAG, "Video frame rate was set to: " + frameRate);

        if (infoConnectionListener != null) {
          infoConnectionListener.onStreamerListener(5017);
        }
      }
    }
  }

  public int getStreamFrameRate() {
    if (configStream != null) {
      return configStream.getFrameRate();
    } else {
      return 0;
    }
  }

  /**
   * Returns kbps by integer division, so 2750000 bps reads as 2750.
   */
  public int getStreamBitrate() {
    if (configStream != null) {
      return configStream.getBitrate() / 1000;
    } else {
      return 0;
    }
  }

  public String getStreamUrl() {
    if (configStream != null) {
      return configStream.getUrl();
    } else {
      return "oops";
    }
  }

  /**
   * Fills the recommended list from the camera sizes for the aspect ratio and remembers the ratio
   * for setLayoutSize. Full and 16:9 keep sizes whose width over height or height over width
   * equals 16/9 as floats, so 1280x720 qualifies; 4:3 keeps sizes whose height over width is 4/3
   * or 3/4, so 640x480 qualifies; 1:1 keeps sizes whose height is a multiple of the width, so
   * 720x720 qualifies. The same list object is returned and refilled by later calls; before a
   * camera is configured a new empty list comes back.
   */
  public ArrayList<Resolution> getPreviewResolutionList(IMysohaLivestream.MSHAspectRatio aspectRatio) {
    if (mPreviewResolutionList != null) {
      mRecommendedResolutionList.clear();
      aspectRatioHolder = aspectRatio;

      switch (aspectRatio) {
        case RATIO_FULL:
        case RATIO_16_9:
          for (int i = 0; i < mPreviewResolutionList.size(); i++) {
            if (((float) mPreviewResolutionList.get(i).height / mPreviewResolutionList.get(i).width)
                    == (float) 16 / 9
                    || (float) mPreviewResolutionList.get(i).width
                    / mPreviewResolutionList.get(i).height == (float) 16 / 9) {
              mRecommendedResolutionList.add(
                      new Resolution(mPreviewResolutionList.get(i).width,
                              mPreviewResolutionList.get(i).height));
            }
          }
          break;
        case RATIO_4_3:
          for (int i = 0; i < mPreviewResolutionList.size(); i++) {
            if (((float) mPreviewResolutionList.get(i).height / mPreviewResolutionList.get(i).width)
                    == (float) 4 / 3 || (float) mPreviewResolutionList.get(i).height
                    / mPreviewResolutionList.get(i).width == (float) 3 / 4) {
              mRecommendedResolutionList.add(
                      new Resolution(mPreviewResolutionList.get(i).width,
                              mPreviewResolutionList.get(i).height));
            }
          }
          break;
        case RATIO_1_1:
          for (int i = 0; i < mPreviewResolutionList.size(); i++) {
            if (mPreviewResolutionList.get(i).height % mPreviewResolutionList.get(i).width == 0) {
              mRecommendedResolutionList.add(
                      new Resolution(mPreviewResolutionList.get(i).width,
                              mPreviewResolutionList.get(i).height));
            }
          }
          break;
      }
      return mRecommendedResolutionList;
    } else {
      return new ArrayList<Resolution>();
    }
  }

  /**
   * 0x0 until the camera has been configured.
   */
  public Resolution getPreviewResolution() {
    if (previewResolution != null) {
      return previewResolution;
    }
    return new Resolution(0, 0);
  }

  /**
   * Keeps the caller's map itself as the extra values and forwards its videoId entry, null when
   * absent, to the renderer. An empty map is refused with -25 and the previous values stay.
   */
  public void setLiveStreamExtraValues(Map<String, String> livestreamExtraValues) {
    if (livestreamExtraValues.isEmpty()) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-25);
      }
      DebugLog.debug(TAG, "setLiveStreamExtraValues bad parameter");
      return;
    }
    this.livestreamExtraValues = livestreamExtraValues;
    videoId = this.livestreamExtraValues.get("videoId");
    renderer.setVideoId(videoId);
    renderer.log("Set extra values: vid = " + videoId);
    DebugLog.debug(TAG, "setLiveStreamExtraValues success");

    if (infoConnectionListener != null) {
      infoConnectionListener.onStreamerListener(5018);
    }
  }

  /**
   * Changes the camera preview size while not live: it restarts the preview with the new size,
   * stores it, resizes the view and renderer, reports 5019 and then tries the same size as the
   * stream size. A null size reports -60, a live stream or missing camera -7, and a camera error
   * is only logged and leaves previewResolution unchanged.
   */
  public void setPreviewResolution(Resolution previewResolution) {
    // Because of AspectRatio, it will affect both Preview and Stream Resolution

    if (iStreaming) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-7);
      }
      DebugLog.debug(TAG, "setPreviewResolution while broadcasting");
      return;
    }
    if (previewResolution == null) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-60);
      }
      return;
    }
    if (sCameraProxy == null) {
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(-7);
      }
      DebugLog.debug(TAG, "setPreviewResolution when sCameraProxy is null");
      return;
    }
    Camera.Parameters parameters;
    try {
      parameters = sCameraProxy.getParameters();
      parameters.setPreviewSize(previewResolution.width, previewResolution.height);
      parameters.setRecordingHint(true);

      sCameraProxy.stopPreview();
      sCameraProxy.setParameters(parameters);
      sCameraProxy.startPreview();

      this.previewResolution = previewResolution;

      updateRendererPreviewSize();
      renderer.log("Set preview resolution: " + previewResolution);
      if (infoConnectionListener != null) {
        infoConnectionListener.onStreamerListener(5019);
      }

      setStreamResolutions(previewResolution);
    } catch (Exception e) {
      DebugLog.error(TAG, "Exception setPresetPreviewResolution: " + previewResolution.width + "x"
              + previewResolution.height);
    }
  }

  /**
   * Passes the level to the renderer; needs init to have run.
   */
  public void setLevelParam(int level) {
    renderer.setLevelParam(level);
  }

  /**
   * Lets clients in the same process reach the service instance directly after binding.
   */
  public class LocalBinder extends Binder {

    public LiveBroadcaster getService() {
      return LiveBroadcaster.this;
    }
  }

}
