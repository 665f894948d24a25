/*
 * A file input stream that writes an Android error-level log entry on close, on each ranged read
 * and on skip, then hands the call to the normal file stream behavior.
 */
package org.geometerplus.zlibrary.core.filesystem;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TempStream extends FileInputStream {

	public TempStream(File file) throws FileNotFoundException {
		super(file);
	}
	
	@Override
	public void close() throws IOException {
		Log.e("FIS","CLOSE");
		super.close();
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		// The logged count is -1 at end of file, and the first buffer byte is logged as an int
		// whatever the count was.
		int readed = super.read(buffer, byteOffset, byteCount);
		Log.e("READED 12","readed = " + readed + " first = " + (int) buffer[0]);
		return readed;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return super.read(buffer);
	}

	@Override
	public long skip(long byteCount) throws IOException {
		Log.e("SKIP", "skip = " + byteCount);
		return super.skip(byteCount);
	}

}
