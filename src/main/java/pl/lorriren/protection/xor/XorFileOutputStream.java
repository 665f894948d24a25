/*
 * Writes a file with every byte XOR-ed by a repeating key made of the key string's bytes, the
 * inverse of XorFileInputStream. poz is the file position of the next byte. In append mode it
 * starts at the existing file length, so appended bytes continue the key cycle where the file
 * ended.
 */
package pl.lorriren.protection.xor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class XorFileOutputStream extends FileOutputStream {

	private long poz = 0;

	private final byte[] KEY;

	public XorFileOutputStream(File file, String key)
			throws FileNotFoundException {
		super(file);
		KEY = key.getBytes();
	}

	public XorFileOutputStream(File file, boolean append, String key)
			throws FileNotFoundException {
		super(file, append);
		if (append) {
			if (file.exists()) {
				poz = file.length();
			}
		}
		KEY = key.getBytes();
	}

	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		// Example: with a 3-byte key and poz at 7, the first byte uses KEY[1] and the cycle wraps
		// after KEY[2].
		int key_pointer = (int) (poz % KEY.length);
		// XORed into a copy, so the caller's array keeps its bytes
		byte[] xored = new byte[byteCount];
		for (int i = 0; i < byteCount; i++) {
			xored[i] = (byte) (buffer[i + byteOffset] ^ KEY[key_pointer]);
			key_pointer++;
			if (key_pointer >= KEY.length)
				key_pointer = 0;
		}
		poz += byteCount;
		super.write(xored, 0, byteCount);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(int oneByte) throws IOException {
		// Single-byte writes use the same position-based index, so mixing them with array writes
		// keeps the cycle aligned.
		int key_pointer = (int) (poz % KEY.length);

		poz++;

		super.write(oneByte ^ KEY[key_pointer]);
	}
}
