/*
 * Builds a request for one document at a given version; the body is the document id, then the
 * requested version, then the current session, and the reply is decoded as
 * RequestDocumentResponse.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.drm.protocol.AuthenticatedSession;
import com.torlator.drm.protocol.PacketType;

import java.io.DataOutput;
import java.io.IOException;

public class RequestDocument extends AbstractMessage {

    protected final long documentId;
    protected final long requestedVersion;

    /**
     * The parameters take the version first, while serializeMessage writes the id first.
     */
    protected RequestDocument(final long requestedVersion, final long documentId) {
        super(PacketType.DOC_REQ);
        this.documentId = documentId;
        this.requestedVersion = requestedVersion;
    }

    public static RequestDocument createMessage(final long requestedVersion, final long documentId) {
        return new RequestDocument(requestedVersion, documentId);
    }

    @Override
    public void serializeMessage(final DataOutput output) throws IOException {
        output.writeLong(documentId);
        output.writeLong(requestedVersion);
        AuthenticatedSession.currentSession(output);
    }

    @Override
    public int getLength() {
        // 48 is the 16 bytes of the two longs plus the 32 that Logout reports for the session
        // alone.
        return 48;
    }

    @Override
    public Class<? extends AbstractResponse> getResponseType() {
        return RequestDocumentResponse.class;
    }
}
