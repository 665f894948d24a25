/*
 * Checked exception carrying a message and the lower-level exception behind a cryptographic
 * failure.
 */
package com.torlator.drm.exceptions;

public class CryptographicException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptographicException(String message, Exception cause) {
		super(message, cause);
	}
}
