/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageData (outside code
 * that can't be had): an image's pixels.
 */
package org.geometerplus.zlibrary.ui.android.image;

import android.graphics.Bitmap;

public abstract class ZLAndroidImageData {
	public abstract Bitmap getBitmap(int maxWidth, int maxHeight);
}
