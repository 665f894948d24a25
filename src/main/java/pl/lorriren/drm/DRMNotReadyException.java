/*
 * Checked exception type adding no state or constructors beyond its serialization identifier.
 */
package pl.lorriren.drm;

public class DRMNotReadyException extends Exception {

	private static final long serialVersionUID = -1920906776545377470L;

}
