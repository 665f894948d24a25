package com.torlator.drm.protocol.messages;

import com.torlator.drm.protocol.PacketType;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A request: the packet header, carrying the body length, followed by the body.
 */
public abstract class AbstractMessage extends Packet {

	protected AbstractMessage(final PacketType type) {
		super(type);
	}

	@Override
	public void toStream(final DataOutput stream) throws IOException {
		super.toStream(stream);
		serializeMessage(stream);
	}

	public abstract void serializeMessage(DataOutput output) throws IOException;

	/**
	 * Length of the body written by serializeMessage.
	 */
	@Override
	public abstract int getLength();

	public abstract Class<? extends AbstractResponse> getResponseType();
}
