package com.torlator.drm.protocol.messages;

import com.torlator.api.TorlatorProtocolException;
import com.torlator.api.TorlatorSecurityException;
import com.torlator.api.TorlatorSubscriptionException;
import com.torlator.drm.exceptions.AuthorizationExpiredException;
import com.torlator.drm.exceptions.ServerTooBusyException;
import com.torlator.drm.exceptions.UnsupportedMessageException;
import com.torlator.drm.exceptions.UnsupportedVersionException;

/**
 * A reply of an odd (error) packet type. Only its header is read: the type tells the failure.
 */
public class ErrorResponse extends Packet {

	public ErrorResponse(final Packet preamble) {
		super(preamble);
	}

	public void throwException() throws TorlatorSubscriptionException, TorlatorSecurityException,
			TorlatorProtocolException {
		final String reason = type.getReason();
		switch (type) {
			case ERR_SERVER_TOO_BUSY:
				throw new ServerTooBusyException(reason);
			case ERR_AUTH_EXPIRED:
				throw new AuthorizationExpiredException(reason);
			case ERR_UNSUPPORTED_PROTOCOL_VER:
				throw new UnsupportedVersionException(reason);
			case ERR_UNIMPLEMENTED:
			case ERR_INVALID_PACKET:
				throw new UnsupportedMessageException(reason);
			case ERR_WRONG_PASS:
			case ERR_DEVICE_NOT_ACTIVATED:
			case ERR_DEVICE_REGISTERED_WITH_OTHER_USER:
			case ERR_USER_ACCOUNT_NOT_ACTIVATED:
				throw new TorlatorSecurityException(reason);
			case ERR_SUBSCRIPTION_EXPIRED:
			case ERR_SUB_DOES_NOT_INCLUDE_DEVICE:
			case ERR_UNKNOWN_DOC:
			case ERR_NO_DOC_UPDATE:
			case ERR_INVALID_DOC_VERSION:
				throw new TorlatorSubscriptionException(reason);
			default:
				throw new TorlatorProtocolException(reason);
		}
	}
}
