/*
 * Pairs a byte array with an offset, both public and mutable.
 */
package unnamed;

public final class ByteChunk {
	public byte[] bytes = null;
	public int offset = 0;

	public ByteChunk(int offset, byte[] bytes) {
		this.offset = offset;
		this.bytes = bytes;
	}

}
