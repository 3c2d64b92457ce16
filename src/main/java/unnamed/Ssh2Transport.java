package unnamed;

import java.io.IOException;

/**
 * The SSH-2 transport layer (RFC 4253): binary packets with padding, MAC and encryption, and the
 * diffie-hellman-group14-sha1 key exchange with an ssh-rsa host key. The crypto primitives are
 * left to the subclass, as PacketProtocol does for SSH-1.
 */
public abstract class Ssh2Transport {
	public static final String KEX = "diffie-hellman-group14-sha1";
	public static final String HOST_KEY = "ssh-rsa";
	public static final String CIPHER = "3des-cbc";
	public static final String MAC = "hmac-sha1";

	/** The 2048-bit MODP group of RFC 3526, generator 2. */
	public static final String PRIME = "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74"
			+ "020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A6"
			+ "37ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8"
			+ "FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E77"
			+ "2C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF";

	/** DigestInfo of a SHA-1 hash (RFC 3447), which an ssh-rsa signature wraps. */
	private static final byte[] SHA1_INFO = { 0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14 };

	public static final int blockSize = 8;
	public static final int macSize = 20;

	/** Outgoing packets are encrypted once the client's NEWKEYS is sent, incoming ones once the server's arrives. */
	public boolean encryptOut = false;
	public boolean decryptIn = false;
	public int sequenceOut = 0;
	public int sequenceIn = 0;

	public byte[] ivOut, ivIn, macKeyOut, macKeyIn;

	public String clientVersion = "SSH-2.0-MobileDesktop";
	public String serverVersion;
	public byte[] clientKexInit, serverKexInit;
	public byte[] secret, exchangeValue, sharedSecret, exchangeHash, sessionId;

	/** SHA-1 */
	public abstract byte[] hash(byte[] data);
	/** MD5, for the host key fingerprint */
	public abstract byte[] fingerprint(byte[] data);
	/** HMAC-SHA1 */
	public abstract byte[] mac(byte[] key, byte[] data);
	/** Keys both directions' ciphers from 24-byte keys. */
	public abstract void setKeys(byte[] keyOut, byte[] keyIn);
	/** CBC over the block cipher, in place; iv holds the last cipher block afterwards. */
	public abstract void encryptInPlace(byte[] data, int offset, int length, byte[] iv);
	public abstract void decryptInPlace(byte[] data, int offset, int length, byte[] iv);
	/** base^exponent mod modulus, all unsigned big-endian; the result has no leading zero bytes. */
	public abstract byte[] modPow(byte[] base, byte[] exponent, byte[] modulus);
	public abstract void randomBytes(byte[] data);

	public final byte[] encodePacket(byte[] payload) {
		int padLen = blockSize - (payload.length + 5) % blockSize;
		if (padLen < 4)
			padLen += blockSize;
		int packetLength = payload.length + padLen + 1;
		byte[] packet = new byte[packetLength + 4 + (encryptOut ? macSize : 0)];
		putInt(packet, 0, packetLength);
		packet[4] = (byte) padLen;
		System.arraycopy(payload, 0, packet, 5, payload.length);
		byte[] pad = new byte[padLen];
		randomBytes(pad);
		System.arraycopy(pad, 0, packet, 5 + payload.length, padLen);
		if (encryptOut) {
			byte[] mac = mac(macKeyOut, sequenced(sequenceOut, packet, packetLength + 4));
			encryptInPlace(packet, 0, packetLength + 4, ivOut);
			System.arraycopy(mac, 0, packet, packetLength + 4, macSize);
		}
		sequenceOut++;
		return packet;
	}

