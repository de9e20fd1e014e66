/*
 * Exercises the SDK's local features through IMysohaLivestream, as an app would, against a started
 * LiveBroadcaster service and a Robolectric activity. open waits until the camera preview reports
 * frames, then clears the collected codes, so each test compares only the integer codes its own
 * calls produced, in order. A few checks reach into the service (renderer, glView and a private
 * field) to read the watermark's position and size. close destroys the service before the
 * activity.
 */
package com.solvevia.mysohalivestreamsdk.livestreamCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import com.solvevia.mysohalivestreamsdk.encoder.gles.Texture2dProgram;
import com.solvevia.mysohalivestreamsdk.encoder.gles.WatermarkSurface;
import com.solvevia.mysohalivestreamsdk.manager.IMysohaLivestream;
import com.solvevia.mysohalivestreamsdk.phone.Phone;
import com.solvevia.mysohalivestreamsdk.renderer.StreamRenderer;
import com.solvevia.mysohalivestreamsdk.utils.Resolution;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The jobs that need no server, through IMysohaLivestream as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    /**
     * Collects every code the SDK reports, in arrival order. Tests compare whole lists, so both
     * the count and the order of codes matter.
     */
    private final Phone.Listener app = new Phone.Listener();
    private ServiceController<LiveBroadcaster> service;
    private ActivityController<Activity> screen;
    private IMysohaLivestream live;

    @Before
    public void open() {
        service = Phone.start();
        screen = Robolectric.buildActivity(Activity.class).setup();
        live = Phone.createSdk(screen.get(), app);
        // Waiting up to 10 s for a non-zero preview fps ensures the camera and renderer run before
        // any call. The clear then drops the start-up codes.
        assertTrue(Phone.until(() -> live.getPreviewingFps() > 0, 10000));
        app.codes.clear();
    }

    @After
    public void close() {
        service.destroy();
        screen.pause().stop().destroy();
    }

    @Test
    public void streamUrlAndExtraValues() {
        // Each of the four calls adds exactly one code. The empty URL is refused and returns
        // false.
        assertFalse(live.setStreamUrl(""));
        assertTrue(live.setStreamUrl("rtmp://localhost/live/a"));
        assertEquals("rtmp://localhost/live/a", live.getStreamUrl());
        live.setLivestreamExtraValues(Collections.emptyMap());
        live.setLivestreamExtraValues(Collections.singletonMap("videoId", "v1"));
        assertEquals(Arrays.asList(-60, 5010, -25, 5018), app.codes);
    }

    @Test
    public void streamSettings() {
        List<Resolution> sizes = live.getPreviewResolutionList(IMysohaLivestream.MSHAspectRatio.RATIO_4_3);
        assertEquals(Arrays.asList(new Resolution(640, 480), new Resolution(320, 240)), sizes);
        assertEquals(sizes, live.getRecommendedStreamResolutionList());
        // An accepted resolution adds two codes. Setting 640x480 leaves the bitrate reading 700.
        live.setStreamResolutions(new Resolution(480, 640));
        live.setStreamResolutions(new Resolution(640, 480));
        assertEquals(new Resolution(640, 480), live.getCurrentStreamResolution());
        assertEquals(700, live.getStreamBitrate());
        live.setStreamResolutions(null);
        live.setStreamBitrate(2500);
        // A bitrate of 100 is refused and 2500 stays. A frame rate of 61 is refused and 25 stays.
        // Those two refusals and the null resolution each add -60.
        live.setStreamBitrate(100);
        assertEquals(2500, live.getStreamBitrate());
        live.setStreamFrameRate(25);
        live.setStreamFrameRate(61);
        assertEquals(25, live.getStreamFramerate());
        live.setAudioQuality(IMysohaLivestream.AudioQuality.AUDIO_QUALITY_LOW);
        assertEquals(Arrays.asList(5020, 5015, 5020, 5015, -60, 5016, -60, 5017, -60, 5024), app.codes);
    }

    @Test
    public void previewPausesAndResumes() {
        // stopPreview drops the fps to 0 and resumePreview brings it back. A second resume while
        // the preview already runs adds -5009.
        live.setPreviewResolution(new Resolution(640, 480));
        assertEquals(new Resolution(640, 480), live.getPreviewResolution());
        live.stopPreview();
        assertTrue(Phone.until(() -> live.getPreviewingFps() == 0, 5000));
        live.resumePreview();
        assertTrue(Phone.until(() -> live.getPreviewingFps() > 0, 10000));
        live.resumePreview();
        // 13 (encoder tested) comes from the camera's worker thread.
        assertTrue(app.codes.remove(Integer.valueOf(13)));
        assertEquals(Arrays.asList(5019, 5008, 5009, -5009), app.codes);
    }

    @Test
    public void changeCameraSwitchesFacingUnlessThereIsNoFrontCamera() {
        live.changeCamera();
        // The switch completes on another thread, so the check polls until code 10 arrives.
        assertTrue(Phone.until(() -> app.codes.contains(10), 10000));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        live.getPreviewResolutionList(IMysohaLivestream.MSHAspectRatio.RATIO_4_3);
        live.stopPreview();
        // The paused camera is released, so it offers no sizes.
        assertTrue(Phone.until(() -> live.getRecommendedStreamResolutionList().isEmpty(), 5000));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        app.codes.clear();
        live.changeCamera();
        // With no front camera the refusal is reported at once, since the list is read without
        // waiting.
        assertEquals(Collections.singletonList(-12), app.codes);
    }

    @Test
    public void flashLightNeedsTorchSupport() {
        // Without torch support the call returns false.
        assertFalse(live.turnFlashLightOn());
        ShadowCamera.ShadowParameters parameters = Shadow.extract(Camera.open(1).getParameters());
        // Adding FLASH_MODE_TORCH to camera 1's supported modes turns the refusal into success.
        // Each call adds one code.
        parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        assertTrue(live.turnFlashLightOn());
        assertTrue(live.turnFlashLightOff());
        assertEquals(Arrays.asList(-5012, 5012, 5013), app.codes);
    }

    @Test
    public void effectsAreListedAndApplied() {
        List<Texture2dProgram.ProgramType> effects = live.getEffectList();
        assertEquals(Texture2dProgram.ProgramType.ORIGIN, effects.get(0));
        // Applying the last effect, setting the level and clearing the effect add only two codes
        // for three calls.
        live.setEffect(effects.get(effects.size() - 1));
        live.setLevelParam(80);
        live.setEffect(null);
        assertEquals(Arrays.asList(5014, -5014), app.codes);
        Phone.run(200);
        // Rendering must still produce frames 200 ms after the effect changes.
        assertTrue(live.getPreviewingFps() > 0);
    }

    @Test
    public void watermarkIsSetShownDraggedAndPinched() throws Exception {
        // Each accepted watermark adds 5007. A text size of 5 and a null bitmap are both refused
        // with -5006.
        live.setEnableWatermark(true);
        live.setObjectWatermark("LIVE", Color.WHITE, 48);
        live.setObjectWatermark("LIVE", Color.WHITE, 5);
        live.setObjectWatermark(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 80f, 40f);
        live.setObjectWatermark((Bitmap) null);
        live.setObjectWatermark("LIVE 2", Color.WHITE, 48, 120f, 40f);
        live.setObjectWatermark(Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888));
        assertEquals(Arrays.asList(5004, 5007, -5006, 5007, -5006, 5007, 5007), app.codes);

        LiveBroadcaster broadcaster = service.get();
        // The renderer places the watermark asynchronously, so its x is polled until it becomes
        // positive.
        assertTrue(Phone.until(() -> broadcaster.renderer.getWatermark().getX() > 0, 5000));
        float x = broadcaster.renderer.getWatermark().getX();
        float y = broadcaster.renderer.getWatermark().getY();
        View glView = broadcaster.glView;
        // Only a touch on a shown watermark is consumed by glView. The following move shifts the
        // watermark by the same (-10, -20) offset as the finger.
        assertTrue(glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y)));
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x - 10, y - 20));
        assertTrue(Phone.until(() -> broadcaster.renderer.getWatermark().getX() == x - 10
                && broadcaster.renderer.getWatermark().getY() == y - 20, 5000));
        float width = watermarkWidth(broadcaster);
        glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x - 10, y - 20));
        // OR-ing 1 << ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the finger going down.
        // The fingers start 100 px apart.
        glView.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x - 10, x - 110, y - 20));
        glView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, x, x - 110, y - 20));
        // Widening the span from 100 to 110 px by moving the first finger adds 11 to the surface
        // width. The width is read without waiting, so the resize happens during dispatch.
        assertEquals(width + 11, watermarkWidth(broadcaster), 0.01);
        live.setEnableWatermark(false);
        // Once the watermark is disabled, the same touch is no longer consumed.
        assertFalse(glView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y)));
    }

    /**
     * Builds a two-pointer event with pointer ids 0 and 1 and both fingers at the same y. The
     * arguments after the coordinates are meta state, button state, x and y precision of 1,
     * device, edge flags, source and flags.
     */
    private static MotionEvent pinch(int action, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = x0;
        at[1].x = x1;
        at[0].y = at[1].y = y;
        return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Reads StreamRenderer's private watermarkSurface field by reflection. Renaming that field
     * makes this helper throw NoSuchFieldException.
     */
    private static float watermarkWidth(LiveBroadcaster broadcaster) throws Exception {
        Field surface = StreamRenderer.class.getDeclaredField("watermarkSurface");
        surface.setAccessible(true);
        return ((WatermarkSurface) surface.get(broadcaster.renderer)).getWidth();
    }

    /**
     * A single-pointer event stamped with the current uptime as both its down time and event time.
     */
    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void muteOtherMusicToggles() {
        live.muteOtherMusic();
        // The first call mutes and the second unmutes, each with its own code.
        live.muteOtherMusic();
        assertEquals(Arrays.asList(5002, 5003), app.codes);
    }

    @Test
    public void releaseUnbinds() {
        live.releaseResource();
        // The first release adds no code. After it, a second call reports -5.
        Phone.run(50);
        live.releaseResource();
        assertEquals(Collections.singletonList(-5), app.codes);
    }

    @Test
    public void rotationTurnsTheStreamSize() {
        // The stream size starts in portrait.
        assertEquals(new Resolution(480, 854), live.getCurrentStreamResolution());
        ShadowDisplay.getDefaultDisplay();
        shadowOf(screen.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The service is told of the configuration change directly, after the display's rotation
        // has been set. Width and height then swap asynchronously.
        service.get().onConfigurationChanged(new Configuration());
        assertTrue(Phone.until(() -> new Resolution(854, 480).equals(live.getCurrentStreamResolution()), 5000));
    }
}
