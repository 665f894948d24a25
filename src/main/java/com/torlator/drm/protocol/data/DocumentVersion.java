/*
 * Immutable pair of a document id and its version number.
 */
package com.torlator.drm.protocol.data;

public class DocumentVersion {
    public final long id;
    public final long version;

    public DocumentVersion(long documentId, long doumentVersion) {
        id = documentId;
        version = doumentVersion;
    }
}
