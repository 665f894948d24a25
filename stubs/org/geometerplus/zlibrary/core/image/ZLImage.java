/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.image.ZLImage (outside code that can't be had).
 */
package org.geometerplus.zlibrary.core.image;

public interface ZLImage {
}
