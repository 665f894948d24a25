/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection (outside code
 * that can't be had): holds the one base text style.
 */
package org.geometerplus.zlibrary.text.view.style;

public class ZLTextStyleCollection {
	private static ZLTextStyleCollection ourInstance;

	public static ZLTextStyleCollection Instance() {
		if (ourInstance == null) {
			ourInstance = new ZLTextStyleCollection();
		}
		return ourInstance;
	}

	private final ZLTextBaseStyle myBaseStyle = new ZLTextBaseStyle();

	public ZLTextBaseStyle getBaseStyle() {
		return myBaseStyle;
	}
}
