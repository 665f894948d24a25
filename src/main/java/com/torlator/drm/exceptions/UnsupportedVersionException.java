/*
 * Protocol exception for an unsupported protocol version, constructed with or without a reason
 * text.
 */
package com.torlator.drm.exceptions;

import com.torlator.api.TorlatorProtocolException;

public class UnsupportedVersionException extends TorlatorProtocolException {
	private static final long serialVersionUID = 1L;

	public UnsupportedVersionException(String reason) {
		super(reason);
	}

	public UnsupportedVersionException() {
		super();
	}
}
