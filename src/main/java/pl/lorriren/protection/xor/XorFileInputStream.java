/*
 * Reads a file while XOR-ing each byte with a repeating key made of the key string's bytes,
 * reversing what XorFileOutputStream writes. poz counts the bytes consumed since the stream
 * opened, so the key byte used for any position is that position modulo the key length. Single
 * reads, bulk reads and skip all advance poz.
 */
package pl.lorriren.protection.xor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class XorFileInputStream extends FileInputStream {

	private long poz = 0;

	private final byte[] KEY;

	public XorFileInputStream(File file, String key)
			throws FileNotFoundException {
		super(file);
		KEY = key.getBytes();
	}

	public XorFileInputStream(FileDescriptor fd, String key) {
		super(fd);
		KEY = key.getBytes();
	}

	public XorFileInputStream(String path, String key)
			throws FileNotFoundException {
		super(path);
		KEY = key.getBytes();
	}

	@Override
	public int read() throws IOException {
		int read = super.read();
		// end of stream must stay -1
		if (read == -1)
			return read;
		// Example: with a 4-byte key, the byte at position 6 uses KEY[2].
		int key_pointer = (int) (poz % KEY.length);
		read = read ^ KEY[key_pointer];
		poz++;
		return read;
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		// The key index is taken from poz before reading, so the first byte of the chunk lines up
		// with its place in the file.
		int key_pointer = (int) (poz % KEY.length);
		int re = super.read(buffer, byteOffset, byteCount);
		for (int i = 0; i < byteCount; i++) {
			buffer[i + byteOffset] = (byte) (buffer[i + byteOffset] ^ KEY[key_pointer]);
			key_pointer++;
			if (key_pointer >= KEY.length)
				key_pointer = 0;
		}
		poz += re;
		return re;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public long skip(long byteCount) throws IOException {
		long skip = super.skip(byteCount);
		poz += skip;
		return skip;
	}
}
