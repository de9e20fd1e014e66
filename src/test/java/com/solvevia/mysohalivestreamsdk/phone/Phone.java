/*
 * Sets up a Robolectric device for the SDK. start grants the permissions, declares front camera
 * and microphone features, registers back and front camera infos and makes every AudioRecord read
 * from a new SilentMicrophone. It then creates the LiveBroadcaster service and registers its
 * binder, so a later bindService with that intent gets it. createSdk builds the SDK as an app
 * would, and Listener collects each callback into thread-safe lists that tests poll. run and until
 * advance the main looper in 10 ms steps alongside real time, which is how the SDK's main-thread
 * work gets to run.
 */
package com.solvevia.mysohalivestreamsdk.phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.FrameLayout;

import com.solvevia.mysohalivestreamsdk.livestreamCamera.LiveBroadcaster;
import com.solvevia.mysohalivestreamsdk.manager.IMysohaLivestream;
import com.solvevia.mysohalivestreamsdk.manager.OnInfoConnectionListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, shared by the example's runner and the tests: permissions,
 * features, a back and a front camera, a paced microphone, the LiveBroadcaster service reachable
 * through bindService, and a main thread that turns as the phone's would.
 */
public final class Phone {

    /** What an app hears through its listener. */
    public static class Listener implements OnInfoConnectionListener {
        /**
         * Copy-on-write lists, since callbacks may come from any thread while tests read them.
         */
        public final List<Integer> secure = new CopyOnWriteArrayList<>();
        public final List<Integer> codes = new CopyOnWriteArrayList<>();
        public final List<JSONObject> events = new CopyOnWriteArrayList<>();
        public final List<Integer> lowBandwidth = new CopyOnWriteArrayList<>();

        @Override
        public void onSecureSDKListener(int code) {
            secure.add(code);
        }

        @Override
        public void onStreamerListener(int code) {
            codes.add(code);
        }

        @Override
        public void onStreamerListener(JSONObject event) {
            events.add(event);
        }

        @Override
        public void onLowStreamBandwidthListener(int upstreamBandwidth, double idealBandwidth) {
            // Only the upstream figure is kept; idealBandwidth is dropped.
            lowBandwidth.add(upstreamBandwidth);
        }
    }

    private Phone() {
    }

    /**
     * Sets up the phone and creates the service; the manager's bindService then reaches its binder.
     */
    public static ServiceController<LiveBroadcaster> start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // The facing constant also serves as the camera id, so the back camera is id 0 and the
        // front camera id 1, with sensor orientations of 90 and 270 degrees.
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowAudioRecord.setSourceProvider(SilentMicrophone::new);

        // create() runs onCreate only. The service is not bound through the controller; onBind is
        // called once here, and its binder is what bindService hands out for this intent's
        // component.
        ServiceController<LiveBroadcaster> service = Robolectric.buildService(LiveBroadcaster.class).create();
        Intent intent = new Intent(app, LiveBroadcaster.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LiveBroadcaster.class), service.get().onBind(intent));
        return service;
    }

    /**
     * The SDK as an app creates it, previewing in the activity's content.
     */
    public static IMysohaLivestream createSdk(Activity activity, Listener listener) {
        FrameLayout preview = new FrameLayout(activity);
        // The preview container becomes the activity's content view before the SDK receives it.
        activity.setContentView(preview);
        return IMysohaLivestream.create(activity, preview, true, listener);
    }

    private static void addCamera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }

    /**
     * Turns the main looper for ms of real time, its clock following, as the phone's main thread
     * would: posted calls, AsyncTask results and CountDownTimers run.
     */
    public static void run(long ms) {
        // done is never true, so this always takes at least ms of real time and returns false.
        until(() -> false, ms);
    }

    /**
     * Turns the main looper until done is true or timeoutMs of real time have passed.
     */
    public static boolean until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper is idled before done is checked, so even a timeout of 0 runs one 10 ms
            // step and checks once. Each step advances the looper clock 10 ms and sleeps about 10
            // ms, so the clock roughly keeps pace with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into an unchecked exception so callers need not declare
                // InterruptedException.
                throw new IllegalStateException(e);
            }
        }
    }
}
