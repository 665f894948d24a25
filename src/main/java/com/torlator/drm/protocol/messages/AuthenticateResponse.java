package com.torlator.drm.protocol.messages;

import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.AuthenticatedSession;
import com.torlator.drm.protocol.PacketType;

import java.io.IOException;

/**
 * Carries the 32-byte session id that later requests send last.
 */
public class AuthenticateResponse extends AbstractResponse {

	private static final int SESSION_LENGTH = 32;

	private final byte[] sessionId = new byte[SESSION_LENGTH];

	protected AuthenticateResponse(final Packet preamble) throws IOException, MalformedResponseException {
		super(preamble);
		payload.readFully(sessionId);
	}

	public void createSession() {
		AuthenticatedSession.createSession(sessionId);
	}

	@Override
	protected PacketType getPacketType() {
		return PacketType.AUTH_OK;
	}
}
