/*
 * Parses one file header from a document response: a type byte that must be 0, three flag bytes,
 * an int file length and a length-prefixed ASCII file name.
 */
package com.torlator.drm.protocol.data;

import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.Utils;

import java.io.DataInput;
import java.io.IOException;

public class FileMetaData {
    private static final int ITEM_META_DATA_TYPE = 0;

    public final boolean zipped;
    public final boolean delete;
    public final boolean script;
    public final int fileLength;
    public final String fileName;

    public FileMetaData(DataInput stream) throws IOException, MalformedResponseException {
        final int itemDataType = stream.readByte();
        // Any other type byte means the stream is not at a file header, so parsing stops with
        // MalformedResponseException.
        if (itemDataType != ITEM_META_DATA_TYPE) {
            throw new MalformedResponseException();
        }

        // Any nonzero byte counts as true.
        zipped = stream.readByte() != 0;
        delete = stream.readByte() != 0;
        script = stream.readByte() != 0;
        fileLength = stream.readInt();
        fileName =Utils.readAsciiString(stream);
    }
}
