package unnamed;

/**
 * A packet of the RDP layers: a byte array with a read/write position, the end of its data, the
 * start of the current layer's payload, and the offsets where each layer's header begins (1 is
 * MCS, 2 the security header, 3 the share header) so that a layer can fill its header in after
 * the payload is written.
 */
public final class PacketBuffer {
	public byte[] data;
	public int size;
	public int position;
	public int end;
	public int start;
	private int[] headers = new int[4];

	public PacketBuffer(int size) {
		data = new byte[size];
		this.size = size;
		this.end = size;
	}

	public final void setHeader(int header) {
		headers[header] = position;
	}

	public final int getHeader(int header) {
		return headers[header];
	}

	public final void incrementPosition(int n) {
		position += n;
	}

	public final void setPosition(int p) {
		position = p;
	}

	public final void markEnd() {
		end = position;
	}

	public final void set8(int v) {
		data[position++] = (byte) v;
	}

	public final void setBigEndian16(int v) {
		data[position++] = (byte) (v >> 8);
		data[position++] = (byte) v;
	}

	public final void setLittleEndian16(int v) {
		data[position++] = (byte) v;
		data[position++] = (byte) (v >> 8);
	}

	public final void setLittleEndian32(int v) {
		setLittleEndian16(v);
		setLittleEndian16(v >> 16);
	}

	public final int get8() {
		return data[position++] & 0xff;
	}

	public final int getBigEndian16() {
		return (get8() << 8) | get8();
	}

	public final int getLittleEndian16() {
		return get8() | (get8() << 8);
	}

	public final int getLittleEndian32() {
		return getLittleEndian16() | (getLittleEndian16() << 16);
	}

	/** Writes the bytes of the array at the position and moves past them. */
	public final void copyFromByteArray(byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, data, position, len);
		position += len;
	}

	/** Reads len bytes from the position into a new array. */
	public final byte[] getBytes(int len) {
		byte[] b = new byte[len];
		System.arraycopy(data, position, b, 0, len);
		position += len;
		return b;
	}

	/** Writes the text as UTF-16LE, len bytes of it at most. */
	public final void setUnicode(String text, int len) {
		for (int i = 0; i < text.length() && i * 2 < len; i++) {
			setLittleEndian16(text.charAt(i));
		}
	}

	public final void copyToPacket(PacketBuffer dst, int srcOff, int dstOff, int len) {
		System.arraycopy(data, srcOff, dst.data, dstOff, len);
	}

	public final void copyToByteArray(byte[] dst, int dstOff, int srcOff, int len) {
		System.arraycopy(data, srcOff, dst, dstOff, len);
	}
}
