package unnamed;

/** Placeholder until the RDP transport is written. */
public final class PacketBuffer {
	public byte[] data;
	public int size;
	public int position;
	public int end;
	public int start;

	public PacketBuffer(int size) {
		data = new byte[size];
		this.size = size;
	}

	public final void setHeader(int header) {}
	public final int getHeader(int header) { return 0; }
	public final void incrementPosition(int n) { position += n; }
	public final void setPosition(int p) { position = p; }
	public final void markEnd() { end = position; }
	public final void set8(int v) { data[position++] = (byte) v; }
	public final void setBigEndian16(int v) { set8(v >> 8); set8(v); }
	public final int get8() { return data[position++] & 0xff; }
	public final int getBigEndian16() { return (get8() << 8) | get8(); }
	public final int readByte() { return get8(); }
	public final int readShort() { return get8() | (get8() << 8); }
	public final void copyToPacket(PacketBuffer dst, int srcOff, int dstOff, int len) { System.arraycopy(data, srcOff, dst.data, dstOff, len); }
	public final void copyToByteArray(byte[] dst, int dstOff, int srcOff, int len) { System.arraycopy(data, srcOff, dst, dstOff, len); }
}
