/*
 * Contract for a block cipher: set direction and parameter bytes, then process fixed-size blocks.
 */
package unnamed;

public interface BlockCipher {
	void init(boolean forEncryption, byte[] params)
			throws IllegalArgumentException;

	int getBlockSize();

	int processBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws IllegalArgumentException, IllegalStateException;

}
