/*
 * Runs each registered RunOnceAction at most once per installation by storing its key as a true
 * boolean in the default shared preferences. Actions run in the order they were added. Keys are
 * collected in one editor and committed once after the loop.
 */
package pl.lorriren.runonce;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.geometerplus.zlibrary.ui.android.library.ZLAndroidApplication;

public class OnceActionRunner {
	private List<RunOnceAction> actions;
	
	public OnceActionRunner() {
		actions = new ArrayList<RunOnceAction>();
	}
	
	public void AddAction( RunOnceAction action ) {
		// Duplicates are detected with equals, so adding the same action object twice keeps only
		// the first.
		if( actions.contains(action) == false )
			actions.add(action);
	}
	
	public void RunAllActions() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance().getApplicationContext());
		SharedPreferences.Editor edt = prefs.edit();
		
		for( int i = 0; i < actions.size(); i++ ) {
			RunOnceAction action = actions.get(i);
			// An action whose key is already true is skipped. Two actions sharing a key would both
			// run in the same pass, since the flag is committed only at the end.
			if( !wasRun(action) ) {
				action.RunOnce();
				edt.putBoolean(action.getKey(), true);
			}
		}
		// If an action throws, commit is never reached, and actions that already ran in this pass
		// will run again next time.
		edt.commit();
	}
	
	private boolean wasRun( RunOnceAction action ) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ZLAndroidApplication.Instance().getApplicationContext());
		return prefs.getBoolean(action.getKey(), false);
	}
}
