package unnamed;

/**
 * The bulk decompressor of MS-RDPBCGR 3.1.8 (MPPC): literals and copy tuples over a history of
 * 8 KB (RDP 4.0) or 64 KB (RDP 5.0). Used only when compression is negotiated.
 */
public final class MppcDecompressor {
	public static final int PACKET_COMPRESSED = 0x20, PACKET_AT_FRONT = 0x40, PACKET_FLUSHED = 0x80;

	private byte[] history = new byte[65536];
	private int historyOffset = 0;
	private byte[] data;
	private int bit;

	/** Decompresses with the 64 KB history. */
	public final byte[] decompress(byte[] data) {
		return decompress(data, PACKET_COMPRESSED | 1);
	}

	/** Returns the bytes the packet adds to the history; flags are the compression flags and type. */
	public final byte[] decompress(byte[] input, int flags) {
		boolean large = (flags & 0x0f) == 1;
		int size = large ? 65536 : 8192;
		if ((flags & PACKET_FLUSHED) != 0) {
			history = new byte[65536];
			historyOffset = 0;
		}
		if ((flags & PACKET_AT_FRONT) != 0) {
			historyOffset = 0;
		}
		int start = historyOffset;
		if ((flags & PACKET_COMPRESSED) == 0) {
			System.arraycopy(input, 0, history, historyOffset, input.length);
			historyOffset += input.length;
		} else {
			data = input;
			bit = 0;
			int total = input.length * 8;
			while (total - bit >= 8) {
				int value;
				if (bits(1) == 0) {
					value = bits(7);
				} else if (bits(1) == 0) {
					value = 0x80 | bits(7);
				} else {
					int offset = large ? largeOffset() : smallOffset();
					int length = length();
					for (int i = 0; i < length; i++) {
						history[historyOffset] = history[(historyOffset - offset) & (size - 1)];
						historyOffset++;
					}
					continue;
				}
				history[historyOffset++] = (byte) value;
			}
		}
		byte[] out = new byte[historyOffset - start];
		System.arraycopy(history, start, out, 0, out.length);
		return out;
	}

	/** After the leading 11: 111 + 6 bits, 110 + 8 bits, 10 + 11 bits, 0 + 16 bits. */
	private int largeOffset() {
		if (bits(1) == 1) {
			if (bits(1) == 1) {
				return bits(1) == 1 ? bits(6) : bits(8) + 64;
			}
			return bits(11) + 320;
		}
		return bits(16) + 2368;
	}

	/** After the leading 11: 11 + 6 bits, 10 + 8 bits, 0 + 13 bits. */
	private int smallOffset() {
		if (bits(1) == 1) {
			return bits(1) == 1 ? bits(6) : bits(8) + 64;
		}
		return bits(13) + 320;
	}

	/** 0 is 3; n ones and a zero, then n + 1 bits, add 2 to the power n + 1. */
	private int length() {
		int n = 0;
		while (bits(1) == 1) {
			n++;
		}
		return n == 0 ? 3 : (1 << (n + 1)) + bits(n + 1);
	}

	/** The next n bits, most significant first; past the end they read as zero. */
	private int bits(int n) {
		int value = 0;
		for (int i = 0; i < n; i++, bit++) {
			int b = bit >> 3 < data.length ? (data[bit >> 3] >> (7 - (bit & 7))) & 1 : 0;
			value = (value << 1) | b;
		}
		return value;
	}
}
