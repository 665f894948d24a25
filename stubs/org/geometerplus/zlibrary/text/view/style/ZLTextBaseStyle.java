/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.text.view.style.ZLTextBaseStyle (outside code that
 * can't be had): the base text style; its font size runs 8..32 points, 18 by default.
 */
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public class ZLTextBaseStyle {
	public final ZLIntegerRangeOption FontSizeOption = new ZLIntegerRangeOption(8, 32, 18);
}
