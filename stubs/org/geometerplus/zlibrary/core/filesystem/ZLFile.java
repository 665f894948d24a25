/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.filesystem.ZLFile (the engine is outside code
 * that can't be had): a file the reader opens, with only the members this project calls, including the fork's
 * drmId/xorKey fields that ZLDrmFile and ZLPhysicalFileXor use.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.IOException;
import java.io.InputStream;

public abstract class ZLFile {

	protected int drmId = -1;
	protected String xorKey;

	protected ZLFile() {
	}

	/**
	 * A DRM id above 0 gives the DRM store's file (the path is then only the book's name), else a key gives an
	 * XOR-protected file, else a plain file.
	 */
	public static ZLFile createFileByPath(String path, int drmId, String xorKey) {
		if (drmId > 0) {
			return new ZLDrmFile(path, drmId);
		}
		if (xorKey != null) {
			return new ZLPhysicalFileXor(path, xorKey);
		}
		return new ZLPhysicalFile(path);
	}

	/** The engine caches names derived from the path here; the stand-in keeps none. */
	protected void init() {
	}

	public abstract long size();

	public abstract boolean exists();

	public abstract boolean isDirectory();

	public abstract String getPath();

	public abstract String getLongName();

	public abstract ZLFile getParent();

	public abstract ZLPhysicalFile getPhysicalFile();

	public abstract InputStream getInputStream() throws IOException;
}
