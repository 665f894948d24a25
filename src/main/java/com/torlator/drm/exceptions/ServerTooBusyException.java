/*
 * Protocol exception for a busy server; HttpConnection.sendMessage retries a request when it sees
 * this.
 */
package com.torlator.drm.exceptions;

import com.torlator.api.TorlatorProtocolException;

public class ServerTooBusyException extends TorlatorProtocolException {

	private static final long serialVersionUID = 1L;

	public ServerTooBusyException(String reason) {
		super(reason);
	}

	public ServerTooBusyException() {
		super();
	}
}
