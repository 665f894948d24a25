/*
 * Integer codes for sort direction, where NONE (1) means no ordering.
 */
package pl.lorriren.structs;

public class OrderDir {
	
	public static final int NONE = 1;
	public static final int ASC = 2;
	public static final int DESC = 3;

}
