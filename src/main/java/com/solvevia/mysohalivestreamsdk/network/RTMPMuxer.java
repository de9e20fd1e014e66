/*
 * Publishes a live stream over RTMP on a plain socket. open parses the URL, does the simple
 * handshake, announces its chunk size and runs connect, releaseStream, FCPublish, createStream and
 * publish, waiting for the replies it needs. Only then does it mark itself open, set the static
 * current and start a daemon reader thread. write chunks each message under a lock shared with the
 * reader's control replies. The reader reassembles chunks, answers control messages, sends
 * acknowledgements and reports a loss once; close ends the publication without that report.
 */
package com.solvevia.mysohalivestreamsdk.network;

import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A plain-Java RTMP publishing client: simple handshake, connect, createStream and publish (live),
 * then audio, video and data messages. Server messages are read on a reader thread once published.
 * One connection at a time, which is what the static isConnected reports.
 */
public class RTMPMuxer {

    private static final String TAG = RTMPMuxer.class.getSimpleName();

    /**
     * FLV tag types, which RTMP also uses as message type ids; write accepts these three.
     */
    public static final int TYPE_AUDIO = 8;
    public static final int TYPE_VIDEO = 9;
    public static final int TYPE_DATA = 18;

    private static final int TYPE_SET_CHUNK_SIZE = 1;
    private static final int TYPE_ACK = 3;
    private static final int TYPE_USER_CONTROL = 4;
    private static final int TYPE_WINDOW_ACK_SIZE = 5;
    private static final int TYPE_SET_PEER_BANDWIDTH = 6;
    private static final int TYPE_COMMAND = 20;

    /**
     * Outgoing chunk size, announced right after the handshake and before any message longer than
     * the 128 bytes the peer assumes until told.
     */
    private static final int CHUNK_SIZE = 4096;
    /**
     * Bounds the connect and every read during open; reads are unbounded once published.
     */
    private static final int TIMEOUT_MS = 5000;

    /** The published connection, if any. */
    private static volatile RTMPMuxer current;

    private final Runnable lostListener;
    /**
     * Exactly one of close and lost flips this to false, through getAndSet, which limits the loss
     * report to one call and keeps it away from close.
     */
    private final AtomicBoolean open = new AtomicBoolean();
    /**
     * Serialises whole messages, since the caller's writes and the reader thread's control replies
     * share one output stream.
     */
    private final Object writeLock = new Object();
    private Socket socket;
    private OutputStream out;
    private DataInputStream in;
    /**
     * Message stream id returned by createStream; publish and all media use it.
     */
    private int streamId;

    // Reading state
    private final Map<Integer, int[]> inHeaders = new HashMap<>();
    /**
     * Partial messages per chunk stream, since chunks of different streams may interleave;
     * inHeaders keeps each stream's last length, type and extended-time flag for headers that omit
     * them.
     */
    private final Map<Integer, ByteArrayOutputStream> inPayloads = new HashMap<>();
    private int inChunkSize = 128;
    private int lastType;
    /**
     * Every byte read through CountingInput, the handshake included; lastAck is its value at the
     * last acknowledgement.
     */
    private long received;
    private long lastAck;
    private long windowSize = Long.MAX_VALUE;

    /**
     * @param lostListener called once, on the thread that notices it, when a published connection
     *                     is lost (not after close()).
     */
    public RTMPMuxer(Runnable lostListener) {
        this.lostListener = lostListener;
    }

    /**
     * 1 while a stream is published, 0 otherwise.
     */
    public static int isConnected() {
        return current != null ? 1 : 0;
    }