	/**
	 * Takes one packet from the front of data: null while it is not all there, else the message
	 * type, the payload after it and the bytes that follow the packet.
	 */
	public final Object[] decodePacket(byte[] data) throws IOException {
		if (data.length < blockSize)
			return null;
		byte[] first = new byte[blockSize];
		System.arraycopy(data, 0, first, 0, blockSize);
		if (decryptIn)
			decryptInPlace(first, 0, blockSize, copy(ivIn));
		int packetLength = DataReader.bytesToInt(first[0], first[1], first[2], first[3]);
		if (packetLength < 12 || packetLength > 35000 || (packetLength + 4) % blockSize != 0)
			throw new IOException("Invalid packet length: " + packetLength);
		int total = packetLength + 4 + (decryptIn ? macSize : 0);
		if (data.length < total)
			return null;
		byte[] packet = new byte[packetLength + 4];
		System.arraycopy(data, 0, packet, 0, packet.length);
		if (decryptIn) {
			decryptInPlace(packet, 0, packet.length, ivIn);
			byte[] mac = mac(macKeyIn, sequenced(sequenceIn, packet, packet.length));
			for (int i = 0; i < macSize; i++) {
				if (mac[i] != data[packet.length + i])
					throw new IOException("Invalid packet MAC");
			}
		}
		sequenceIn++;
		int padLen = packet[4] & 0xff;
		if (padLen < 4 || padLen > packetLength - 2)
			throw new IOException("Invalid padding length: " + padLen);
		byte[] payload = new byte[packetLength - padLen - 2];
		System.arraycopy(packet, 6, payload, 0, payload.length);
		byte[] trailing = new byte[data.length - total];
		System.arraycopy(data, total, trailing, 0, trailing.length);
		return new Object[] { new Byte(packet[5]), payload, trailing };
	}

	/** The client's KEXINIT: one algorithm of each kind. */
	public final byte[] buildKexInit() {
		DataWriter data = new DataWriter();
		data.writeByte((byte) 20);
		byte[] cookie = new byte[16];
		randomBytes(cookie);
		data.writeBytes(cookie);
		String[] lists = { KEX, HOST_KEY, CIPHER, CIPHER, MAC, MAC, "none", "none", "", "" };
		for (int i = 0; i < lists.length; i++)
			data.writeString(lists[i]);
		data.writeBoolean(false);
		data.writeInt(0);
		clientKexInit = data.toByteArray();
		return clientKexInit;
	}

	/**
	 * Keeps the server's KEXINIT (its type byte first) and returns the KEXDH_INIT payload, or null
	 * when the server offers one of the algorithms not.
	 */
	public final byte[] buildKexDhInit(byte[] serverKexInit) {
		this.serverKexInit = serverKexInit;
		DataReader reader = new DataReader(serverKexInit);
		reader.readInto(new byte[17]);
		String[] lists = { KEX, HOST_KEY, CIPHER, CIPHER, MAC, MAC, "none", "none" };
		for (int i = 0; i < lists.length; i++) {
			if (("," + reader.readString() + ",").indexOf("," + lists[i] + ",") < 0)
				return null;
		}
		secret = new byte[32];
		randomBytes(secret);
		exchangeValue = modPow(new byte[] { 2 }, secret, prime());
		DataWriter data = new DataWriter();
		data.writeByte((byte) 30);
		data.writeMpi(exchangeValue);
		return data.toByteArray();
	}

