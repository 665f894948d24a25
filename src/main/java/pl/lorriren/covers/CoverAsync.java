/*
 * Pairs a bitmap description with the adapter to notify. Notify forwards the call to the adapter's
 * NotifyAdapter, so the adapter must not be null.
 */
package pl.lorriren.covers;

import pl.lorriren.activities.adapters.ProduktListAdapter;

public class CoverAsync {
	private BitmapExtraInfo bex;
	private ProduktListAdapter notify;

	public CoverAsync(BitmapExtraInfo bex, ProduktListAdapter notify) {
		this.bex = bex;
		this.notify = notify;
	}

	public BitmapExtraInfo getBEX() {
		return bex;
	}

	public void Notify() {
		notify.NotifyAdapter();
	}
}
