package com.torlator.drm.protocol.streams;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes numbers little-endian through a big-endian DataOutput. Bytes pass through unchanged.
 */
public class EndianReversingDataOutput extends EndianReverser implements DataOutput {

	private final DataOutput out;

	public EndianReversingDataOutput(DataOutput out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeByte(int v) throws IOException {
		out.writeByte(v);
	}

	public void writeShort(int v) throws IOException {
		out.writeShort(reverseShort((short) v));
	}

	public void writeChar(int v) throws IOException {
		out.writeChar(reverseShort((short) v));
	}

	public void writeInt(int v) throws IOException {
		out.writeInt(reverseInt(v));
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(reverseLong(v));
	}

	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeBytes(String s) throws IOException {
		out.writeBytes(s);
	}

	public void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			writeChar(s.charAt(i));
		}
	}

	public void writeUTF(String s) throws IOException {
		out.writeUTF(s);
	}
}
