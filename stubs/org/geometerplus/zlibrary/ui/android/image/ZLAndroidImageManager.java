/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.ui.android.image.ZLAndroidImageManager (outside code
 * that can't be had): the stand-in engine makes no images (Library gives no covers), so there is no data to give.
 */
package org.geometerplus.zlibrary.ui.android.image;

import org.geometerplus.zlibrary.core.image.ZLImage;

public class ZLAndroidImageManager {
	private static final ZLAndroidImageManager ourInstance = new ZLAndroidImageManager();

	public static ZLAndroidImageManager Instance() {
		return ourInstance;
	}

	public ZLAndroidImageData getImageData(ZLImage image) {
		return null;
	}
}
