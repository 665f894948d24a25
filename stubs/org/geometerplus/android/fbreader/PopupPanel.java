/*
 * Stand-in for the FBReader engine's org.geometerplus.android.fbreader.PopupPanel (outside code that can't be had):
 * a control panel of the reader, shown in its PopupWindow.
 */
package org.geometerplus.android.fbreader;

import android.view.View;
import android.widget.RelativeLayout;

import org.geometerplus.fbreader.fbreader.FBReaderApp;

public abstract class PopupPanel {
	protected PopupWindow myWindow;

	PopupPanel(FBReaderApp fbReader) {
	}

	public abstract String getId();

	public abstract void createControlPanel(FBReader activity, RelativeLayout root, PopupWindow.Location location);

	protected abstract void update();

	protected void show_() {
		myWindow.setVisibility(View.VISIBLE);
	}

	protected void hide_() {
		myWindow.setVisibility(View.GONE);
	}
}
