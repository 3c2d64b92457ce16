/*
 * Serializes values into a growing in-memory byte buffer, big-endian. Ints take four bytes, blocks
 * and strings take a 32-bit length prefix, and booleans take one byte. The compactLength flag set
 * at construction chooses which length format writeMpi uses. Callers read the bytes with
 * toByteArray and can reuse the writer after reset.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class DataWriter {
	
	public ByteArrayOutputStream buffer;
	public boolean compactLength = false;
	
	public DataWriter(boolean compactLength) {
		this.compactLength = compactLength;
		buffer = new ByteArrayOutputStream();
	}
	
	public DataWriter() {
		buffer = new ByteArrayOutputStream();
	}
	
	public void writeInt(int n) {
		buffer.write(n >> 24 & 0xFF);
		buffer.write(n >> 16 & 0xFF);
		buffer.write(n >> 8 & 0xFF);
		buffer.write(n & 0xFF);
	}
	public void writeByte(byte b) {
		buffer.write(b);
	}
	public void writeBytes(byte[] d) {
		buffer.write(d, 0, d.length);
	}
	
	public void writeString(String s) {
		try {
			// ASCII bytes are preferred; if that encoding is unsupported, the platform default
			// bytes are used instead.
			writeBlock(s.getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			writeBlock(s.getBytes());
		}
	}
	public void writeVarBytes(byte[] p) {
		writeBlock(p);
	}
	public void writeMpi(byte[] n) {
		/* Compact: 16-bit bit-length prefix */
		if (compactLength) {
			try {
				// The compact prefix is a 16-bit value of n.length*8-7; for example, 3 bytes give
				// 17.
				int bits = n.length * 8 - 7;
				buffer.write((byte)(bits >> 8 & 0xFF));
				buffer.write((byte)(bits & 0xFF));
				buffer.write(n);
			} catch (IOException e) { 
				
			}
		} else {
			/* Not compact */
			if ((n[0] & 0x80) == 0x80) {
				/* Pad first digit since it has a high bit */
				writeInt(n.length + 1);
				// The extra zero byte is counted in the length, so {0x80} is written as 00 00 00
				// 02 00 80.
				buffer.write(0);
				buffer.write(n, 0, n.length); 
			} else {
				/* Same as a block */
				writeBlock(n);
			}
		}
	}
	
	/** Write a block of bytes to the stream, length as 32-bit int */
	public void writeBlock(byte[] block) {
		writeInt(block.length);
		buffer.write(block, 0, block.length);
	}
	
	public void writeBoolean(boolean b) {
		buffer.write(b ? 1 : 0);
	}
	
	public byte[] toByteArray() {
		return buffer.toByteArray();
	}
	
	public void reset() {
		buffer.reset();
	}
}
