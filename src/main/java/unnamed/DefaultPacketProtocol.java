package unnamed;

import java.util.Random;

/**
 * The crypto of the SSH-1 packet layer: MD5 on Md5Digest, the CRC-32 register of Crc32, RSA on
 * BigInteger and SSH-1's 3DES, which chains each of its three DES passes in CBC on its own. The
 * three chains of each direction live in the iv, encKey and macKey fields of that direction.
 */
public final class DefaultPacketProtocol extends PacketProtocol {
	private Crc32 crc = new Crc32();
	private Random random = new Random();
	/** Encrypt with key 1, decrypt with key 2, encrypt with key 3; the other way reverses it. */
	private DesCipher[] encrypt = { new DesCipher(), new DesCipher(), new DesCipher() };
	private DesCipher[] decrypt = { new DesCipher(), new DesCipher(), new DesCipher() };

	public final byte[] hash(byte[] data) {
		return DefaultSsh2Transport.md5(data);
	}

	public final void decryptInPlace(byte[] packetHeader, byte[] data) {
		if (!encrypted)
			return;
		cbc(decrypt[2], false, ivServerToClient, data);
		cbc(decrypt[1], true, encKeyServerToClient, data);
		cbc(decrypt[0], false, macKeyServerToClient, data);
	}

	public final void encryptInPlace(byte[] header, byte[] data) {
		if (!encrypted)
			return;
		cbc(encrypt[0], true, ivClientToServer, data);
		cbc(encrypt[1], false, encKeyClientToServer, data);
		cbc(encrypt[2], true, macKeyClientToServer, data);
	}

	/** One CBC pass over data, in place; iv is the chain and holds the last cipher block afterwards. */
	private static void cbc(DesCipher des, boolean encrypting, byte[] iv, byte[] data) {
		byte[] cipherText = new byte[8];
		for (int block = 0; block < data.length; block += 8) {
			if (encrypting) {
				for (int i = 0; i < 8; i++)
					data[block + i] ^= iv[i];
				des.processBlock(data, block, data, block);
				System.arraycopy(data, block, iv, 0, 8);
			} else {
				System.arraycopy(data, block, cipherText, 0, 8);
				des.processBlock(data, block, data, block);
				for (int i = 0; i < 8; i++)
					data[block + i] ^= iv[i];
				System.arraycopy(cipherText, 0, iv, 0, 8);
			}
		}
	}

	public final byte[] rsaTransform(byte[] data, byte[] exponent, byte[] modulus) {
		return DefaultSsh2Transport.power(data, exponent, modulus);
	}

	public final void randomBytes(byte[] pad) {
		for (int i = 0; i < pad.length; i++)
			pad[i] = (byte) random.nextInt();
	}

	public final int randomBelow(int b) {
		return (random.nextInt() & 0x7fffffff) % b;
	}

	/** Synchronized: the sending and the receiving thread share the one Crc32. */
	public final synchronized int crc32(byte[] data, int initial) {
		return crc.update(data, initial);
	}

	/** Starts the ciphers: every chain from iv (zeros), the three DES keys from the session key. */
	public final void startCiphers(byte[] iv, byte[] sessionKey) {
		byte[][] chains = { ivClientToServer, encKeyClientToServer, macKeyClientToServer, ivServerToClient, encKeyServerToClient, macKeyServerToClient };
		for (int i = 0; i < chains.length; i++)
			System.arraycopy(iv, 0, chains[i], 0, 8);
		for (int i = 0; i < 3; i++) {
			byte[] key = new byte[8];
			System.arraycopy(sessionKey, 8 * i, key, 0, 8);
			encrypt[i].init(i != 1, key);
			decrypt[i].init(i == 1, key);
		}
	}
}
