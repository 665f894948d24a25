/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.image.ZLLoadableImage (outside code that can't
 * be had): an image whose data is loaded later.
 */
package org.geometerplus.zlibrary.core.image;

public abstract class ZLLoadableImage implements ZLImage {
	public abstract boolean isSynchronized();

	public abstract void startSynchronization(Runnable postSynchronizationAction);
}
