/*
 * Protocol exception for an expired authorization, carrying only a reason text.
 */
package com.torlator.drm.exceptions;

import com.torlator.api.TorlatorProtocolException;

public class AuthorizationExpiredException extends TorlatorProtocolException {
	private static final long serialVersionUID = 1L;

	public AuthorizationExpiredException(String reason) {
		super(reason);
	}
}
