/*
 * Reads the common document header from a DataInput in a fixed wire order; subclasses keep reading
 * the same stream after this constructor, so the order of these reads defines the layout.
 */
package com.torlator.drm.protocol.data;

import com.torlator.drm.protocol.Utils;

import java.io.DataInput;
import java.io.IOException;

public abstract class AbstractDocumentData {
    public final int length;
    public final long id;
    public final String title;
    public final int size;
    public final long version;
    public final String description;

    protected AbstractDocumentData(DataInput stream) throws IOException {
        length = stream.readInt();
        id = stream.readLong();
        // title and description are null when their length is zero or too large.
        title = Utils.readUnicodeString(stream);
        size = stream.readInt();
        version = stream.readLong();
        description = Utils.readUnicodeString(stream);
    }
}
