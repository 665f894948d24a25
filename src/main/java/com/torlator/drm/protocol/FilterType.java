/*
 * Lists document filter kinds, each with a 16-bit wire code and the Java class its argument must
 * have, e.g. OLDER_THAN takes a Date. The codes used are 1 to 11 and 100 to 103. The constants are
 * not in code order, since CATEGORY (101) follows LANGUAGE (103), so ordinal() is not the wire
 * code.
 */
package com.torlator.drm.protocol;

import com.torlator.drm.protocol.data.FilterCombination;

import java.util.Date;

public enum FilterType {
	NAME_EQUAL((short) 1, String.class),
	NAME_LIKE((short) 2, String.class),
	OLDER_THAN((short) 3, Date.class),
	NEWER_THAN((short) 4, Date.class),
	MIN_VERSION((short) 5, Integer.class),
	MAX_VERSION((short) 6, Integer.class),
	MAX_DOWNLOAD_SIZE((short) 7, Integer.class),
	DEVICE_TYPE((short) 8, String.class),
	COMBINED((short) 9, FilterCombination.class),
	ID_EQUAL((short) 10, Long.class),
	VERSION_EQUAL((short) 11, Long.class),
	PUBLISHER((short) 100, String.class),
	LANGUAGE((short) 103, String.class),
	CATEGORY((short) 101, Integer.class),
	SUBSCRIPTION((short) 102, Integer.class);

	private final short type;
	private final Class<?> objectType;

	private FilterType(short type, Class<?> objectType) {
		this.type = type;
		this.objectType = objectType;
	}

	public short toShortValue() {
		return type;
	}

	public Class<?> getCompatibleArgument() {
		return objectType;
	}
}
