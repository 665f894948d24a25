/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.resources.ZLResource (outside code that can't
 * be had): the engine's texts by key path; it holds only the keys this project reads.
 */
package org.geometerplus.zlibrary.core.resources;

import java.util.HashMap;

public class ZLResource {
	private static final HashMap<String, String> ourValues = new HashMap<String, String>();
	static {
		ourValues.put("nextoReader/day_mode", "Dzień");
		ourValues.put("nextoReader/night_mode", "Noc");
		ourValues.put("nextoReader/bright", "Jasność: %1%");
	}

	public static ZLResource resource(String key) {
		return new ZLResource(key);
	}

	private final String myPath;

	private ZLResource(String path) {
		myPath = path;
	}

	public ZLResource getResource(String key) {
		return new ZLResource(myPath + "/" + key);
	}

	/** A key with no text gives the key itself. */
	public String getValue() {
		final String value = ourValues.get(myPath);
		return value != null ? value : myPath;
	}
}
