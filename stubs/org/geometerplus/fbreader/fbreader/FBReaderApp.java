/*
 * Stand-in for the FBReader engine's org.geometerplus.fbreader.fbreader.FBReaderApp (outside code that can't be
 * had): the reader application, drawing its text on the widget it is given.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.core.view.ZLViewWidget;

public class FBReaderApp extends ZLApplication {
	private final ZLViewWidget myWidget;

	public FBReaderApp(ZLViewWidget widget) {
		myWidget = widget;
	}

	/** The stand-in lays no text out ahead, so it has no caches to clear. */
	public void clearTextCaches() {
	}

	public ZLViewWidget getViewWidget() {
		return myWidget;
	}
}
