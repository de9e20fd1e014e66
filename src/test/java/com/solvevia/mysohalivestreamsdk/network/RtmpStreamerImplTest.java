/*
 * Drives RtmpStreamerImpl against a live local nginx under Robolectric. It checks the send queue,
 * the streamer's own .flv recording, what the server records, frame dropping, failed connects and
 * the single reconnect request. Each test gets a fresh nginx and a HandlerThread whose looper is
 * given to the streamer, and events collects listener and handler callbacks as strings in arrival
 * order. blockStreamer parks that looper, so writes pile up and can be counted. await polls a
 * condition for up to 5 s. tearDown releases the streamer, joins its thread and only then stops
 * nginx.
 */
package com.solvevia.mysohalivestreamsdk.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RtmpStreamerImplTest {

    /** SPS and PPS behind 4-byte start codes; frames below use 3-byte ones. */
    static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0xab, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};

    private final NginxRtmp nginx = new NginxRtmp();
    /**
     * Copy-on-write because callbacks arrive on the streamer's thread and the main looper while
     * the test thread reads.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private HandlerThread thread;
    private RtmpStreamerImpl streamer;

    @Before
    public void setUp() throws Exception {
        nginx.start();
        thread = new HandlerThread("rtmp");
        thread.start();
        streamer = new RtmpStreamerImpl(thread.getLooper(), RuntimeEnvironment.getApplication(),
                new StreamEventListener() {
                    public void onAudioFrameDropped(String reason) { events.add("audioDropped"); }
                    public void onVideoFrameDropped(String reason) { events.add("videoDropped"); }
                },
                new RtmpEventHandler() {
                    public void onReconnectStream() { events.add("reconnect"); }
                    public void notifyCloseSuccess() { events.add("closed"); }
                });
    }

    @After
    public void tearDown() throws Exception {
        // Joins for at most 5 s, so a thread that keeps running cannot hang tearDown. nginx is
        // stopped last so the release can still reach the server.
        streamer.release(true);
        thread.join(5000);
        nginx.stop();
    }

    /** Video frames at 0, 33, 66... and audio frames at 0, 23, 46... from start, audio written last. */
    private void sendFrames(int start, int count) {
        for (int i = 0; i < count; i++) {
            // Each frame has a 3-byte start code, then NAL type 0x65 (IDR) for the first frame and
            // 0x41 for the rest, then 0x10 + i so frames can be told apart in the output. Only the
            // first frame is flagged as a key frame.
            streamer.writeVideo(new byte[]{0, 0, 1, (byte) (i == 0 ? 0x65 : 0x41), (byte) (0x10 + i)}, start + i * 33, i == 0);
        }
        for (int i = 0; i < count; i++) {
            // All audio is written after all video. The recordings below show the frames
            // interleaved by time again, so the streamer orders them itself.
            streamer.writeAudio(new byte[]{0x21, (byte) i}, start + i * 23);
        }
    }

    /** Holds the streamer's thread until the latch opens. */
    private CountDownLatch blockStreamer() {
        CountDownLatch latch = new CountDownLatch(1);
        // This runnable occupies the looper until the latch opens, so anything the streamer posts
        // later waits behind it.
        new Handler(thread.getLooper()).post(() -> {
            try {
                latch.await();
            } catch (InterruptedException ignored) {
            }
        });
        return latch;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms and fails with "timed out" once 5 s have passed.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Times of the audio and video frames (not sequence headers) in an .flv file. */
    private static int[] frameTimes(List<FlvReader.Tag> tags) {
        // Packet type 0 marks sequence headers, so only real frames are kept.
        return tags.stream().filter(t -> t.type != 18 && t.packetType() == 1).mapToInt(t -> t.timestamp).toArray();
    }

    @Test
    public void publishesInTimeOrderAndRecordsWhatIsSentWhileRecording() throws Exception {
        assertTrue(streamer.connect(nginx.url("s")));
        // RTMPMuxer reports its connection state as an int, 1 or 0.
        assertEquals(1, RTMPMuxer.isConnected());
        CountDownLatch latch = blockStreamer();
        streamer.writeVideoConfig(CONFIG, 640, 360, 30);
        streamer.writeAudioConfig(new byte[]{0x12, 0x10}, 44100, 2);
        sendFrames(0, 4);
        // 10 = 2 configs + 4 video frames + 4 audio frames, all still queued behind the blocked
        // looper.
        assertEquals(10, streamer.getRemainingFrames());
        latch.countDown();
        await(() -> streamer.getRemainingFrames() == 0);

        // "sub" does not exist yet, so a readable file at the returned path shows the streamer
        // creates the folder.
        File folder = new File(Files.createTempDirectory("rec").toFile(), "sub");
        String path = streamer.prepareRecord(folder.getPath(), "file");
        assertEquals(new File(folder, "file.flv").getPath(), path);
        assertTrue(streamer.startRecord());
        latch = blockStreamer();
        // Sends video at 200, 233, 266 and audio at 200, 223, 246 while recording.
        sendFrames(200, 3);
        latch.countDown();
        await(() -> streamer.getRemainingFrames() == 0);
        assertTrue(streamer.stopRecord());
        // A second stop reports false because nothing is being recorded any more.
        assertFalse(streamer.stopRecord());

        List<FlvReader.Tag> rec = FlvReader.read(new File(path));
        String text = FlvReader.describe(rec);
        // The file opens with onMetaData, then the video and audio sequence headers. The configs
        // sent before recording started are therefore replayed into the file.
        assertEquals(text, Arrays.asList(18, 9, 8), Arrays.asList(rec.get(0).type, rec.get(1).type, rec.get(2).type));
        assertTrue(new String(rec.get(0).data, "ISO-8859-1").matches("(?s).*onMetaData.*width.*"));
        assertEquals(text, 0, rec.get(1).packetType() + rec.get(2).packetType());
        // The first frame after the headers is the key frame sent at 200.
        assertTrue(rec.get(3).isKeyFrame());
        // Times are rebased to the start of recording: video 200/233/266 becomes 0/33/66 and audio
        // 200/223/246 becomes 0/23/46, and the tags come out sorted as 0, 0, 23, 33, 46, 66.
        assertArrayEquals(text, new int[]{0, 0, 23, 33, 46, 66}, frameTimes(rec));

        streamer.release(false);
        // The close callback reaches the listener through the main looper, so it is idled on each
        // poll.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !events.isEmpty();
        });
        assertEquals(Collections.singletonList("closed"), events);
        assertFalse(streamer.isConnected());
        assertEquals(0, RTMPMuxer.isConnected());

        // nginx may not have flushed its file yet. A file that is missing or shorter than the FLV
        // header throws, and that only means not ready.
        await(() -> {
            try {
                return frameTimes(FlvReader.read(nginx.recording("s"))).length >= 14;
            } catch (Exception e) {
                return false;
            }
        });
        List<FlvReader.Tag> tags = FlvReader.read(nginx.recording("s"));
        // This is the AVC sequence header in FLV: 0x17 (key frame, AVC), packet type 0 and
        // composition time 0, then version 1. Profile, compatibility and level are copied from the
        // SPS, followed by 0xff (4-byte NAL lengths), 0xe1 (one SPS), a 2-byte length of 5, the
        // SPS, then one PPS of length 4.
        byte[] avcHeader = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 5,
                0x67, 0x42, 0, 0x1e, (byte) 0xab, 1, 0, 4, 0x68, (byte) 0xce, 0x38, (byte) 0x80};
        FlvReader.Tag video = tags.stream().filter(t -> t.type == 9).findFirst().get();
        assertArrayEquals(avcHeader, video.data);
        FlvReader.Tag audio = tags.stream().filter(t -> t.type == 8).findFirst().get();
        // 0xaf is FLV's AAC sound header. It is followed by packet type 0 and the two config bytes
        // passed to writeAudioConfig, unchanged.
        assertArrayEquals(new byte[]{(byte) 0xaf, 0, 0x12, 0x10}, audio.data);
        FlvReader.Tag key = tags.stream().filter(t -> t.type == 9 && t.packetType() == 1).findFirst().get();
        // The 3-byte start code is replaced by a 4-byte length (2) after the 0x17, packet type 1
        // and zero composition time.
        assertArrayEquals(new byte[]{0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x10}, key.data);
        // The server keeps absolute times from both batches. The first gives video 0/33/66/99 and
        // audio 0/23/46/69, the second 200 to 266, 14 frames in all.
        assertArrayEquals(FlvReader.describe(tags), new int[]{0, 0, 23, 33, 46, 66, 69, 99, 200, 200, 223, 233, 246, 266},
                frameTimes(tags));
    }

    @Test
    public void fullQueueDropsFramesAndSaysSo() throws Exception {
        assertTrue(streamer.connect(nginx.url("q")));
        CountDownLatch latch = blockStreamer();
        // Two video frames too many while the looper is blocked. The audio frame that follows
        // finds the queue full as well.
        for (int i = 0; i < RtmpStreamerImpl.MAX_QUEUED_FRAMES + 2; i++) {
            streamer.writeVideo(new byte[]{0, 0, 1, 0x41, 1}, i * 33, false);
        }
        streamer.writeAudio(new byte[]{1}, 0);
        assertEquals(RtmpStreamerImpl.MAX_QUEUED_FRAMES, streamer.getRemainingFrames());
        // The drop callbacks are checked without idling any looper, so they run before the write
        // call returns.
        assertEquals(Arrays.asList("videoDropped", "videoDropped", "audioDropped"), events);
        latch.countDown();
        await(() -> streamer.getRemainingFrames() == 0);
        assertEquals(0, streamer.getFrameCountRetry());
    }

    @Test
    public void connectFailsCleanlyAndNothingIsQueuedWhileDisconnected() throws Exception {
        // Picks a port and closes it again, so nothing listens there and the connect is refused.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertFalse(streamer.connect("rtmp://127.0.0.1:" + port + "/live/s"));
        // url("") minus its trailing slash names no stream. The server is up, but connect still
        // returns false.
        assertFalse(streamer.connect(nginx.url("").replaceAll("/$", "")));
        assertFalse(streamer.isConnected());
        assertEquals(0, RTMPMuxer.isConnected());

        streamer.writeVideoConfig(CONFIG, 640, 360, 30);
        sendFrames(0, 2);
        // Writes while disconnected are neither queued nor reported as dropped.
        assertEquals(0, streamer.getRemainingFrames());
        assertTrue(events.isEmpty());
        // Preparing a recording works without a connection, but starting one does not.
        assertTrue(streamer.prepareRecord(Files.createTempDirectory("rec").toString(), "x") != null);
        assertFalse(streamer.startRecord());
        // A folder that cannot be created under /proc makes prepareRecord return null.
        assertNull(streamer.prepareRecord("/proc/no-such-folder", "x"));
    }

    @Test
    public void serverStoppingMidStreamAsksOnceToReconnect() throws Exception {
        assertTrue(streamer.connect(nginx.url("lost")));
        streamer.writeVideoConfig(CONFIG, 640, 360, 30);
        sendFrames(0, 3);
        nginx.stop();
        // One frame is sent per poll so the streamer keeps writing to the dead connection and
        // notices the failure. The reconnect request arrives through the main looper.
        await(() -> {
            sendFrames(100, 1);
            shadowOf(Looper.getMainLooper()).idle();
            return events.contains("reconnect");
        });
        sendFrames(200, 3);
        // Gives the streamer time to handle the later frames, so a second reconnect request would
        // show up here.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("reconnect"), events);
        assertFalse(streamer.isConnected());
        assertEquals(0, RTMPMuxer.isConnected());
    }
}
