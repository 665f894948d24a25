package pl.lorriren.activities;

/**
 * Callback through which an activity reports its result code when it finishes.
 */
public interface ActivityBackInformation {
	/**
	 * @param result - wynik działania
	 */
	public void Finishing(int result);
}
