/*
 * Stand-in for the FBReader engine's org.geometerplus.zlibrary.core.filesystem.ZLPhysicalFile (outside code that
 * can't be had): a plain file on disk; myFile is what the fork's ZLPhysicalFileXor reads.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZLPhysicalFile extends ZLFile {

	protected final File myFile;

	ZLPhysicalFile(String path) {
		this(new File(path));
	}

	public ZLPhysicalFile(File file) {
		myFile = file;
		init();
	}

	@Override
	public long size() {
		return myFile.length();
	}

	@Override
	public boolean exists() {
		return myFile.exists();
	}

	@Override
	public boolean isDirectory() {
		return myFile.isDirectory();
	}

	@Override
	public String getPath() {
		return myFile.getPath();
	}

	@Override
	public String getLongName() {
		return myFile.getName();
	}

	@Override
	public ZLFile getParent() {
		return myFile.getParentFile() == null ? null : new ZLPhysicalFile(myFile.getParentFile());
	}

	@Override
	public ZLPhysicalFile getPhysicalFile() {
		return this;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(myFile);
	}
}
