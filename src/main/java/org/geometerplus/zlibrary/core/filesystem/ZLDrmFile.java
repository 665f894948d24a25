/*
 * Represents a book whose content comes from the DRM singleton under a numeric id instead of from
 * disk. It reports no size, parent or physical file, is never a directory, and counts as existing
 * only for a positive id. Opening it wraps the DRM stream in a DRMStreamBufferPointer built with
 * the length that DRM reports.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.IOException;
import java.io.InputStream;

import pl.lorriren.drm.DRM;
import pl.lorriren.drm.StreamLengthPair;

public class ZLDrmFile extends ZLFile {

	private String name = null;

	public ZLDrmFile(String name, int drmID) {
		super();
		this.drmId = drmID;
		this.name = name;
		init();
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public boolean exists() {
		return drmId > 0;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public String getPath() {
		return name;
	}

	@Override
	public ZLFile getParent() {
		return null;
	}

	@Override
	public ZLPhysicalFile getPhysicalFile() {
		return null;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		StreamLengthPair pair = DRM.getInstance().getStreamForId(drmId);
		// A missing stream from DRM becomes a plain IOException with no message.
		if (pair.IS == null)
			throw new IOException();
		return new DRMStreamBufferPointer(pair.IS, pair.LENGTH);
	}

	@Override
	public String getLongName() {
		// String.valueOf turns a null name into "null"; name "book" with id 7 gives "book/7".
		return new StringBuilder(String.valueOf(name)).append("/").append(drmId).toString();
	}

}
