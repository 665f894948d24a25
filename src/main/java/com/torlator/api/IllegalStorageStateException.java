package com.torlator.api;

/**
 * Class signals problems with storage accessibility. This exception is thrown
 * due to some IO problems with default persistence mechanism in any 
 * interface call involved with storage.
 * 
 */
public class IllegalStorageStateException extends TorlatorStorageException {

	private static final long serialVersionUID = 1L;

	public IllegalStorageStateException(String msg) {
		super(msg);
	}

}
