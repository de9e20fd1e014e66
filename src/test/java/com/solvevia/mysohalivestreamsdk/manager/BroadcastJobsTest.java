/*
 * Runs the broadcasting features end to end. Before each test it starts a local nginx-rtmp, a
 * loopback HTTP server that stores every body sent to /log, the LiveBroadcaster service and an
 * activity. Once the preview runs, it hands AuthPlayerListener a success answer whose options
 * carry a log id and the log server's URL, so the manager is authorised without leaving the
 * machine. Tests go live through goLive, wait on listener codes, and some read back the FLV that
 * nginx recorded to check tag order. close tears everything down, skipping the service if a test
 * already destroyed it.
 */
package com.solvevia.mysohalivestreamsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;

import com.solvevia.mysohalivestreamsdk.livestreamCamera.LiveBroadcaster;
import com.solvevia.mysohalivestreamsdk.network.FlvReader;
import com.solvevia.mysohalivestreamsdk.network.NginxRtmp;
import com.solvevia.mysohalivestreamsdk.phone.Phone;
import com.solvevia.mysohalivestreamsdk.utils.DeviceUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The jobs that go live, behind the licence check (the test's own success answer), against
 * nginx-rtmp on loopback, with the status logs posted to a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastJobsTest {
    private final Phone.Listener app = new Phone.Listener();
    private final NginxRtmp nginx = new NginxRtmp();
    /**
     * The HTTP handler thread adds entries while the test thread streams over them, so the list is
     * copy-on-write.
     */
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private HttpServer logServer;
    private ServiceController<LiveBroadcaster> service;
    /**
     * Set by the test that destroys the service itself, so close does not destroy it a second
     * time.
     */
    private boolean serviceDestroyed;
    private ActivityController<Activity> screen;
    private IMysohaLivestream live;

    @Before
    public void open() throws Exception {
        nginx.start();
        // Port 0 lets the system pick a free port; the chosen port is read back when the log URL
        // is built.
        logServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        logServer.createContext("/log", exchange -> {
            logs.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        logServer.start();
        service = Phone.start();
        screen = Robolectric.buildActivity(Activity.class).setup();
        live = Phone.createSdk(screen.get(), app);
        assertTrue(Phone.until(() -> live.getPreviewingFps() > 0, 10000));
        String logUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + logServer.getAddress().getPort() + "/log";
        // The answer nests as data, then data, options, logId and logUrl; the status logs go to
        // the URL placed there.
        JSONObject answer = new JSONObject().put("data", new JSONObject().put("data", "token")
                .put("options", new JSONObject().put("logId", "log-1").put("logUrl", logUrl)));
        // The cast requires the SDK instance to be a LivestreamManager.
        new AuthPlayerListener(new AuthRunnable((LivestreamManager) live)).onAuthSuccessfully(1, answer);
        app.codes.clear();
    }

    @After
    public void close() throws Exception {
        if (!serviceDestroyed) {
            service.destroy();
        }
        screen.pause().stop().destroy();
        logServer.stop(0);
        nginx.stop();
    }

    /**
     * startBroadcasting is refused without a videoId or a URL, so both are set first. The
     * connection completes asynchronously and is marked by code 1.
     */
    private void goLive(String stream) {
        live.setLivestreamExtraValues(Collections.singletonMap("videoId", "v1"));
        live.setStreamUrl(nginx.url(stream));
        assertTrue(live.startBroadcasting());
        assertTrue(Phone.until(() -> app.codes.contains(1), 5000));
    }

    /** Audio and video each start with their sequence header, then frames in time order, ending together. */
    private static void assertAudioAndVideoInTimeOrder(File flv, int atLeast) throws Exception {
        List<FlvReader.Tag> audio = new java.util.ArrayList<>();
        List<FlvReader.Tag> video = new java.util.ArrayList<>();
        // FLV tag type 8 is audio and 9 is video. packetType 0 is a sequence header and 1 is a
        // frame.
        for (FlvReader.Tag tag : FlvReader.read(flv)) {
            if (tag.type == 8) {
                audio.add(tag);
            } else if (tag.type == 9) {
                video.add(tag);
            }
        }
        assertEquals(0, audio.get(0).packetType());
        assertTrue(audio.size() > atLeast);
        for (int i = 2; i < audio.size(); i++) {
            assertEquals(1, audio.get(i).packetType());
            assertTrue(audio.get(i).timestamp >= audio.get(i - 1).timestamp);
        }
        // The last audio tag must lie past timestamp 500, so audio kept flowing rather than
        // stopping after a few tags.
        assertTrue(audio.get(audio.size() - 1).timestamp > 500);
        assertEquals(0, video.get(0).packetType());
        assertTrue(video.get(1).isKeyFrame());
        assertTrue(video.size() > atLeast);
        for (int i = 1; i < video.size(); i++) {
            assertEquals(1, video.get(i).packetType());
            // Video timestamps must strictly increase, except between the header and the first
            // frame.
            assertTrue(i == 1 || video.get(i).timestamp > video.get(i - 1).timestamp);
        }
        // The last audio tag and the last video tag must end within 1000 of each other.
        assertTrue(Math.abs(video.get(video.size() - 1).timestamp - audio.get(audio.size() - 1).timestamp) < 1000);
    }

    private static boolean videoEncoderEnded() {
        // The video encoder runs on a thread named StreamRecorder. It counts as ended when no live
        // thread carries that name.
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("StreamRecorder"));
    }

    @Test
    public void broadcastsToTheServerAndStops() throws Exception {
        goLive("job5");
        assertTrue(live.isConnected());
        assertEquals(1019, app.events.get(0).getInt("event"));
        assertEquals("v1", app.events.get(0).getString("videoId"));
        // A URL change is refused while live.
        assertFalse(live.setStreamUrl(nginx.url("other")));
        live.setStreamBitrate(1000);
        Phone.run(1500);
        assertEquals(0, live.getFrameCountRetry());
        live.stopBroadcasting();
        assertTrue(Phone.until(() -> app.codes.contains(2), 5000));
        assertFalse(live.isConnected());
        assertEquals(1020, app.events.get(1).getInt("event"));
        // The stop event carries a dur of at least the 1500 the stream ran.
        assertTrue(app.events.get(1).getLong("dur") >= 1500);
        live.stopBroadcasting();
        assertEquals(Arrays.asList(5018, 5010, 1, -5010, -7, 111, 2, -2, -7), app.codes);
        // The recording is read only after the encoder thread has ended.
        assertTrue(Phone.until(BroadcastJobsTest::videoEncoderEnded, 2000));
        assertAudioAndVideoInTimeOrder(nginx.recording("job5"), 20);

        // A stopped stream stays stopped when the phone turns.
        app.codes.clear();
        shadowOf(screen.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        service.get().onConfigurationChanged(new Configuration());
        Phone.run(2500);
        // After a stop, rotating the phone adds no code at all within 2.5 s, so nothing restarts.
        assertEquals(Collections.emptyList(), app.codes);
    }

    @Test
    public void startIsRefusedWithItsReason() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // The first refusal comes from having no network. Each later refusal comes after removing
        // the previous cause, so the codes arrive in the order the causes are cleared.
        refused();
        shadowOf(network).setActiveNetworkInfo(connected);
        DeviceUtils.setEncoderState(phone, false);
        refused();
        DeviceUtils.setEncoderState(phone, true);
        refused();
        live.setLivestreamExtraValues(Collections.singletonMap("videoId", "v1"));
        refused();
        // The socket binds a free port and closes it before the start, so nothing listens there
        // when the connection is tried.
        try (ServerSocket closed = new ServerSocket(0)) {
            live.setStreamUrl("rtmp://localhost:" + closed.getLocalPort() + "/live/none");
        }
        refused();
        live.stopPreview();
        assertTrue(Phone.until(() -> live.getPreviewingFps() == 0, 5000));
        // With the preview stopped, the start is still refused even though the URL and videoId are
        // valid.
        refused();
        live.stopBroadcasting();
        assertEquals(Arrays.asList(-40, -30, -25, 5018, -61, 5010, -1, 5008, -10, -2, -7), app.codes);
    }

    private void refused() {
        assertFalse(live.startBroadcasting());
        // Gives the service 20 ms to report its codes before the next call.
        Phone.run(20);
    }

    @Test
    public void reconnectsWhenTheServerComesBack() throws Exception {
        // Negative values are refused with their own codes and leave the settings as they were.
        // The later 3 and 10 are accepted.
        live.setMaximumReconnectTry(-1);
        live.setTimeoutReconnect(-1);
        live.setMaximumReconnectTry(3);
        live.setTimeoutReconnect(10);
        assertEquals(3, live.getMaximumReconnect());
        assertEquals(10, live.getTimeoutReconnect());
        assertEquals(Arrays.asList(-5001, -5000, 5001, 5000), app.codes);
        goLive("job6");
        nginx.stop();
        // Stopping nginx drops the live connection, reported as -70. After the restart, the
        // reconnect reports 3 and 1111 within 15 s.
        assertTrue(Phone.until(() -> app.codes.contains(-70), 5000));
        nginx.start();
        assertTrue(Phone.until(() -> app.codes.contains(3), 15000));
        assertTrue(app.codes.contains(1111));
        assertTrue(live.isConnected());
    }

    @Test
    public void reconnectGivesUpAfterItsTimeout() throws Exception {
        // With a timeout of 1 and the server left down, the reconnect gives up with -4.
        live.setTimeoutReconnect(1);
        goLive("job6b");
        nginx.stop();
        assertTrue(Phone.until(() -> app.codes.contains(-4), 15000));
        assertFalse(live.isConnected());
    }

    @Test
    public void savesTheStreamToAFileWhileLive() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved");
        // prepareRecording returns the path the file will be written to. Saving must be enabled
        // before going live.
        String path = live.prepareRecording(folder.getPath(), "live");
        live.setEnableSaveFile(true);
        goLive("job14");
        Phone.run(1000);
        live.stopBroadcasting();
        assertTrue(Phone.until(() -> app.codes.contains(2), 5000));
        assertTrue(app.codes.containsAll(Arrays.asList(5021, 5022, 5023)));
        // The file gets a lower tag threshold than the server recording, because the stream ran
        // for 1 s.
        assertAudioAndVideoInTimeOrder(new File(path), 10);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.codes.clear();
        // Without write permission, prepareRecording returns null and adds two codes.
        assertNull(live.prepareRecording(folder.getPath(), "again"));
        assertEquals(Arrays.asList(-5021, -16), app.codes);
    }

    @Test
    public void adaptiveBitrateMovesInsideTheRangeOfTheStreamSize() {
        // Enabled before going live. The bitrate must rise above its start within 5 s and stay at
        // or below 2000 afterwards.
        live.setEnableAutoAdaptiveStream(true);
        int before = live.getStreamBitrate();
        goLive("job15");
        assertTrue(Phone.until(() -> live.getStreamBitrate() > before, 5000));
        Phone.run(2000);
        assertTrue(live.getStreamBitrate() <= 2000);
        live.setEnableAutoAdaptiveStream(false);
        assertEquals(Arrays.asList(5011, 5018, 5010, 1, -7), app.codes);
    }

    @Test
    public void warnsOfLowBandwidthAndPostsStatusLogs() {
        goLive("job16");
        assertTrue(Phone.until(() -> !app.lowBandwidth.isEmpty(), 5000));
        // Logs arrive on the server thread, so they are polled for. Once a Broadcasting log has
        // arrived, the Authorized log is checked without waiting.
        assertTrue(Phone.until(() -> logs.stream().anyMatch(log -> log.contains("Broadcasting")), 5000));
        assertTrue(logs.stream().anyMatch(log -> log.contains("Authorized")));
    }

    @Test
    public void destroyingTheServiceStopsTheStream() {
        goLive("job18");
        // Destroying the service while live stops the stream and reports 111 and 2.
        live.releaseResource();
        service.destroy();
        serviceDestroyed = true;
        assertTrue(Phone.until(() -> app.codes.contains(2), 5000));
        assertTrue(app.codes.contains(111));
        assertFalse(live.isConnected());
    }

    @Test
    public void rotationWhileLiveStopsAndOpensTheStreamAgain() {
        goLive("job19");
        app.codes.clear();
        shadowOf(screen.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        service.get().onConfigurationChanged(new Configuration());
        assertTrue(Phone.until(() -> app.codes.contains(1), 10000));
        // Rotation while live stops the stream (111, 2) and opens it again (1), ending connected.
        assertEquals(Arrays.asList(111, 2, 1), app.codes.subList(0, 3));
        assertTrue(live.isConnected());
    }
}
