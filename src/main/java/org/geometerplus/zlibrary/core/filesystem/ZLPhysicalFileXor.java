/*
 * A physical file that stores a key and, when opened, returns an XorFileInputStream over the same
 * file with that key instead of a plain file stream.
 */
package org.geometerplus.zlibrary.core.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import pl.lorriren.protection.xor.XorFileInputStream;

public class ZLPhysicalFileXor extends ZLPhysicalFile {

	ZLPhysicalFileXor(String path, String key) {
		super(path);
		xorKey = key;
	}
	

	public ZLPhysicalFileXor(final File file, final String key) {
		super(file);
		xorKey = key;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new XorFileInputStream(myFile, xorKey);
	}
	
}
