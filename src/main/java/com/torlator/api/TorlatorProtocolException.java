package com.torlator.api;

import java.io.IOException;

/**
 * <p>
 * Exception representing LIDL communication problems. This includes all
 * failures in communication process such as including real time problems and
 * protocol syntax problems.
 * </p>
 * <p>
 * How the real problem can be investigated further is an implementation detail
 * so client should treat this exception as catastrophic failure of invoked
 * method it came from.
 * </p>
 * <br/>
 * <strong>In contrast to {@link TorlatorSubscriptionException}</strong> this
 * signals unpredictable, unpleasant problems appeared.
 * {@link TorlatorSubscriptionException} occurs with known authentication or
 * subscription problem.
 * 
 * 
 */
public class TorlatorProtocolException extends Exception {

	private static final long serialVersionUID = 2181393273217641951L;

	public TorlatorProtocolException(String reason) {
		super(reason);
	}

	public TorlatorProtocolException() {
	}

	public TorlatorProtocolException(IOException e) {
		super(e);
	}
}
