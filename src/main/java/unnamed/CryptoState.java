package unnamed;

public final class CryptoState {
	public int index;
	public int count;
	public int position;
	public byte block[];
	
	public CryptoState() {
		index = 0;
		count = 0;
		position = 0;
		block = new byte[8];
	}
	
	public final void reset() {
		index = 0;
		count = 0;
		position = 0;
		// A new 8-byte block is allocated rather than zeroing the old one, so earlier references
		// to block keep their old contents.
		block = new byte[8];
	}
}
