/*
 * Checked exception with no fields or message of its own.
 */
package pl.lorriren.sapi;

public class ServerAPIException extends Exception {
	private static final long serialVersionUID = -9216408243926413246L;
}
