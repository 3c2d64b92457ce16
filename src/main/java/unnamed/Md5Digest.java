/*
 * Computes MD5 over 32-bit words supplied through the Digest base. loadWord packs four bytes
 * little-endian into a 16-word block and runs processBlock once the block is full. setBitLength
 * places the message length in the last two words, finish writes out the four state words, and
 * reset restores the initial state between messages.
 */
package unnamed;

/**
 * MD5 (RFC 1321) on the Digest base: words and the length are little-endian.
 */
public final class Md5Digest extends Digest {
	private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static final int[] SINES = new int[64];

	static {
		for (int i = 0; i < 64; i++) {
			// Casting through long keeps the low 32 bits of values at or above 2^31; a direct int
			// cast would clamp them to Integer.MAX_VALUE.
			SINES[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
		}
	}

	private int[] state = new int[4];
	private int[] words = new int[16];
	private int wordCount;

	public Md5Digest() {
		reset();
	}

	public final void reset() {
		super.reset();
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		wordCount = 0;
		for (int i = 0; i < 16; i++) {
			words[i] = 0;
		}
	}

	/** Starts a new message. */
	public final void flush() {
		reset();
	}

	public final void loadWord(byte[] in, int off) {
		words[wordCount++] = (in[off] & 0xff) | ((in[off + 1] & 0xff) << 8) | ((in[off + 2] & 0xff) << 16) | ((in[off + 3] & 0xff) << 24);
		if (wordCount == 16) {
			processBlock();
		}
	}

	public final void setBitLength(long bitLength) {
		// The length needs words 14 and 15, so a block already holding more than 14 words is
		// processed first, which leaves an all-zero block.
		if (wordCount > 14) {
			processBlock();
		}
		words[14] = (int) bitLength;
		words[15] = (int) (bitLength >>> 32);
	}

	public final void processBlock() {
		int a = state[0], b = state[1], c = state[2], d = state[3];
		for (int i = 0; i < 64; i++) {
			int f, g;
			if (i < 16) {
				f = choose(b, c, d);
				g = i;
			} else if (i < 32) {
				f = choose(d, b, c);
				g = (5 * i + 1) & 15;
			} else if (i < 48) {
				f = parity(b, c, d);
				g = (3 * i + 5) & 15;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) & 15;
			}
			int temp = d;
			d = c;
			c = b;
			// The shift for step i: i >> 4 picks the round's row of four and i & 3 the entry, so i
			// = 21 gives SHIFTS[5] = 9.
			b = b + rotateLeft(a + f + SINES[i] + words[g], SHIFTS[(i >> 4) * 4 + (i & 3)]);
			a = temp;
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		wordCount = 0;
		for (int i = 0; i < 16; i++) {
			words[i] = 0;
		}
	}

	/** Writes the 16-byte digest at off and starts a new message. */
	public final int finish(byte[] out, int off) {
		finishMessage();
		for (int i = 0; i < 16; i++) {
			// Byte i is byte i & 3 of word i >> 2, low byte first; byte 5, for example, is bits 8
			// to 15 of state[1].
			out[off + i] = (byte) (state[i >> 2] >>> ((i & 3) * 8));
		}
		reset();
		return 16;
	}
}
