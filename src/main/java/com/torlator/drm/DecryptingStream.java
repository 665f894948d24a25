/*
 * Exposes the plaintext of an AES-CBC file as an InputStream, where a 10-byte header precedes the
 * ciphertext and length is the plaintext size. Each read decrypts a fresh window of blocks around
 * the current plaintext position through the Cryptographic cipher and copies out the wanted bytes.
 * No decrypted state is kept between reads, and skip only moves the position.
 */
package com.torlator.drm;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;

class DecryptingStream extends InputStream {

	private final int HEADER_LEN = 10;
	private final long length;
	
	private final int blockSize = 16;
	/**
	 * Plaintext offset of the next byte; each read derives its file seek from this, not from the
	 * file pointer.
	 */
	private int currReadPosition;
	private final Cryptographic cryptInstance;
    private final RandomAccessFile inner;

    public DecryptingStream(
			RandomAccessFile encrypted, 
			Cryptographic cryptInstance, 
			long decryptedLen) throws IOException {
		this.inner = encrypted;
		this.length = decryptedLen;
		this.cryptInstance = cryptInstance;
		encrypted.seek(HEADER_LEN);
	}
	
	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public long skip(long byteCount) throws IOException {
		long toSkip = 0;
		if (byteCount > 0) {
			// Never passes length: with length 100 and position 90, skip(50) moves to 100 and
			// returns 10.
			toSkip = Math.min(length - currReadPosition, byteCount);
			currReadPosition += toSkip;
		}
		return toSkip;
	}

	@Override
	public int available() throws IOException {
		return (int) (length - currReadPosition);
	}

	@Override
	public void reset() throws IOException {
		throw new IOException("mark is not supported");
	}

	@Override
	public int read() throws IOException {
		byte buf[] = new byte[1];
		int num = decryptBytes(buf, 0, 1);
		if (num <= 0) return -1;

		// Masking gives 0 to 255, so byte 0xFF is not mistaken for the -1 end marker.
		return buf[0] & 0xFF;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		if (buffer == null)
        {
			throw new NullPointerException();
        }

		return decryptBytes(buffer, 0, buffer.length);
    }

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null)
        {
			throw new NullPointerException();
        }

		return decryptBytes(b, off, len);
	}

	@Override
	public void mark(int readlimit) {
	}

	@Override
	public void close() throws IOException {
		inner.close();
	}

	private int decryptBytes(byte[] result, int off, int byteCount) throws IOException {
		if (off < 0 || byteCount < 0 || off + byteCount > result.length) {
			throw new IndexOutOfBoundsException();
		}
		if (currReadPosition >= length) {
			// At the end a zero-length request still returns 0, as InputStream requires.
			return byteCount == 0 ? 0 : -1;
		}

		// the previous encrypted block serves as the CBC chaining input for the current one
		int blockStart = currReadPosition / blockSize;
		boolean prev = blockStart > 0;
		if (prev) blockStart--; 
		inner.seek(HEADER_LEN + (blockStart) * blockSize);

		// Rounds the request up to whole blocks, adds one more block and, with prev, one for the
		// chaining block. For position 20 and 10 bytes, blockStart 1 steps back to 0, the seek
		// lands at 10, buflen is 16+16+16=48 and byteShift below is 20.
		int buflen = byteCount + (((byteCount % blockSize) != 0) ? blockSize - (byteCount % blockSize) : 0) + blockSize;
		if (prev) buflen += blockSize;
		byte[] crypted = new byte[buflen];

		int read = 0;
		for (int tmp; read < buflen; read += tmp) {
			tmp = inner.read(crypted, read, buflen - read);
			if (tmp <= 0) {
				break;
			}
		}

		if (read > 0) {
			try {
				Cipher aes = cryptInstance.initializeDecryptCipher();
				byte[] decrypted = aes.update(crypted);
				int decstartize = decrypted.length - ((prev) ? (byteCount % blockSize) + blockSize : (byteCount % blockSize));
				byteCount = Math.min(decstartize, byteCount);
				// Padding and extra blocks can decrypt past the real plaintext, so the count stops
				// at length.
				if (currReadPosition + byteCount > length) {
					byteCount = (int) (length - currReadPosition);
				}
				if (byteCount < 0) {
					return -1;
				}
				int byteShift = currReadPosition - (blockSize * blockStart);

				byteCount = Math.min(byteCount, decrypted.length - byteShift);
				if (byteCount > 0) {
					System.arraycopy(decrypted, byteShift, result, off, byteCount);
				}

				currReadPosition += byteCount;
				return byteCount;
			} catch (InvalidKeyException e) {
				e.printStackTrace();
				IOException ioException = new IOException();
				ioException.initCause(e);
				throw ioException;
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();
				IOException ioException = new IOException();
				ioException.initCause(e);
				throw ioException;
			}

		}
		// Reached only when no ciphertext was read; this 0 makes read() return -1.
		return read;
	}

}
