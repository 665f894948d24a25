package org.geometerplus.zlibrary.core.filesystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a DRM stream of known length and counts consumed bytes so available() reports the rest,
 * e.g. length 10 after 4 bytes gives 6.
 */
public class DRMStreamBufferPointer extends InputStream {

	private int position = 0;
	private int markedPosition = 0;
	private InputStream is;
	private long length;

	public DRMStreamBufferPointer(final InputStream is, final long length) {
		this.is = is;
		this.length = length;
	}

	/**
	 * Reads next byte
	 * 
	 * @return -1 when no more bytes
	 */
	@Override
	public int read() throws IOException {
		int re = is.read();
		if (re>-1) this.position++;
		return re;
	}

	@Override
	public int available() throws IOException {
		return (position!=-1) ? (int) (length - position) : -1;
	}

	@Override
	public void close() throws IOException {
		this.position = 0;
		is.close();
		System.gc();
	}

	@Override
	public void mark(int readlimit) {
		is.mark(readlimit);
		markedPosition = position;
	}

	@Override
	public boolean markSupported() {
		return is.markSupported();
	}

	@Override
	public int read(byte[] b, int offset, int length) throws IOException {
		int readed = 0;
		// Loops until the buffer is full or the stream ends, joining short inner reads; returns -1
		// only when nothing was read.
		while (readed<length) {
			int count = is.read(b, offset + readed, length - readed);
			if (count==-1) {
				if (readed==0) return -1;
				break;
			}
			readed += count;
		}
		this.position += readed;
		return readed;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public synchronized void reset() throws IOException {
		// The counter goes back to the offset counted at mark, as the inner stream does.
		this.position=markedPosition;
		is.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		int re = (int) is.skip(n);
		if (re>-1) this.position += re;
		return re;
	}

	/**
	 * You can invoke close and dispose (if you sure that never read stream again).
	 */
	public void dispose(){
		// If close throws, the exception is dropped and the inner stream stays set; after success
		// this object must not be read again.
		try{
			is.close();
			position = 0;
			is = null;
		}catch(Exception e){
			return;
		}	finally{
			System.gc();
		}
	}
}
