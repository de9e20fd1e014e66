/*
 * Declares the app-facing streaming API: camera and preview control, stream resolution, bitrate
 * and frame rate, broadcasting, reconnect limits, effects, watermarks, audio and local recording.
 * Instances come from the static create, which builds a LivestreamManager, and results come back
 * through the listener passed to it. The two enums pick the audio quality preset and the aspect
 * ratio used when asking for preview resolutions.
 */
package com.solvevia.mysohalivestreamsdk.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram;
import com.solvevia.mysohalivestreamsdk.utils.Resolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's public surface. An app gets one through create and hears every result through its
 * OnInfoConnectionListener.
 */
public interface IMysohaLivestream {

	enum AudioQuality {AUDIO_QUALITY_LOW, AUDIO_QUALITY_MEDIUM, AUDIO_QUALITY_HIGH}

	enum MSHAspectRatio {RATIO_FULL, RATIO_16_9, RATIO_4_3, RATIO_1_1}

	/**
	 * Binds the streaming service, which shows the camera preview in cameraSurfaceView; false for
	 * frontCamera opens the back camera.
	 */
	static IMysohaLivestream create(Context context, FrameLayout cameraSurfaceView, boolean frontCamera, OnInfoConnectionListener listener) {
		// Each call builds a new manager; nothing here reuses an earlier instance.
		return new LivestreamManager(context, cameraSurfaceView, frontCamera, listener);
	}

	void setAudioQuality(AudioQuality audioQuality);
	void authSDK(String appId, String appSecret, String playerId);
	void releaseResource();
	void changeCamera();
	ArrayList<Resolution> getRecommendedStreamResolutionList();
	Resolution getCurrentStreamResolution();
	void setStreamResolutions(Resolution resolution);
	/**
	 * Takes the bitrate as a double named in kilobits, while getStreamBitrate returns an int.
	 */
	void setStreamBitrate(double bitrateKb);
	void setStreamFrameRate(int fps);
	void setPreviewResolution(Resolution resolution);
	ArrayList<Resolution> getPreviewResolutionList(MSHAspectRatio aspectRatio);
	Resolution getPreviewResolution();
	void stopPreview();
	void resumePreview();
	boolean isConnected();
	boolean setStreamUrl(String urlStream);
	String getStreamUrl();
	void setLivestreamExtraValues(Map<String, String> params);
	boolean startBroadcasting();
	void stopBroadcasting();
	int getMaximumReconnect();
	int getTimeoutReconnect();
	float getPreviewingFps();
	int getFrameCountRetry();
	int getStreamBitrate();
	int getStreamFramerate();
	boolean turnFlashLightOn();
	boolean turnFlashLightOff();
	void setMaximumReconnectTry(int maximumRetry);
	void setTimeoutReconnect(int timeoutSecond);
	/**
	 * getEffectList returns program types of the same kind that setEffect takes.
	 */
	void setEffect(Texture2dProgram.ProgramType programType);
	void setEnableWatermark(boolean enableWatermark);
	/**
	 * The overloads take the watermark either as text with a colour and size or as a bitmap; the
	 * forms with width and height also give its size.
	 */
	void setObjectWatermark(String watermark, int textColor, int textSize);
	void setObjectWatermark(String watermark, int textColor, int textSize, float width, float height);
	void setObjectWatermark(Bitmap watermark);
	void setObjectWatermark(Bitmap watermark, float width, float height);
	List<Texture2dProgram.ProgramType> getEffectList();
	void muteOtherMusic();
	void muteStreamAudio(boolean isMute);
	String prepareRecording(String filePath, String fileName);
	void setEnableSaveFile(boolean enableSaveFile);
	void setEnableAutoAdaptiveStream(boolean enableAutoAdaptive);
	void setLevelParam(int levelParam);
}
