/*
 * Checks the manager's lifecycle through IMysohaLivestream. It covers calls on an instance that
 * never bound, a release while the bind is pending, what the service reports when bound once or
 * twice, the codes init gives for missing permissions and features, and the authSDK path ending in
 * refusal. Codes go to a Phone.Listener. Tests that need the service call Phone.start before
 * creating the SDK.
 */
package com.solvevia.mysohalivestreamsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.solvevia.mysohalivestreamsdk.phone.Phone;
import com.solvevia.mysohalivestreamsdk.utils.DeviceUtils;
import com.solvevia.mysohalivestreamsdk.utils.Resolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LivestreamManagerTest {
    private final Phone.Listener app = new Phone.Listener();

    /**
     * Each call sets up a fresh activity and binds a new SDK instance to it.
     */
    private IMysohaLivestream create() {
        return Phone.createSdk(Robolectric.buildActivity(Activity.class).setup().get(), app);
    }

    @Test
    public void unboundCallsAnswerMinusFive() {
        // Never bound, so every call answers -5, getters included. Getters also return empty
        // defaults: an empty string, a 0x0 resolution and an empty list. setAudioQuality adds
        // -5024 ahead of the -5 codes.
        IMysohaLivestream live = IMysohaLivestream.create(RuntimeEnvironment.getApplication(), null, true, app);
        live.setAudioQuality(IMysohaLivestream.AudioQuality.AUDIO_QUALITY_HIGH);
        assertFalse(live.startBroadcasting());
        assertEquals("", live.getStreamUrl());
        assertEquals(new Resolution(0, 0), live.getPreviewResolution());
        assertTrue(live.getEffectList().isEmpty());
        live.setLevelParam(80);
        live.releaseResource();
        assertEquals(Arrays.asList(-5024, -5, -5, -5, -5, -5, -5, -5), app.codes);
    }

    @Test
    public void releaseWhileTheBindIsPendingUnbinds() {
        Phone.start();
        // The release comes right after creation, before the bind completes. It still reports -5
        // and leaves no bound connection behind.
        create().releaseResource();
        assertEquals(Collections.singletonList(-5), app.codes);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void factoryBindsTheServiceWhichTestsTheEncoderOnce() {
        Phone.start();
        IMysohaLivestream first = create();
        assertTrue(Phone.until(() -> first.getPreviewingFps() > 0, 10000));
        // By the time the first instance previews, it has reported only 9.
        assertEquals(Collections.singletonList(9), app.codes);

        app.codes.clear();
        create();
        // A second instance reports 9 and, after a while, 13, so the check polls.
        assertTrue(Phone.until(() -> app.codes.contains(13), 10000));
        assertTrue(app.codes.contains(9));
    }

    @Test
    public void initReportsWhatThePhoneLacks() {
        Phone.start();
        Application phone = RuntimeEnvironment.getApplication();
        shadowOf(phone).denyPermissions(Manifest.permission.CAMERA);
        // Each missing permission or feature gives its own code followed by -13, within 20 ms.
        assertCreateAnswers(-11, -13);
        shadowOf(phone).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(phone).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertCreateAnswers(-20, -13);
        shadowOf(phone).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
        assertCreateAnswers(-21, -13);
        shadowOf(phone.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        DeviceUtils.setEncoderState(phone, false);
        create();
        // A failed encoder state gives -30 alongside 9 and 13. It arrives asynchronously, so the
        // check polls.
        assertTrue(Phone.until(() -> app.codes.contains(-30), 10000));
        assertTrue(app.codes.containsAll(Arrays.asList(9, 13)));
    }

    private void assertCreateAnswers(Integer... codes) {
        app.codes.clear();
        create();
        Phone.run(20);
        assertEquals(Arrays.asList(codes), app.codes);
    }

    @Test
    public void authorizationReachesTheLicenceStandInWhichRefuses() {
        Phone.start();
        IMysohaLivestream live = create();
        assertTrue(Phone.until(() -> app.codes.contains(9), 10000));
        live.authSDK("app", "secret", "player");
        // Authorisation codes go to the separate secure list: 51 and then -54.
        assertTrue(Phone.until(() -> app.secure.contains(-54), 10000));
        assertEquals(Arrays.asList(51, -54), app.secure);
        assertFalse(live.startBroadcasting());
        // The refused start adds -50 to the secure list as well.
        assertEquals(Arrays.asList(51, -54, -50), app.secure);
    }
}
