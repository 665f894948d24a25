/*
 * Integer ids for client operating systems, held in a non-instantiable class.
 */
package pl.lorriren.structs;

public class OSID {

	private OSID() {
	}

	public static final int ANDROID = 1;
	public static final int IOS = 2;
	public static final int WP7 = 3;

}
