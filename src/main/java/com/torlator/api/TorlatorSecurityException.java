package com.torlator.api;

/**
 * Problems such as use of an invalid keyring in the Device activation process,
 * use of obsolete or unsupported security protocols.
 * 
 */
public class TorlatorSecurityException extends Exception {

	private static final long serialVersionUID = -1411509055101675973L;

	public TorlatorSecurityException(String reason) {
		super(reason);
	}
	
}
