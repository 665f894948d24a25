package com.torlator.api;

/**
 * <b>Signals that there's something wrong in client code</b>
 * <p>
 * Signals that library operation was called on {@link TorlatorPlatform}
 * instance being already closed. {@link TorlatorPlatform} instance, after closing
 * it, can be removed from device memory or just not be used any more.
 * </p>
 * 
 */
public class ManagerClosedException extends Exception {

	private static final long serialVersionUID = 8260223620552710139L;

	public ManagerClosedException() {
		super("Torlator Platform manager is closed");
	}
}