	/**
	 * Reads KEXDH_REPLY (after its type byte): computes the shared secret and the exchange hash and
	 * checks the host key's signature over it. Returns the host key blob, or null when the
	 * signature does not verify.
	 */
	public final byte[] readKexDhReply(byte[] payload) {
		DataReader reader = new DataReader(payload);
		byte[] hostKey = reader.readBytes();
		byte[] f = reader.readBytes();
		DataReader signature = new DataReader(reader.readBytes());
		sharedSecret = modPow(f, secret, prime());

		DataWriter h = new DataWriter();
		h.writeString(clientVersion);
		h.writeString(serverVersion);
		h.writeBlock(clientKexInit);
		h.writeBlock(serverKexInit);
		h.writeBlock(hostKey);
		h.writeMpi(exchangeValue);
		h.writeBlock(f);
		h.writeMpi(sharedSecret);
		exchangeHash = hash(h.toByteArray());
		if (sessionId == null)
			sessionId = exchangeHash;

		DataReader key = new DataReader(hostKey);
		if (!HOST_KEY.equals(key.readString()) || !HOST_KEY.equals(signature.readString()))
			return null;
		byte[] e = key.readBytes();
		byte[] n = key.readBytes();
		int k = n.length;
		for (int i = 0; i < n.length && n[i] == 0; i++)
			k--;
		// EMSA-PKCS1-v1_5 without its leading zero byte: 01 FF .. FF 00 DigestInfo hash
		byte[] expected = new byte[k - 1];
		byte[] digest = hash(exchangeHash);
		expected[0] = 1;
		int info = expected.length - digest.length - SHA1_INFO.length;
		for (int i = 1; i < info - 1; i++)
			expected[i] = (byte) 0xff;
		System.arraycopy(SHA1_INFO, 0, expected, info, SHA1_INFO.length);
		System.arraycopy(digest, 0, expected, expected.length - digest.length, digest.length);
		byte[] actual = modPow(signature.readBytes(), e, n);
		if (actual.length != expected.length)
			return null;
		for (int i = 0; i < actual.length; i++) {
			if (actual[i] != expected[i])
				return null;
		}
		return hostKey;
	}

	/** The key type and the MD5 of its blob, as ssh-keygen -l -E md5 shows it. */
	public final String describeKey(byte[] hostKey) {
		StringBuffer text = new StringBuffer(HOST_KEY).append(' ');
		byte[] md5 = fingerprint(hostKey);
		for (int i = 0; i < md5.length; i++) {
			if (i > 0)
				text.append(':');
			text.append(Integer.toHexString((md5[i] & 0xff) | 0x100).substring(1));
		}
		return text.toString();
	}

	/** Derives the keys of RFC 4253 section 7.2 from the finished exchange. */
	public final void startEncryption(boolean outgoing) {
		if (outgoing) {
			ivOut = deriveKey('A', blockSize);
			macKeyOut = deriveKey('E', macSize);
			setKeys(deriveKey('C', 24), null);
			encryptOut = true;
		} else {
			ivIn = deriveKey('B', blockSize);
			macKeyIn = deriveKey('F', macSize);
			setKeys(null, deriveKey('D', 24));
			decryptIn = true;
		}
	}

	private byte[] deriveKey(char letter, int length) {
		DataWriter data = new DataWriter();
		data.writeMpi(sharedSecret);
		data.writeBytes(exchangeHash);
		byte[] prefix = data.toByteArray();
		data.writeByte((byte) letter);
		data.writeBytes(sessionId);
		byte[] key = hash(data.toByteArray());
		while (key.length < length) {
			DataWriter more = new DataWriter();
			more.writeBytes(prefix);
			more.writeBytes(key);
			byte[] next = hash(more.toByteArray());
			byte[] longer = new byte[key.length + next.length];
			System.arraycopy(key, 0, longer, 0, key.length);
			System.arraycopy(next, 0, longer, key.length, next.length);
			key = longer;
		}
		byte[] result = new byte[length];
		System.arraycopy(key, 0, result, 0, length);
		return result;
	}

	private static byte[] prime() {
		byte[] p = new byte[PRIME.length() / 2];
		for (int i = 0; i < p.length; i++)
			p[i] = (byte) Integer.parseInt(PRIME.substring(2 * i, 2 * i + 2), 16);
		return p;
	}

	private static byte[] sequenced(int sequence, byte[] packet, int length) {
		byte[] data = new byte[length + 4];
		putInt(data, 0, sequence);
		System.arraycopy(packet, 0, data, 4, length);
		return data;
	}

	private static byte[] copy(byte[] data) {
		byte[] result = new byte[data.length];
		System.arraycopy(data, 0, result, 0, data.length);
		return result;
	}

	private static void putInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}
}