    /**
     * Connects to rtmp://host[:port]/app/stream and publishes the stream; blocks until published
     * or failed.
     */
    public boolean open(String url) {
        try {
            URI uri = new URI(url);
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            int slash = path.indexOf('/', 1);
            if (!"rtmp".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || slash < 0
                    || slash == path.length() - 1) {
                DebugLog.error(TAG, "Invalid RTMP url: " + url);
                return false;
            }
            String app = path.substring(1, slash);
            String stream = path.substring(slash + 1) + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            int port = uri.getPort() > 0 ? uri.getPort() : 1935;

            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            out = socket.getOutputStream();
            in = new DataInputStream(new CountingInput(socket.getInputStream()));
            handshake();

            send(2, TYPE_SET_CHUNK_SIZE, 0, 0, int32(CHUNK_SIZE));
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("app", app);
            props.put("type", "nonprivate");
            props.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
            props.put("tcUrl", "rtmp://" + uri.getHost() + ":" + port + "/" + app);
            command(0, "connect", 1, props);
            // Blocks, reading and answering control messages, until the _result for transaction 1
            // arrives.
            awaitResult(1);
            // Replies to releaseStream and FCPublish are not awaited; awaitResult skips them
            // because their transaction numbers differ.
            command(0, "releaseStream", 2, null, stream);
            command(0, "FCPublish", 3, null, stream);
            // The (Object) cast passes one AMF null as the command object; a bare null would make
            // args itself null.
            command(0, "createStream", 4, (Object) null);
            // The _result is [name, transaction, command object, stream id]; a reply of another
            // shape throws and is caught below as a failed open.
            streamId = ((Number) awaitResult(4).get(3)).intValue();
            command(streamId, "publish", 5, null, stream, "live");
            awaitResult(5);

            // From here the reader blocks indefinitely; a 5 s timeout would turn an idle server
            // into a lost connection.
            socket.setSoTimeout(0);
            // open must be true before the reader starts, or its loop would end at once and report
            // a loss.
            open.set(true);
            current = this;
            Thread reader = new Thread(this::readLoop, "RTMPMuxer-reader");
            reader.setDaemon(true);
            reader.start();
            DebugLog.debug(TAG, "Published " + url);
            return true;
        } catch (Exception e) {
            DebugLog.error(TAG, "Open failed: " + e);
            closeSocket();
            return false;
        }
    }

