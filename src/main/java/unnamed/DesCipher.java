/*
 * init turns an 8-byte key into sixteen rounds of eight 6-bit subkey chunks. processBlock then
 * runs a block through IP, sixteen Feistel rounds and FP. The lookup tables are built once when
 * the class loads. byteTables precomputes IP and FP byte by byte, and the static block parses each
 * S-box string and folds P into SP. init must run before processBlock, and the decrypting form
 * differs only in storing its subkeys in reverse round order.
 */
package unnamed;

/**
 * DES (FIPS 46-3) as a BlockCipher with 8-byte blocks. The permutations are table-driven: IP and
 * its inverse work a byte at a time, and each S-box is merged with P into one lookup.
 */
public final class DesCipher implements BlockCipher {
	/**
	 * Each table lists, for every output bit, the 1-based input bit it takes, with 1 the most
	 * significant, as permute reads them.
	 */
	private static final byte[] IP = { 58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
			62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8, 57, 49, 41, 33, 25, 17, 9, 1,
			59, 51, 43, 35, 27, 19, 11, 3, 61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };
	private static final byte[] FP = { 40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31,
			38, 6, 46, 14, 54, 22, 62, 30, 37, 5, 45, 13, 53, 21, 61, 29, 36, 4, 44, 12, 52, 20, 60, 28,
			35, 3, 43, 11, 51, 19, 59, 27, 34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25 };
	/**
	 * PC1 keeps 56 of the 64 key bits, none of them a multiple of 8.
	 */
	private static final byte[] PC1 = { 57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2,
			59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38,
			30, 22, 14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };
	/**
	 * PC2 reads the 56-bit C:D value and yields 48 bits.
	 */
	private static final byte[] PC2 = { 14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4,
			26, 8, 16, 7, 27, 20, 13, 2, 41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56,
			34, 53, 46, 42, 50, 36, 29, 32 };
	/**
	 * P acts on the 32-bit S-box output and is used only to build SP.
	 */
	private static final byte[] P = { 16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
			2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };
	/**
	 * The shifts total 28, so after sixteen rounds C and D are back where they began.
	 */
	private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };
	/**
	 * Each string holds 64 numbers, four rows of sixteen.
	 */
	private static final String[] S = {
			"14 4 13 1 2 15 11 8 3 10 6 12 5 9 0 7 0 15 7 4 14 2 13 1 10 6 12 11 9 5 3 8 4 1 14 8 13 6 2 11 15 12 9 7 3 10 5 0 15 12 8 2 4 9 1 7 5 11 3 14 10 0 6 13",
			"15 1 8 14 6 11 3 4 9 7 2 13 12 0 5 10 3 13 4 7 15 2 8 14 12 0 1 10 6 9 11 5 0 14 7 11 10 4 13 1 5 8 12 6 9 3 2 15 13 8 10 1 3 15 4 2 11 6 7 12 0 5 14 9",
			"10 0 9 14 6 3 15 5 1 13 12 7 11 4 2 8 13 7 0 9 3 4 6 10 2 8 5 14 12 11 15 1 13 6 4 9 8 15 3 0 11 1 2 12 5 10 14 7 1 10 13 0 6 9 8 7 4 15 14 3 11 5 2 12",
			"7 13 14 3 0 6 9 10 1 2 8 5 11 12 4 15 13 8 11 5 6 15 0 3 4 7 2 12 1 10 14 9 10 6 9 0 12 11 7 13 15 1 3 14 5 2 8 4 3 15 0 6 10 1 13 8 9 4 5 11 12 7 2 14",
			"2 12 4 1 7 10 11 6 8 5 3 15 13 0 14 9 14 11 2 12 4 7 13 1 5 0 15 10 3 9 8 6 4 2 1 11 10 13 7 8 15 9 12 5 6 3 0 14 11 8 12 7 1 14 2 13 6 15 0 9 10 4 5 3",
			"12 1 10 15 9 2 6 8 0 13 3 4 14 7 5 11 10 15 4 2 7 12 9 5 6 1 13 14 0 11 3 8 9 14 15 5 2 8 12 3 7 0 4 10 1 13 11 6 4 3 2 12 9 5 15 10 11 14 1 7 6 0 8 13",
			"4 11 2 14 15 0 8 13 3 12 9 7 5 10 6 1 13 0 11 7 4 9 1 10 14 3 5 12 2 15 8 6 1 4 11 13 12 3 7 14 10 15 6 8 0 5 9 2 6 11 13 8 1 4 10 7 9 5 0 15 14 2 3 12",
			"13 2 8 4 6 15 11 1 10 9 3 14 5 0 12 7 1 15 13 8 10 3 7 4 12 5 6 11 0 14 9 2 7 11 4 1 9 12 14 2 0 6 10 13 15 3 5 8 2 1 14 7 4 10 8 13 15 12 9 0 3 5 6 11" };

	/**
	 * These are initialised before the static block runs, because static initialisers run in
	 * source order.
	 */
	private static final long[][] IP_TABLE = byteTables(IP);
	private static final long[][] FP_TABLE = byteTables(FP);
	/**
	 * SP[box][v] is S-box box's output for the 6-bit input v, already passed through P, so a round
	 * ORs eight lookups.
	 */
	private static final int[][] SP = new int[8][64];

	static {
		for (int box = 0; box < 8; box++) {
			int[] values = new int[64];
			// A string with fewer than 64 numbers makes nextToken return null, and parseInt then
			// throws during class initialisation.
			LineTokenizer numbers = new LineTokenizer(S[box], " ", false);
			for (int i = 0; i < 64; i++) {
				values[i] = Integer.parseInt(numbers.nextToken());
			}
			for (int v = 0; v < 64; v++) {
				// The outer bits pick the row, the inner four the column.
				int s = values[((v & 0x20) | ((v & 1) << 4)) | ((v >> 1) & 0xf)];
				// For v = 0x21 the index is 0x20 | 0x10 | 0 = 48, which is row 3, column 0. The
				// nibble goes to shift 28 for box 0 and shift 0 for box 7 before P spreads it.
				long out = permute((long) s << (28 - 4 * box) & 0xffffffffL, P, 32);
				SP[box][v] = (int) out;
			}
		}
	}

	/**
	 * These values stay zero until init fills them.
	 */
	private int[][] subkeys = new int[16][8];

	/** Bit i (1 = most significant) of a width-bit value. */
	private static long bit(long value, int i, int width) {
		// For i = 1 and width 64, the shift is 63, which gives the top bit.
		return (value >>> (width - i)) & 1;
	}

	/** Output bit i takes input bit table[i-1]; the input is 64 bits wide unless stated. */
	private static long permute(long value, byte[] table, int inWidth) {
		// The output is built most significant bit first, so table entry 0 lands in the highest
		// output bit.
		long out = 0;
		for (int i = 0; i < table.length; i++) {
			out = (out << 1) | bit(value, table[i], inWidth);
		}
		return out;
	}

	/** For each input byte position and value, the output bits that byte sets. */
	private static long[][] byteTables(byte[] table) {
		// Each bit moves on its own, so permuting 64 bits is the OR of permuting each byte in
		// place. That takes 8 lookups instead of 64 bit tests.
		long[][] tables = new long[8][256];
		for (int pos = 0; pos < 8; pos++) {
			for (int v = 0; v < 256; v++) {
				tables[pos][v] = permute((long) v << (56 - 8 * pos), table, 64);
			}
		}
		return tables;
	}

	private static long permuteBytes(long value, long[][] tables) {
		long out = 0;
		for (int pos = 0; pos < 8; pos++) {
			out |= tables[pos][(int) (value >>> (56 - 8 * pos)) & 0xff];
		}
		return out;
	}

	/**
	 * Only the first 8 key bytes are read, and PC1 drops each byte's lowest bit.
	 */
	public final void init(boolean forEncryption, byte[] key) throws IllegalArgumentException {
		if (key == null || key.length < 8) {
			throw new IllegalArgumentException("DES needs an 8-byte key");
		}
		long k = 0;
		for (int i = 0; i < 8; i++) {
			k = (k << 8) | (key[i] & 0xff);
		}
		long cd = permute(k, PC1, 64);
		int c = (int) (cd >>> 28), d = (int) (cd & 0xfffffff);
		for (int round = 0; round < 16; round++) {
			for (int s = 0; s < SHIFTS[round]; s++) {
				c = ((c << 1) | (c >>> 27)) & 0xfffffff;
				d = ((d << 1) | (d >>> 27)) & 0xfffffff;
			}
			long subkey = permute(((long) c << 28) | d, PC2, 56);
			// Decryption runs the same network with the subkeys reversed, so round r's subkey goes
			// to index 15 - r.
			int[] target = subkeys[forEncryption ? round : 15 - round];
			for (int i = 0; i < 8; i++) {
				// Chunk 0 is the top six of the 48 bits (shift 42) and chunk 7 the lowest, which
				// matches box order.
				target[i] = (int) (subkey >>> (42 - 6 * i)) & 0x3f;
			}
		}
	}

	public final int getBlockSize() {
		return 8;
	}

	/**
	 * All 8 input bytes are read before any output byte is written, so in and out may overlap.
	 */
	public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		long block = 0;
		for (int i = 0; i < 8; i++) {
			block = (block << 8) | (in[inOff + i] & 0xff);
		}
		block = permuteBytes(block, IP_TABLE);
		int left = (int) (block >>> 32), right = (int) block;
		for (int round = 0; round < 16; round++) {
			int[] k = subkeys[round];
			int f = 0;
			for (int box = 0; box < 8; box++) {
				// Six bits of the expansion: the box's four bits and one neighbour on each side.
				f |= SP[box][(Integer.rotateLeft(right, 4 * box + 5) & 0x3f) ^ k[box]];
			}
			// For box 0, rotating left by 5 leaves input bits 32, 1, 2, 3, 4, 5 in the low six.
			// Box 7 rotates by 33, which equals 1, and gets bits 28 to 32 and then 1.
			int next = left ^ f;
			left = right;
			right = next;
		}
		// The halves go in swapped, R16 high and L16 low, which undoes the swap of the last round.
		block = permuteBytes(((long) right << 32) | (left & 0xffffffffL), FP_TABLE);
		for (int i = 7; i >= 0; i--) {
			out[outOff + i] = (byte) block;
			block >>>= 8;
		}
		return 8;
	}
}
