package com.torlator.api;

/**
 * <p>
 *     Device Configuration Exception class.
 * </p>
 * <p>
 *     Exception is fired when device has configuration which does not allow or
 *     computed parameters does not conform defined criterias by<code>TorlatorPlatform</code>.
 * </p>
 * @see TorlatorPlatform
 */
public class DeviceConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceConfigurationException(String message, Exception cause) {
		super(message, cause);
	}

	public DeviceConfigurationException(String message) {
		super(message);
	}

}
