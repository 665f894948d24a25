/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.library.ZLibrary (outside code that can't be
 * had): the screen brightness, 0..100, of the reader's window.
 */
package org.geometerplus.zlibrary.core.library;

import android.app.Activity;
import android.view.WindowManager;

public class ZLibrary {
	private static ZLibrary ourInstance;

	public static ZLibrary Instance() {
		return ourInstance;
	}

	private final Activity myActivity;

	public ZLibrary(Activity activity) {
		myActivity = activity;
		ourInstance = this;
	}

	/** The system's brightness (no value set on the window) counts as 50. */
	public int getScreenBrightness() {
		final float level = myActivity.getWindow().getAttributes().screenBrightness;
		return level < 0 ? 50 : Math.round(level * 100);
	}

	public void setScreenBrightness(int percent) {
		final WindowManager.LayoutParams attrs = myActivity.getWindow().getAttributes();
		attrs.screenBrightness = percent / 100f;
		myActivity.getWindow().setAttributes(attrs);
	}
}
