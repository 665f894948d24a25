/*
 * Adds a short-length-prefixed initialization vector and key, both read after all DocumentData
 * fields.
 */
package com.torlator.drm.protocol.data;

import java.io.DataInput;
import java.io.IOException;

public class DrmDocumentData extends DocumentData {
    public final byte[] iVector;
    public final byte[] key;

    public DrmDocumentData(DataInput stream) throws IOException {
        super(stream);

        // A zero length leaves an empty array and reads nothing; a negative short makes the array
        // creation throw.
        final short vLength = stream.readShort();
        iVector = new byte[vLength];
        if (vLength > 0) {
            stream.readFully(iVector);
        }

        final short kLength = stream.readShort();
        key = new byte[kLength];
        if (kLength > 0) {
            stream.readFully(key);
        }
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" DRM");
        return sb.toString();
    }

}
