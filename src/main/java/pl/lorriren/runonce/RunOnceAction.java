/*
 * Contract for work done once: RunOnce does the work, and getKey gives the preference key that
 * marks it done.
 */
package pl.lorriren.runonce;

public interface RunOnceAction {
	
	public void RunOnce();
	public String getKey();
}
