/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption (outside code that
 * can't be had): an integer setting kept within min..max, held in memory.
 */
package org.geometerplus.zlibrary.core.options;

public class ZLIntegerRangeOption {
	private final int myMinValue;
	private final int myMaxValue;
	private final int myDefaultValue;
	private int myValue;

	public ZLIntegerRangeOption(int minValue, int maxValue, int defaultValue) {
		myMinValue = minValue;
		myMaxValue = maxValue;
		myDefaultValue = defaultValue;
		myValue = defaultValue;
	}

	public int getValue() {
		return myValue;
	}

	public void setValue(int value) {
		myValue = Math.max(myMinValue, Math.min(myMaxValue, value));
	}

	public int getDefaultValue() {
		return myDefaultValue;
	}

	public int getMinValue() {
		return myMinValue;
	}

	public int getMaxValue() {
		return myMaxValue;
	}
}
