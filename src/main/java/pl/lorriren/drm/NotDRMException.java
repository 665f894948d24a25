/*
 * Checked exception type with no added state, only a fixed serialization identifier.
 */
package pl.lorriren.drm;

public class NotDRMException extends Exception {

	private static final long serialVersionUID = 9094507389587379614L;
}
