package com.torlator.api;

/**
 * <p>Exception representing problems appeared during communication with LIDL
 * server. Possible problems are:
 * <ul>
 * 	<li>invalid user credentials</li>
 * 	<li>lack of assigned and valid subscription of given user</li>
 * 	<li>downloading document without valid subscription for it</li>
 * </ul>
 * </p>
 * <p>
 * Other problems such as internal finishing connection are reported by
 * {@link TorlatorProtocolException} which is more internal problems.
 * </p>
 * 
 */
public class TorlatorSubscriptionException extends Exception {

	private static final long serialVersionUID = 5264573460937358308L;

	public TorlatorSubscriptionException(String string) {
		super(string);
	}
	
}
