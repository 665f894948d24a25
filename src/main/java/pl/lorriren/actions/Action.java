/*
 * Command executed against an Activity; Runner runs and replays these.
 */
package pl.lorriren.actions;

import android.app.Activity;

public interface Action {

	public void run(Activity provider);

}
