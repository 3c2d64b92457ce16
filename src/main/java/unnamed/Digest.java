package unnamed;

/**
 * Base of the 32-bit-word message digests: collects bytes into words for loadWord, pads the
 * message in finishMessage and offers the round helpers the digests share.
 */
public abstract class Digest {
	private byte[] word = new byte[4];
	private int wordOffset;
	private long byteCount;

	public void reset() {
		byteCount = 0;
		wordOffset = 0;
	}

	public final void update(byte in) {
		word[wordOffset++] = in;
		if (wordOffset == 4) {
			loadWord(word, 0);
			wordOffset = 0;
		}
		byteCount++;
	}

	public final void update(byte[] in, int offset, int length) {
		while (length-- > 0) {
			update(in[offset++]);
		}
	}

	/**
	 * Appends the 0x80 marker and zeros up to a word boundary, then the message length in bits.
	 */
	public final void finishMessage() {
		long bitLength = byteCount << 3;
		update((byte) 0x80);
		while (wordOffset != 0) {
			update((byte) 0);
		}
		setBitLength(bitLength);
		processBlock();
	}

	public static int rotateLeft(int x, int n) {
		return (x << n) | (x >>> (32 - n));
	}

	public static int choose(int u, int v, int w) {
		return (u & v) | (~u & w);
	}

	public static int parity(int u, int v, int w) {
		return u ^ v ^ w;
	}

	public abstract void loadWord(byte[] input, int offset);

	public abstract void setBitLength(long bitLength);

	public abstract void processBlock();
}
