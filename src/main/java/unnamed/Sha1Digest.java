/*
 * Computes SHA-1 in 16-word blocks. loadWord packs each 4 input bytes big-endian into a word and
 * runs processBlock after the sixteenth. setBitLength places the message length in words 14 and
 * 15. finish completes the message through the inherited finishMessage, writes the 20-byte result
 * and resets for the next message. h0 to h4 carry the running hash between blocks.
 */
package unnamed;

public final class Sha1Digest extends Digest {
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Holds the 16 loaded words, which processBlock expands to 80.
     */
    private int[] words = new int[80];
    /**
     * Number of words loaded into the current block, from 0 to 16.
     */
    private int wordCount;

    /**
     * standard constructor
     */
    public Sha1Digest() {
        reset();
    }

    /**
     * return the size, in bytes, of the digest produced by this message digest.
     *
     * @return the size in bytes of the digest produced by this message digest.
     */
    public final int getDigestLength() {
        return 20;
    }

    public final void loadWord(byte[] input, int offset) {
        words[wordCount++] = ((input[offset] & 0xff) << 24)
            | ((input[offset + 1] & 0xff) << 16)
            | ((input[offset + 2] & 0xff) << 8)
            | (input[offset + 3] & 0xff);
        if (wordCount == 16) {
            processBlock();
        }
    }

    private static final void writeInt(int value, byte[] out, int off) {
        out[off] = (byte)(value >>> 24);
        out[off + 1] = (byte)(value >>> 16);
        out[off + 2] = (byte)(value >>> 8);
        out[off + 3] = (byte)value;
    }

    public final void setBitLength(long bitLength) {
        // With more than 14 words loaded, words 14 and 15 are already in use, so the block is
        // processed first and the length goes into a fresh zeroed block.
        if (wordCount > 14) {
            processBlock();
        }

        words[14] = (int)(bitLength >>> 32);
        words[15] = (int)bitLength;
    }

    public final int finish(byte[] out, int outOff) {
        finishMessage();
        writeInt(h0, out, outOff);
        writeInt(h1, out, outOff + 4);
        writeInt(h2, out, outOff + 8);
        writeInt(h3, out, outOff + 12);
        writeInt(h4, out, outOff + 16);

        // Resetting after output leaves the same object ready for a new message without a further
        // call.
        reset();

        return 20;
    }

    /**
     * reset the chaining variables to the IV values.
     */
    public final void reset() {
        super.reset();
        h0 = 0x67452301;
        h1 = 0xefcdab89;
        h2 = 0x98badcfe;
        h3 = 0x10325476;
        h4 = 0xc3d2e1f0;
        wordCount = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }

    private static final int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    public final void processBlock() {
        // Expands the 16 message words to 80, each being the XOR of four earlier words rotated
        // left by one.
        for (int i = 16; i <= 79; i++) {
            words[i] = rotateLeft(words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16], 1);
        }

        int wa = h0;
        int wb = h1;
        int wc = h2;
        int wd = h3;
        int we = h4;

        // Four rounds of 20 steps mix the words into copies of the state, using choose, parity,
        // majority and parity again, each with its own round constant; the results are then added
        // back into h0 to h4.
        for (int i = 0; i <= 19; i++) {
            int temp = rotateLeft(wa, 5) + choose(wb, wc, wd) + we + words[i] + 0x5a827999;
            we = wd;
            wd = wc;
            wc = rotateLeft(wb, 30);
            wb = wa;
            wa = temp;
        }

        for (int i = 20; i <= 39; i++) {
            int temp = rotateLeft(wa, 5) + parity(wb, wc, wd) + we + words[i] + 0x6ed9eba1;
            we = wd;
            wd = wc;
            wc = rotateLeft(wb, 30);
            wb = wa;
            wa = temp;
        }

        for (int i = 40; i <= 59; i++) {
            int temp = rotateLeft(wa, 5) + majority(wb, wc, wd) + we + words[i] - 0x70e44324;
            we = wd;
            wd = wc;
            wc = rotateLeft(wb, 30);
            wb = wa;
            wa = temp;
        }

        for (int i = 60; i <= 79; i++) {
            int temp = rotateLeft(wa, 5) + parity(wb, wc, wd) + we + words[i] - 0x359d3e2a;
            we = wd;
            wd = wc;
            wc = rotateLeft(wb, 30);
            wb = wa;
            wa = temp;
        }

        h0 += wa;
        h1 += wb;
        h2 += wc;
        h3 += wd;
        h4 += we;
        // Clearing the words and the count here lets loadWord start the next block at index 0.
        wordCount = 0;
        for (int i = 0; i != words.length; i++) {
            words[i] = 0;
        }
    }
}
