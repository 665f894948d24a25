/*
 * Stand-in for the FBReader engine's org.geometerplus.android.fbreader.FBAndroidAction (outside code that can't be
 * had): an action of the reader activity.
 */
package org.geometerplus.android.fbreader;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

public abstract class FBAndroidAction {
	protected final FBReader BaseActivity;

	FBAndroidAction(FBReader baseActivity, FBReaderApp fbreader) {
		BaseActivity = baseActivity;
	}

	protected abstract void run();
}
