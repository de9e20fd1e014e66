package com.solvevia.mysohalivestreamsdk.renderer;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvevia.mysohalivestreamsdk.network.NetworkStats;
import com.solvevia.mysohalivestreamsdk.utils.DebugLog;

import java.nio.ByteBuffer;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The AAC encoder on the audio thread: takes the microphone's 16-bit stereo PCM from
 * AudioEncoder and hands the encoded frames to the streamer.
 */
public class AudioHandler extends Handler {

    private static final String TAG = AudioHandler.class.getSimpleName();

    /**
     * A PCM chunk: obj is the byte[], arg1 its time in ms since the stream started.
     */
    public static final int MSG_AUDIO_DATA = 1;
    /**
     * Stops the encoder and closes the streamer's connection.
     */
    public static final int MSG_STOP = 2;

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int CHANNELS = 2;
    private static final int BYTES_PER_SAMPLE_FRAME = 2 * CHANNELS;
    private static final int BIT_RATE = 128000;
    private static final long INPUT_TIMEOUT_US = 10000;
    private static final long START_TIMEOUT_MS = 3000;
    /**
     * The sampling frequencies of an AudioSpecificConfig, at their index.
     */
    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    // Used on the handler's thread only.
    private MediaCodec codec;
    private NetworkStats streamer;
    private int bytesPerSecond;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public AudioHandler(Looper looper) {
        super(looper);
    }

    /**
     * Starts the encoder for sampleRate and hands the streamer its AudioSpecificConfig. The work
     * runs on the handler's thread after the messages already queued (a stop of the previous
     * stream among them); the caller waits for it.
     */
    public boolean startAudio(NetworkStats streamer, int sampleRate, int minBufferSize) {
        FutureTask<Boolean> task = new FutureTask<>(() -> start(streamer, sampleRate, minBufferSize));
        if (Looper.myLooper() == getLooper()) {
            task.run();
        } else if (!post(task)) {
            DebugLog.error(TAG, "startAudio: audio thread has quit");
            return false;
        }
        try {
            return task.get(START_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            DebugLog.error(TAG, "startAudio failed: " + e);
            return false;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUDIO_DATA:
                if (codec != null) {
                    encode((byte[]) msg.obj, msg.arg1);
                }
                break;
            case MSG_STOP:
                stop();
                break;
        }
    }

    private boolean start(NetworkStats streamer, int sampleRate, int minBufferSize) {
        releaseEncoder();
        byte[] config = audioSpecificConfig(sampleRate);
        if (config == null) {
            DebugLog.error(TAG, "No AAC sampling index for " + sampleRate + " Hz");
            return false;
        }
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, minBufferSize);
            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            DebugLog.error(TAG, "Audio encoder failed to start: " + e.getMessage());
            releaseEncoder();
            return false;
        }
        this.streamer = streamer;
        bytesPerSecond = sampleRate * BYTES_PER_SAMPLE_FRAME;
        streamer.writeAudioConfig(config, sampleRate, CHANNELS);
        DebugLog.log(TAG, "Audio encoder started at " + sampleRate + " Hz");
        return true;
    }

    /**
     * Feeds the chunk to the encoder in pieces of its input buffers' size, each stamped with the
     * time of its first sample, and hands on what comes out. While muted the chunk is replaced by
     * silence of the same length.
     */
    private void encode(byte[] pcm, long timeMs) {
        if (streamer.isAudioMuted()) {
            pcm = new byte[pcm.length];
        }
        try {
            int offset = 0;
            while (offset < pcm.length) {
                int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
                if (index < 0) {
                    drain();
                    index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
                    if (index < 0) {
                        DebugLog.error(TAG, "No encoder input buffer, dropping "
                                + (pcm.length - offset) + " bytes");
                        break;
                    }
                }
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int size = Math.min(input.remaining(), pcm.length - offset);
                input.put(pcm, offset, size);
                long timeUs = timeMs * 1000 + offset * 1000000L / bytesPerSecond;
                codec.queueInputBuffer(index, 0, size, timeUs, 0);
                offset += size;
                drain();
            }
        } catch (Exception e) {
            DebugLog.error(TAG, "Audio encoding failed: " + e.getMessage());
        }
    }

    /**
     * Hands every frame the encoder has ready to the streamer. Codec config buffers are skipped:
     * the streamer has had the AudioSpecificConfig from start.
     */
    private void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index < 0) {
                continue;
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                output.position(bufferInfo.offset);
                output.limit(bufferInfo.offset + bufferInfo.size);
                byte[] frame = new byte[bufferInfo.size];
                output.get(frame);
                streamer.writeAudio(frame, bufferInfo.presentationTimeUs / 1000);
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    private void stop() {
        releaseEncoder();
        if (streamer != null) {
            streamer.release(false);
            streamer = null;
        }
        DebugLog.log(TAG, "Audio encoder stopped");
    }

    private void releaseEncoder() {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (Exception e) {
            DebugLog.error(TAG, "Audio encoder stop: " + e.getMessage());
        }
        codec.release();
        codec = null;
    }

    /**
     * The two bytes of an AAC-LC AudioSpecificConfig for stereo: object type 2 (5 bits), sampling
     * frequency index (4 bits), channel configuration 2 (4 bits), zero padding. 44100 Hz gives
     * 0x12 0x10. Null for a rate without an index.
     */
    static byte[] audioSpecificConfig(int sampleRate) {
        for (int index = 0; index < SAMPLE_RATES.length; index++) {
            if (SAMPLE_RATES[index] == sampleRate) {
                int objectType = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                return new byte[]{
                        (byte) ((objectType << 3) | (index >> 1)),
                        (byte) (((index & 1) << 7) | (CHANNELS << 3))};
            }
        }
        return null;
    }
}
