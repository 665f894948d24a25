/*
 * Stand-in for the FBReader engine's org.geometerplus.fbreader.library.Library (outside code that can't be had):
 * the engine's format plugins read covers; the stand-in has none, so a book has no cover.
 */
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;

public class Library {
	public static ZLImage getCover(ZLFile file) {
		return null;
	}
}
