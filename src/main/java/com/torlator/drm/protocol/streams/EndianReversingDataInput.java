package com.torlator.drm.protocol.streams;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads little-endian numbers from a big-endian DataInput. Bytes pass through unchanged.
 */
public class EndianReversingDataInput extends EndianReverser implements DataInput {

	private final DataInput in;

	public EndianReversingDataInput(DataInput in) {
		this.in = in;
	}

	public void readFully(byte[] b) throws IOException {
		in.readFully(b);
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		in.readFully(b, off, len);
	}

	public int skipBytes(int n) throws IOException {
		return in.skipBytes(n);
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public byte readByte() throws IOException {
		return in.readByte();
	}

	public int readUnsignedByte() throws IOException {
		return in.readUnsignedByte();
	}

	public short readShort() throws IOException {
		return (short) reverseShort(in.readShort());
	}

	public int readUnsignedShort() throws IOException {
		return reverseShort(in.readShort());
	}

	public char readChar() throws IOException {
		return (char) reverseShort(in.readShort());
	}

	public int readInt() throws IOException {
		return reverseInt(in.readInt());
	}

	public long readLong() throws IOException {
		return reverseLong(in.readLong());
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public String readLine() throws IOException {
		return in.readLine();
	}

	public String readUTF() throws IOException {
		return in.readUTF();
	}
}
