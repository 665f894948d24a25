/*
 * Protocol exception thrown by PacketType.valueOf and HttpConnection.readResponse for packets they
 * cannot handle.
 */
package com.torlator.drm.exceptions;

import com.torlator.api.TorlatorProtocolException;

public class UnsupportedMessageException extends TorlatorProtocolException {
	private static final long serialVersionUID = 1L;

	public UnsupportedMessageException(String reason) {
		super(reason);
	}

	public UnsupportedMessageException() {
		super();
	}
}
