package com.torlator.api;

/**
 * <p>
 * {@link TorlatorCredentialProvider} is used in device activation process to
 * obtain credentials from user so must be implemented on client side.
 * </p>
 * <p>
 * <strong>Device activation expects username/password which is interactive</strong>
 * process and requires client implementation. Provided methods should show 
 * UI to user if necessary and request requested values. 
 * User inputs should then be passed as return value to method caller.
 * </p>
 * <p>
 * Implementations of this interface is passed to
 * {@link TorlatorPlatform#activateDevice(TorlatorCredentialProvider)} method. 
 * </p>
 * 
 */
public interface TorlatorCredentialProvider {

	/**
	 * requests password from user
	 * 
	 * @return
	 * @throws RuntimeException
	 *             throw of runtime exception here is treated as cancel of
	 *             activate process
	 */
	public String requestPassword();

	/**
	 * requests username from user
	 * 
	 * @return
	 * @throws RuntimeException
	 *             throw of runtime exception here is treated as cancel of
	 *             activate process
	 */
	public String requestUsername();
}
