/*
 * Runs Actions for activities and keeps a back-navigation history of three shop navigation action
 * types. The newest navigation action waits in a buffer and enters history only when the next one
 * runs; HisoryRunBack pops and replays the previous entry. It also remembers the last
 * ShowBuyAction so that activity results reach it.
 */
package pl.lorriren.actions;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.lorriren.StaticResourceReleaser;
import pl.lorriren.actions.shop.LoadAndShowProducts;
import pl.lorriren.actions.shop.ShowLayoutViewAction;
import pl.lorriren.actions.shop.ShowRecomendedAction;

public class Runner implements StaticResourceReleaser {
	private static Runner me;
	/**
	 * Pending entry for the screen currently shown; the next navigation run flushes it into
	 * history, and clearHistory and HisoryRunBack clear it.
	 */
	private HistoryEntry buffer;
	/**
	 * Latest navigation action, used by HisoryRunBack to skip the current screen if it already
	 * reached history.
	 */
	private Action lastAtempt;
	private ShowBuyAction lastBuy;
	private boolean moreOne = false;
	private List<HistoryEntry> history = new ArrayList<HistoryEntry>();

	public class HistoryEntry {
		public Activity provider;
		public Action action;

		public HistoryEntry(Activity provider, Action action) {
			this.provider = provider;
			this.action = action;
		}
	}

	private Runner() {
	}

	public static Runner getInstance() {
		if (me == null) {
			me = new Runner();
		}
		return me;
	}

	public void clearHistory() {
		buffer = null;
		history.clear();
	}
	public int countHistory(){
		return history.size();
	}
	public void addToHistory(Activity provider,Action action){
		if(history.size()>0){
			moreOne=true;
		}
		history.add(new HistoryEntry(provider, action));
	}
	public boolean hasHistory(){
		return false;
	}
	/**
	 * E.g. history [A, B] with lastAtempt B: B is dropped and A is popped and run. Replay calls
	 * run directly, not Run, so it adds nothing to history.
	 */
	public void HisoryRunBack(){
		if(history.size()>0){
			buffer=null;
			HistoryEntry pair = history.get(history.size() - 1);
			if (pair.action.equals(lastAtempt) && history.size() > 1) {
				history.remove(history.size() - 1);
				pair = history.get(history.size() - 1);
			}
			history.remove(history.size() - 1);
			pair.action.run(pair.provider);
		}
	}
	
	public void Run(Activity provider, Action action) {
		if (action instanceof ShowBuyAction) {
			try {
				lastBuy = (ShowBuyAction) action;
			} catch (Exception e) {
				if (LuncherActivity.DEBUG_MODE) {
					e.printStackTrace();
				}
			}
		}
		if (action instanceof LoadAndShowProducts
				|| action instanceof ShowLayoutViewAction
				|| action instanceof ShowRecomendedAction) {
			lastAtempt = action;
			if (buffer != null) {
				history.add(buffer);
				buffer = null;
			}
			if (history.size() > 0) {
				HistoryEntry last = history.get(history.size() - 1);
				// Consecutive LoadAndShowProducts calls keep only the first: with L1 already in
				// history, L2 and later ones are not buffered, while a different action after them
				// is.
				if (!(last.action instanceof LoadAndShowProducts)
						|| !(action instanceof LoadAndShowProducts)) {
					moreOne = true;
					buffer = new HistoryEntry(provider, action);
				}
			} else {
				buffer = new HistoryEntry(provider, action);
			}
		}
		action.run(provider);
	}

	public void NotifyActivityResultBack(int requestCode, int resultCode,
			Intent data) {
		// Results go only to a buy whose method is 1.
		if (lastBuy != null && lastBuy.getBuyMethod() == 1) {
			lastBuy.Result(requestCode, resultCode, data);
		}
	}

	@Override
	public void ReleaseResources() {
		me = null;
	}
}