    /**
     * Sends one FLV tag body as an RTMP message: audio, video or data (sent as @setDataFrame).
     * False when the write failed or the connection is not open.
     */
    public boolean write(int type, byte[] body, int timestamp) {
        if (!open.get()) {
            return false;
        }
        try {
            if (type == TYPE_DATA) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // @setDataFrame goes in front of the given body as an AMF0 string.
                Amf0.write(data, "@setDataFrame");
                data.write(body);
                body = data.toByteArray();
            }
            send(type == TYPE_AUDIO ? 4 : type == TYPE_VIDEO ? 6 : 5, type, streamId, timestamp, body);
            return true;
        } catch (IOException e) {
            DebugLog.error(TAG, "Write failed: " + e.getMessage());
            return false;
        }
    }

    public boolean isOpen() {
        return open.get();
    }

    /**
     * Ends the publication and closes the socket. No loss is reported for it.
     */
    public void close() {
        // open goes false first, so the reader's failure after the socket closes finds it false
        // and reports nothing; the closing commands go out only if the connection was open.
        if (open.getAndSet(false)) {
            try {
                command(0, "FCUnpublish", 6, null, "");
                command(0, "deleteStream", 7, null, (double) streamId);
            } catch (IOException e) {
                DebugLog.error(TAG, "Close: " + e.getMessage());
            }
        }
        if (current == this) {
            current = null;
        }
        closeSocket();
    }

    /**
     * Marks the connection lost and tells the listener, once.
     */
    void lost() {
        if (open.getAndSet(false)) {
            if (current == this) {
                current = null;
            }
            closeSocket();
            DebugLog.error(TAG, "Connection lost");
            lostListener.run();
        }
    }

    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private void handshake() throws IOException {
        // C1 is 1536 bytes: the time and zero fields (the first 8 bytes) are zeroed and the rest
        // is random.
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) {
            c1[i] = 0; // time 0, zero field: the simple handshake
        }
        out.write(3);
        out.write(c1);
        out.flush();
        if (in.readUnsignedByte() != 3) {
            throw new IOException("Unsupported RTMP version");
        }
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        out.write(s1); // C2 echoes S1
        out.flush();
        // S2 is read and discarded, not compared with C1.
        in.readFully(new byte[1536]); // S2
    }

    private void command(int msid, String name, double transaction, Object... args) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Amf0.write(body, name);
        Amf0.write(body, transaction);
        for (Object arg : args) {
            Amf0.write(body, arg);
        }
        send(3, TYPE_COMMAND, msid, 0, body.toByteArray());
    }

    /**
     * Reads messages until the answer to the transaction arrives: _result, or for publish the
     * onStatus NetStream.Publish.Start. Errors throw.
     */
    private List<Object> awaitResult(int transaction) throws IOException {
        while (true) {
            byte[] payload = readMessage();
            // Incomplete chunks give null and non-command messages are skipped; control messages
            // were already answered inside readMessage.
            if (payload == null || lastType != TYPE_COMMAND) {
                continue;
            }
            List<Object> values = Amf0.readAll(payload);
            String name = String.valueOf(values.get(0));
            if ("onStatus".equals(name) && values.size() > 3 && values.get(3) instanceof Map) {
                Object code = ((Map<?, ?>) values.get(3)).get("code");
                if ("NetStream.Publish.Start".equals(code)) {
                    return values;
                }
                // An onStatus with another code at level error fails the wait; other onStatus
                // messages are skipped.
                if ("error".equals(((Map<?, ?>) values.get(3)).get("level"))) {
                    throw new IOException("Server: " + code);
                }
            } else if (values.size() > 1 && values.get(1) instanceof Number
                    && ((Number) values.get(1)).intValue() == transaction) {
                if ("_error".equals(name)) {
                    throw new IOException("Server refused transaction " + transaction);
                }
                // For publish (transaction 5), a _result is not enough, so the loop keeps reading.
                if ("_result".equals(name) && transaction != 5) {
                    return values;
                }
            }
        }
    }

    private void readLoop() {
        try {
            while (open.get()) {
                readMessage();
            }
        } catch (IOException e) {
            DebugLog.debug(TAG, "Reader stopped: " + e.getMessage());
        }
        // Reached after a read error or after close; in the second case lost does nothing.
        lost();
    }

    /**
     * Reads one chunk; returns the message when it is complete, else null. Its type is left in
     * lastType. Protocol control messages are answered here.
     */
    private byte[] readMessage() throws IOException {
        int first = in.readUnsignedByte();
        // In the basic header, the top 2 bits are the header format and the low 6 are the chunk
        // stream id; 0x43 gives format 1 on chunk stream 3.
        int fmt = first >> 6;
        int csid = first & 0x3F;
        if (csid == 0) {
            csid = 64 + in.readUnsignedByte();
        } else if (csid == 1) {
            // Ids 0 and 1 extend the id: one extra byte gives 64 to 319, and two bytes, low byte
            // first, go up to 65599.
            csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
        }
        int[] h = inHeaders.computeIfAbsent(csid, k -> new int[3]); // length, type, extended time
        if (fmt <= 2) {
            // The 3-byte timestamp is only checked for the 0xFFFFFF escape; the time itself is
            // dropped.
            h[2] = readInt(3) == 0xFFFFFF ? 1 : 0;
            if (fmt <= 1) {
                // Formats 0 and 1 carry length and type; formats 2 and 3 reuse the chunk stream's
                // previous ones.
                h[0] = readInt(3);
                h[1] = in.readUnsignedByte();
                if (fmt == 0) {
                    in.readInt(); // message stream id
                }
            }
        }
        // The extended-time flag from the last header that carried a timestamp also applies to
        // format 3 chunks.
        if (h[2] == 1) {
            in.readInt(); // extended timestamp
        }
        ByteArrayOutputStream payload = inPayloads.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
        // Example: a 300-byte message at chunk size 128 arrives as chunks of 128, 128 and 44
        // bytes.
        byte[] chunk = new byte[Math.min(inChunkSize, h[0] - payload.size())];
        in.readFully(chunk);
        payload.write(chunk);
        if (payload.size() < h[0]) {
            return null;
        }
        byte[] message = payload.toByteArray();
        payload.reset();
        lastType = h[1];
        // Control messages are handled whichever loop is reading, during open as well as after it.
        handleControl(h[1], message);
        return message;
    }

    private void handleControl(int type, byte[] message) throws IOException {
        DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(message));
        if (type == TYPE_SET_CHUNK_SIZE) {
            inChunkSize = data.readInt() & 0x7FFFFFFF;
        } else if (type == TYPE_WINDOW_ACK_SIZE) {
            windowSize = data.readInt() & 0xFFFFFFFFL;
        } else if (type == TYPE_SET_PEER_BANDWIDTH) {
            // Set Peer Bandwidth is answered with a Window Acknowledgement Size of the same value.
            send(2, TYPE_WINDOW_ACK_SIZE, 0, 0, int32(data.readInt()));
        } else if (type == TYPE_USER_CONTROL && data.readShort() == 6) {
            // Ping request: answered with a ping response carrying the same time
            ByteArrayOutputStream pong = new ByteArrayOutputStream();
            pong.write(0);
            pong.write(7);
            pong.write(int32(data.readInt()));
            send(2, TYPE_USER_CONTROL, 0, 0, pong.toByteArray());
        }
        // Checked after each whole message. Example: with a window of 2500000, an acknowledgement
        // goes out once 2500000 more bytes have been read since the last one.
        if (received - lastAck >= windowSize) {
            lastAck = received;
            send(2, TYPE_ACK, 0, 0, int32((int) received));
        }
    }

    private int readInt(int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | in.readUnsignedByte();
        }
        return value;
    }

    /**
     * Writes one message in chunks: a type 0 header, then type 3 headers.
     */
    private void send(int csid, int type, int msid, int timestamp, byte[] body) throws IOException {
        // Example: a 10000-byte body becomes a 12-byte type 0 header and 4096 bytes, a 1-byte type
        // 3 header and 4096 bytes, then another 1-byte header and 1808 bytes.
        ByteArrayOutputStream chunks = new ByteArrayOutputStream(body.length + 64);
        // Times from 0xFFFFFF up, read as unsigned, go in a 4-byte extended field after every
        // chunk header.
        boolean extended = (timestamp & 0xFFFFFFFFL) >= 0xFFFFFF;
        chunks.write(csid);
        writeInt(chunks, extended ? 0xFFFFFF : timestamp, 3);
        writeInt(chunks, body.length, 3);
        chunks.write(type);
        // The message stream id is the one little-endian header field.
        writeInt(chunks, Integer.reverseBytes(msid), 4);
        for (int offset = 0; offset < body.length; offset += CHUNK_SIZE) {
            if (offset > 0) {
                // A one-byte basic header, which works only for chunk stream ids below 64; every
                // caller uses 2 to 6.
                chunks.write(0xC0 | csid);
            }
            if (extended) {
                writeInt(chunks, timestamp, 4);
            }
            chunks.write(body, offset, Math.min(CHUNK_SIZE, body.length - offset));
        }
        synchronized (writeLock) {
            // Chunks are built fully before locking, so the lock covers only the write and no
            // other message's chunks land between this one's.
            out.write(chunks.toByteArray());
            out.flush();
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write(value >>> (8 * i));
        }
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Counts the bytes received, for the acknowledgements.
     */
    private class CountingInput extends java.io.FilterInputStream {
        CountingInput(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                received++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                received += n;
            }
            return n;
        }
    }

    /**
     * AMF0 values: numbers, booleans, strings, null, objects (Map) and, when reading, ECMA arrays.
     */
    static final class Amf0 {

        static void write(ByteArrayOutputStream out, Object value) {
            if (value == null) {
                out.write(5);
            } else if (value instanceof Number) {
                out.write(0);
                // A number is marker 0 followed by the 8-byte IEEE double, high word first.
                writeInt(out, (int) (Double.doubleToLongBits(((Number) value).doubleValue()) >>> 32), 4);
                writeInt(out, (int) Double.doubleToLongBits(((Number) value).doubleValue()), 4);
            } else if (value instanceof Boolean) {
                out.write(1);
                out.write((Boolean) value ? 1 : 0);
            } else if (value instanceof String) {
                out.write(2);
                writeKey(out, (String) value);
            } else {
                // Anything else must be a Map with String keys, written as an AMF0 object.
                out.write(3);
                writeProperties(out, (Map<?, ?>) value);
            }
        }

        static void writeEcmaArray(ByteArrayOutputStream out, Map<?, ?> map) {
            out.write(8);
            writeInt(out, map.size(), 4);
            writeProperties(out, map);
        }

        private static void writeProperties(ByteArrayOutputStream out, Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                writeKey(out, (String) entry.getKey());
                write(out, entry.getValue());
            }
            writeInt(out, 9, 3);
        }

        private static void writeKey(ByteArrayOutputStream out, String key) {
            byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
            // The length takes two bytes, so keys and strings must stay under 65536 UTF-8 bytes.
            writeInt(out, bytes.length, 2);
            out.write(bytes, 0, bytes.length);
        }

        static List<Object> readAll(byte[] payload) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(payload));
            List<Object> values = new ArrayList<>();
            while (in.available() > 0) {
                values.add(read(in, in.readUnsignedByte()));
            }
            return values;
        }

        private static Object read(DataInputStream in, int marker) throws IOException {
            switch (marker) {
                case 0:
                    return in.readDouble();
                case 1:
                    return in.readBoolean();
                case 2:
                    return in.readUTF();
                case 5:
                case 6:
                    return null;
                case 8:
                    // The ECMA array count is read and ignored; the end marker closes the array.
                    in.readInt();
                    // falls through: the properties follow as in an object
                case 3:
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (String key = in.readUTF(); ; key = in.readUTF()) {
                        int type = in.readUnsignedByte();
                        if (key.isEmpty() && type == 9) {
                            return map;
                        }
                        map.put(key, read(in, type));
                    }
                default:
                    // EOFException is an IOException, so an unknown marker in a reply fails
                    // awaitResult and with it the open in progress.
                    throw new EOFException("Unsupported AMF0 marker " + marker);
            }
        }
    }
}
