/*
 * Loads the whole file into memory, checks the FLV signature, then walks the tags that follow the
 * 9-byte file header and the first 4-byte previous-tag-size (13 bytes in all), and returns each
 * complete tag in file order. Each tag becomes a Tag that tests query for frame type and packet
 * type. describe turns such a list into a short text for assertion messages.
 */
package com.solvevia.mysohalivestreamsdk.network;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses an .flv file into its tags; a truncated last tag is left out.
 */
public class FlvReader {

    /** One tag: 8 audio, 9 video, 18 script data. */
    public static class Tag {
        public int type;
        public int timestamp;
        public byte[] data;

        /** AAC / AVC packet type: 0 sequence header, 1 frame. */
        public int packetType() {
            // For AAC and AVC tags, byte 0 holds the codec flags and byte 1 the packet type. Data
            // shorter than 2 bytes throws. For script tags (type 18) the value means nothing,
            // which is why callers filter those out first.
            return data[1];
        }

        public boolean isKeyFrame() {
            // A first video byte with upper nibble 1 is an FLV key frame, so 0x17 counts and 0x27
            // does not.
            return type == 9 && (data[0] & 0xF0) == 0x10;
        }
    }

    public static List<Tag> read(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length < 13 || bytes[0] != 'F' || bytes[1] != 'L' || bytes[2] != 'V') {
            throw new IOException("Not an FLV file: " + file);
        }
        List<Tag> tags = new ArrayList<>();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes, 13, bytes.length));
        while (in.available() >= 11) {
            Tag tag = new Tag();
            tag.type = in.readUnsignedByte();
            // The tag size is 24 bits, big-endian. For bytes 00 01 02 this gives 1 << 8 | 2 = 258.
            int size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
            // The low 24 bits come first and the extended byte supplies bits 24-31. An extended
            // byte of 1 with zeros below gives 16777216.
            tag.timestamp = (in.readUnsignedShort() << 8 | in.readUnsignedByte()) | in.readUnsignedByte() << 24;
            // Skips the 3-byte stream id, which is always 0 in FLV.
            in.skipBytes(3);
            // The body plus its 4-byte trailing size must both be present. A tag still being
            // written, as in a live recording, ends the list instead of throwing.
            if (in.available() < size + 4) {
                break;
            }
            tag.data = new byte[size];
            in.readFully(tag.data);
            // Reads the previous-tag-size and discards it without checking it.
            in.readInt();
            tags.add(tag);
        }
        return tags;
    }

    /** type@time and the first bytes of each tag, for assertion messages. */
    public static String describe(List<Tag> tags) {
        StringBuilder sb = new StringBuilder();
        for (Tag t : tags) {
            // Prints at most the first 6 data bytes as signed decimals. For example, a key video
            // frame at 33 ms prints as "9@33[23, 1, ...]".
            sb.append(t.type).append('@').append(t.timestamp)
                    .append(Arrays.toString(Arrays.copyOf(t.data, Math.min(6, t.data.length)))).append('\n');
        }
        return sb.toString();
    }
}
