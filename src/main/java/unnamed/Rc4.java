/*
 * Generates the RC4 keystream one byte per processBlock call and XORs it into the input; init
 * rebuilds the permutation from the key.
 */
package unnamed;

/**
 * RC4 as a BlockCipher whose block is one byte; the same call encrypts and decrypts.
 */
public final class Rc4 implements BlockCipher {
	private byte[] state = new byte[256];
	private int x;
	private int y;

	public final void init(boolean forEncryption, byte[] key) {
		for (int i = 0; i < 256; i++) {
			state[i] = (byte) i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			// Adding signed bytes and masking with 0xff gives the same result as unsigned
			// arithmetic mod 256.
			j = (j + state[i] + key[i % key.length]) & 0xff;
			byte t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public final int getBlockSize() {
		return 1;
	}

	public final int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
		x = (x + 1) & 0xff;
		y = (y + state[x]) & 0xff;
		byte t = state[x];
		state[x] = state[y];
		state[y] = t;
		out[outOff] = (byte) (in[inOff] ^ state[(state[x] + state[y]) & 0xff]);
		return 1;
	}
}
