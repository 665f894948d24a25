/*
 * Sends warnings for the DRM code to the Android log under one shared tag, with or without a
 * message text.
 */
package com.torlator.drm;

import android.util.Log;

public final class Loggers {
	public static final String TORLATOR_DRM_LOGGER = "torlator.drm";
	
	private Loggers() {
	}
	
	public static void logUnexpectedException(Exception e) {
		Log.w(TORLATOR_DRM_LOGGER, "Unexpected exception", e);
	}

	public static void logEatedException(Exception e) {
		Log.w(TORLATOR_DRM_LOGGER, e);
	}
}
