package unnamed;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * This class provides easy methods for getting data from raw bytes
 */
public final class DataReader {
	/**
	 * When set, readMpi expects a 16 bit bit count instead of a 32 bit
	 * byte length
	 */
	public boolean compactLength = false;

	public ByteArrayInputStream stream;

	/** Combines four bytes, most significant first, into an int */
	public static int bytesToInt(byte v1, byte v2, byte v3, byte v4) {
		return ((v1 & 0xff) << 24) | ((v2 & 0xff) << 16)
				| ((v3 & 0xff) << 8) | (v4 & 0xff);
	}

	public DataReader(byte[] data) {
		stream = new ByteArrayInputStream(data);
	}

	public DataReader(byte[] data, boolean compactLength) {
		stream = new ByteArrayInputStream(data);
		this.compactLength = compactLength;
	}

	/**
	 * Reads a US-ASCII compatible string preceded by a 32 bit length
	 * 
	 * @return The string
	 */
	public final String readString() {
		byte[] readBytes = readBytes();

		try {
			return new String(readBytes, "ASCII");
		} catch (UnsupportedEncodingException ex) {
			return new String(readBytes);
		}
	}

	/**
	 * Reads a set of bytes preceded by a 32 bit length.
	 * 
	 * @return The bytes
	 */
	public final byte[] readBytes() {
		int length = readInt();
		byte[] readBytes = new byte[length];
		stream.read(readBytes, 0, length);
		return readBytes;
	}

	/**
	 * Reads a set of bytes based on the total bits to read
	 * 
	 * @return The bytes
	 */
	public final byte[] readMpi() {
		if (compactLength) {
			int n = bytesToInt((byte) 0x00, (byte) 0x00, (byte) stream.read(),
					(byte) stream.read());
			byte[] readBytes = new byte[(n + 7) / 8];
			stream.read(readBytes, 0, readBytes.length);
			return readBytes;
		}
		return readBytes();
	}

	/**
	 * Read a 32 bit big-endian int from the stream
	 * 
	 * @return The int
	 */
	public final int readInt() {
		return bytesToInt((byte) stream.read(), (byte) stream.read(),
				(byte) stream.read(), (byte) stream.read());
	}

	/**
	 * <pre>
	 * +--------+------------+
	 * | U8 Val | unsigned 8 |
	 * +--------+------------+
	 * </pre>
	 * 
	 * Reads an unsigned byte into a 32 bit int
	 * 
	 * @return The unsigned byte as an int
	 */
	public final int readU8() {
		return stream.read();
	}

	/** Reads data from the stream into the specified array */
	public final int readInto(byte[] store) {
		return stream.read(store, 0, store.length);
	}

	/**
	 * <pre>
	 * +-----------+------------+
	 * | Boolean   | unsigned 8 |
	 * +-----------+------------+
	 * </pre>
	 * 
	 * Reads an boolean value from the stream
	 * 
	 * @return The boolean value
	 */
	public final boolean readBoolean() {
		if (stream.read() != 0)
			return true;
		else
			return false;
	}
}
