/*
 * Holds a private helper that XORs a byte array in place with a key string's bytes, cycling
 * through the key and skipping null data, null keys or empty keys.
 */
package pl.lorriren.downloadmgr;

import java.io.IOException;
import java.io.InputStream;

public class XORInputStream extends InputStream {
	
	private static void XOR (byte[] data, String key) {
		if(data == null || key == null || key.equals("")) {
			return;
		}
		byte[] k = key.getBytes();
		int pointer = 0;
		for (int i = 0; i < data.length; i++) {
			data[i] ^= k[pointer];
			pointer++;
			if(pointer >= k.length) {			
				pointer = 0;
			}
		}
	}

	@Override
	public int read() throws IOException {
		return 0;
	}
}
