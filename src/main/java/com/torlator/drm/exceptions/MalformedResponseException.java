/*
 * Protocol exception for a server reply that cannot be parsed, with or without a reason text.
 */
package com.torlator.drm.exceptions;

import com.torlator.api.TorlatorProtocolException;

public class MalformedResponseException extends TorlatorProtocolException {
	private static final long serialVersionUID = 1L;

	public MalformedResponseException(String reason) {
		super(reason);
	}

	public MalformedResponseException() {
		super();
	}

}
