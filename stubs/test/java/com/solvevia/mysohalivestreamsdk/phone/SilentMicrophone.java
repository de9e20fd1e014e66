package com.solvevia.mysohalivestreamsdk.phone;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the microphone's pace, which Robolectric lacks (its AudioRecord returns at once):
 * each read gives silence and takes as long as that much 16-bit audio lasts at the record's rate.
 */
public class SilentMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final long bytesPerSecond;

    SilentMicrophone(AudioRecord record) {
        bytesPerSecond = 2L * record.getSampleRate() * record.getChannelCount();
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
        return pace(sizeInBytes);
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
        return pace(sizeInShorts * 2) / 2;
    }

    @Override
    public int readInDirectBuffer(ByteBuffer audioBuffer, int sizeInBytes, boolean isBlocking) {
        for (int i = 0; i < sizeInBytes; i++) {
            audioBuffer.put(i, (byte) 0);
        }
        return pace(sizeInBytes);
    }

    /**
     * Sleeps even when isBlocking is false, whereas AudioRecord's non-blocking read returns at
     * once with what is ready.
     */
    private int pace(int bytes) {
        try {
            Thread.sleep(bytes * 1000L / bytesPerSecond);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return bytes;
    }
}
