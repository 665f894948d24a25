/*
 * Static helpers for the binary protocol: length-prefixed string readers over DataInput, a
 * null-tolerant array length, a reader factory and an array tail copy.
 */
package com.torlator.drm.protocol;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class Utils {

    /**
     * Upper bound in chars, not bytes, for readUnicodeString.
     */
    private static final int MAX_STRING_BUFFER_SIZE = 10240;

    private Utils() {
    }

    public static short getLength(byte[] array) {
        return (array == null) ? 0 : (short) array.length;
    }

    public static String readAsciiString(DataInput stream) throws IOException {
        // The int prefix counts bytes, which are decoded with the platform default charset.
        final int len = stream.readInt();
        byte[] buf = new byte[len];
        stream.readFully(buf);
        return new String(buf);
    }

    public static String readUnicodeString(DataInput stream) throws IOException {
        // The prefix counts bytes and each char takes two, so 10 bytes yield 5 chars; only lengths
        // of 1 to 10239 chars are read, and any other length returns null.
        final int len = stream.readInt() / 2;
        if (len <= 0 || len >= MAX_STRING_BUFFER_SIZE) {
            if (len > 0) {
                // the field's bytes are passed over, so the next field is read from its own offset
                stream.skipBytes(len * 2);
            }
            return null;
        }
        final char[] buf = new char[len];
        for (int i = 0; i < len; i++) {
            buf[i] = stream.readChar();
        }
        return new String(buf);
    }

    public static BufferedReader createBufferedReader(InputStream stream) {
        final InputStreamReader reader = new InputStreamReader(stream);
        return new BufferedReader(reader);
    }

    public static byte[] copyOfRange(byte[] src, int from) {
        // Copies from index from to the end; from equal to src.length gives an empty array.
        byte[] dest = new byte[src.length - from];
        for (int i = 0; i < dest.length; i++) {
            dest[i] = src[from + i];
        }
        return dest;
    }
}
