package com.torlator.drm.protocol.messages;

/**
 * Told how many bytes of a streamed response were read so far, out of its total.
 */
public interface IDataReadListener {
	void onBytesRead(int read, int total);
}
