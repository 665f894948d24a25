package com.torlator.drm;

import java.io.File;
import java.io.IOException;

public final class Utils {

	private Utils() {
	}

	/**
	 * Deletes a file, or a directory with everything under it.
	 */
	public static void removeFile(File file) throws IOException {
		File[] inner = file.listFiles();
		if (inner != null) {
			for (File f : inner) {
				removeFile(f);
			}
		}
		if (file.exists() && !file.delete()) {
			throw new IOException("unable to delete " + file.getAbsolutePath());
		}
	}
}
