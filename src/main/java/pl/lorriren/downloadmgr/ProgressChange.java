/*
 * Callback receiving position, readiness, percent and part counts, or a refresh request.
 */
package pl.lorriren.downloadmgr;

public interface ProgressChange {
	public void NewPosition(int last, boolean ready, int procent, int partsReady, int parts);
	public void NeedRefresh();
}
