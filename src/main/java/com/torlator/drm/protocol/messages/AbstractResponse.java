package com.torlator.drm.protocol.messages;

import com.torlator.drm.Loggers;
import com.torlator.drm.exceptions.MalformedResponseException;
import com.torlator.drm.protocol.CloseableConnection;
import com.torlator.drm.protocol.PacketType;

import java.io.IOException;

/**
 * A reply: the packet header, the body length, then the body read by the subclass from payload.
 */
public abstract class AbstractResponse extends Packet {

	private final CloseableConnection connection;

	protected AbstractResponse(final Packet preamble) throws IOException, MalformedResponseException {
		this(null, preamble);
	}

	protected AbstractResponse(final CloseableConnection connection, final Packet preamble)
			throws IOException, MalformedResponseException {
		super(preamble);
		this.connection = connection;
		if (type != getPacketType()) {
			throw new MalformedResponseException("unexpected packet " + type);
		}
		// the body length; each subclass reads its own fields
		payload.readInt();
	}

	protected abstract PacketType getPacketType();

	/**
	 * A streamed response is read after sendMessage returns, and closed by its reader.
	 */
	public boolean isStreamedResponse() {
		return false;
	}

	public void close() {
		try {
			if (connection != null) {
				connection.closeResponse();
			}
		} catch (IOException e) {
			Loggers.logEatedException(e);
		}
	}
}
