package com.torlator.drm.protocol.messages;

import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.PacketType;

import java.io.IOException;

/**
 * Carries the id the server gave this device.
 */
public class ActivateResponse extends AbstractResponse {

	public final long deviceId;

	protected ActivateResponse(final Packet preamble) throws IOException, MalformedResponseException {
		super(preamble);
		deviceId = payload.readLong();
	}

	@Override
	protected PacketType getPacketType() {
		return PacketType.ACTIVATE_OK;
	}
}
