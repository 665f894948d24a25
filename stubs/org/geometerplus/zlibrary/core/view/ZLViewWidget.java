/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.view.ZLViewWidget (outside code that can't be
 * had): the view that shows the book's text.
 */
package org.geometerplus.zlibrary.core.view;

public interface ZLViewWidget {
	void repaint();
}
