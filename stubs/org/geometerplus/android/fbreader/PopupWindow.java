/*
 * Stand-in for the FBReader engine's org.geometerplus.android.fbreader.PopupWindow (outside code that can't be
 * had): a panel laid over the bottom of the reader's page, hidden until its PopupPanel shows it.
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PopupWindow extends LinearLayout {
	public static enum Location {
		Bottom
	}

	public PopupWindow(Activity activity, RelativeLayout root, Location location, boolean fillWidth) {
		super(activity);
		setOrientation(VERTICAL);
		setVisibility(View.GONE);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		root.addView(this, params);
	}
}
