/*
 * Static helpers for subclasses that reverse the byte order of int, short and long values by
 * masking each byte and shifting it to its mirrored position.
 */
package com.torlator.drm.protocol.streams;

public abstract class EndianReverser {

	protected static int reverseInt(int value) {
		int ret = 0;

		ret += (value & 0xFF) << (3 * 8);
		ret += (value & 0xFF00) << (1 * 8);
		ret += (value & 0xFF0000) >>> (1 * 8);
		// The unsigned shift stops the top byte from sign-extending, and the masked bytes never
		// overlap, so += acts as bitwise OR.
		ret += (value & 0xFF000000) >>> (3 * 8);

		return ret;
	}

	/**
	 * Returns an int in 0..65535 rather than a sign-extended short, so 0x1234 becomes 0x3412.
	 */
	protected static int reverseShort(short value) {
		int a = (value & 0xFF);
		int b = (value & 0xFF00) >>> 8;

		return (a << 8) + b;
	}

	protected static long reverseLong(long value) {
		long ret = 0;

		ret += (value & 0xFFL) << (7 * 8);
		ret += (value & 0xFF00L) << (5 * 8);
		ret += (value & 0xFF0000L) << (3 * 8);
		ret += (value & 0xFF000000L) << (1 * 8);
		ret += (value & 0xFF00000000L) >>> (1 * 8);
		ret += (value & 0xFF0000000000L) >>> (3 * 8);
		ret += (value & 0xFF000000000000L) >>> (5 * 8);
		ret += (value & 0xFF00000000000000L) >>> (7 * 8);

		return ret;
	}

}
