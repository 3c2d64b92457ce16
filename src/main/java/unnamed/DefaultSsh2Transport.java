package unnamed;

import java.math.BigInteger;
import java.util.Random;

/**
 * The crypto of the SSH-2 transport: SHA-1 and HMAC-SHA1 on Sha1Digest, MD5 on Md5Digest,
 * 3des-cbc (EDE with three DES keys, one CBC chain) on DesCipher, big numbers on BigInteger. The
 * sending and the receiving thread share the SHA-1, so hash and mac are synchronized.
 */
public final class DefaultSsh2Transport extends Ssh2Transport {
	private Sha1Digest sha1 = new Sha1Digest();
	private Random random = new Random();
	/** Encrypt with key 1, decrypt with key 2, encrypt with key 3; the other way reverses it. */
	private DesCipher[] encrypt = { new DesCipher(), new DesCipher(), new DesCipher() };
	private DesCipher[] decrypt = { new DesCipher(), new DesCipher(), new DesCipher() };

	public final synchronized byte[] hash(byte[] data) {
		byte[] result = new byte[20];
		sha1.update(data, 0, data.length);
		sha1.finish(result, 0);
		return result;
	}

	public final byte[] fingerprint(byte[] data) {
		return md5(data);
	}

	/** MD5 of data, on a buffer of its own; SSH-1's packet layer hashes with it too. */
	static byte[] md5(byte[] data) {
		Md5Digest md5 = new Md5Digest();
		byte[] result = new byte[16];
		md5.update(data, 0, data.length);
		md5.finish(result, 0);
		return result;
	}

	/** RFC 2104 with a 64-byte block. */
	public final synchronized byte[] mac(byte[] key, byte[] data) {
		byte[] pad = new byte[64];
		byte[] inner = new byte[20];
		byte[] result = new byte[20];
		for (int i = 0; i < 64; i++)
			pad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
		sha1.update(pad, 0, 64);
		sha1.update(data, 0, data.length);
		sha1.finish(inner, 0);
		for (int i = 0; i < 64; i++)
			pad[i] ^= 0x36 ^ 0x5c;
		sha1.update(pad, 0, 64);
		sha1.update(inner, 0, 20);
		sha1.finish(result, 0);
		return result;
	}

	public final void setKeys(byte[] keyOut, byte[] keyIn) {
		for (int i = 0; i < 3; i++) {
			byte[] part = new byte[8];
			if (keyOut != null) {
				System.arraycopy(keyOut, 8 * i, part, 0, 8);
				encrypt[i].init(i != 1, part);
			}
			if (keyIn != null) {
				System.arraycopy(keyIn, 8 * i, part, 0, 8);
				decrypt[i].init(i == 1, part);
			}
		}
	}

	public final void encryptInPlace(byte[] data, int offset, int length, byte[] iv) {
		for (int block = offset; block < offset + length; block += 8) {
			for (int i = 0; i < 8; i++)
				data[block + i] ^= iv[i];
			for (int i = 0; i < 3; i++)
				encrypt[i].processBlock(data, block, data, block);
			System.arraycopy(data, block, iv, 0, 8);
		}
	}

	public final void decryptInPlace(byte[] data, int offset, int length, byte[] iv) {
		byte[] cipherText = new byte[8];
		for (int block = offset; block < offset + length; block += 8) {
			System.arraycopy(data, block, cipherText, 0, 8);
			for (int i = 2; i >= 0; i--)
				decrypt[i].processBlock(data, block, data, block);
			for (int i = 0; i < 8; i++)
				data[block + i] ^= iv[i];
			System.arraycopy(cipherText, 0, iv, 0, 8);
		}
	}

	public final byte[] modPow(byte[] base, byte[] exponent, byte[] modulus) {
		return power(base, exponent, modulus);
	}

	/** base to the exponent, modulo modulus: unsigned big-endian numbers, no leading zero byte. */
	static byte[] power(byte[] base, byte[] exponent, byte[] modulus) {
		byte[] result = new BigInteger(1, base).modPow(new BigInteger(1, exponent), new BigInteger(1, modulus)).toByteArray();
		if (result[0] != 0 || result.length == 1)
			return result;
		byte[] trimmed = new byte[result.length - 1];
		System.arraycopy(result, 1, trimmed, 0, trimmed.length);
		return trimmed;
	}

	public final void randomBytes(byte[] data) {
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) random.nextInt();
	}
}
