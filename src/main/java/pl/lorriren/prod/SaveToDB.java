/*
 * Lets an object store itself; Save returns whether storing succeeded.
 */
package pl.lorriren.prod;

public interface SaveToDB {
	boolean Save();
}
