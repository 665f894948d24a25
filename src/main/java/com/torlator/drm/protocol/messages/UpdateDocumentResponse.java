/*
 * Reply type for UpdateDocument: it passes the connection and preamble unchanged to the superclass
 * and identifies itself by the DOC_UPD_OK packet type.
 */
package com.torlator.drm.protocol.messages;

import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.CloseableConnection;
import com.torlator.drm.protocol.PacketType;

import java.io.IOException;

public class UpdateDocumentResponse extends AbstractResponse {

	public UpdateDocumentResponse(CloseableConnection connection, Packet preamble) throws IOException, MalformedResponseException {
		super(connection, preamble);
	}

	@Override
	protected PacketType getPacketType() {
		return PacketType.DOC_UPD_OK;
	}

}
