/*
 * Builds a DOC_UPD_REQ message carrying a document id and two version numbers. It writes them as
 * three longs in that order, then makes the session call, and it names UpdateDocumentResponse as
 * the reply to expect.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.drm.protocol.AuthenticatedSession;
import com.torlator.drm.protocol.PacketType;

import java.io.DataOutput;
import java.io.IOException;

public class UpdateDocument extends AbstractMessage {

	private final long documentId;
	private final long requestedVersion;
	private final long currentVersion;

	public UpdateDocument(long documentId, long requestedVersion, long currentVersion) {
		super(PacketType.DOC_UPD_REQ);
		this.documentId = documentId;
		this.requestedVersion = requestedVersion;
		this.currentVersion = currentVersion;
	}

	@Override
	public void serializeMessage(DataOutput output) throws IOException {
		output.writeLong(this.documentId);
		output.writeLong(this.requestedVersion);
		output.writeLong(this.currentVersion);
		AuthenticatedSession.currentSession(output);
	}

	@Override
	public int getLength() {
		// Returns 7 * 8 = 56 bytes; the three long fields take 24 of them.
		return 7 * 8;
	}

	@Override
	public Class<? extends AbstractResponse> getResponseType() {
		return UpdateDocumentResponse.class;
	}
}
