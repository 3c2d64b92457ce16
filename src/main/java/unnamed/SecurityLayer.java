/*
 * Builds the client side of RDP's connection-time security and then wraps every upper-layer
 * packet. connect sends the client data blocks through McsConnection, and parseConnectData reads
 * the server's blocks, setting encryptionMethod, encryptionLevel, the server random and the RSA
 * modulus and exponent. sendClientRandom and processLicense both need that key. generateKeys
 * derives a MAC key and two RC4 keys, which send and receive then use to sign, encrypt and
 * decrypt, renewing each key after 4096 packets. One SecureChannel, hashes, serves every SHA-1 and
 * MD5 computation, and each helper runs one full update-then-final sequence on it.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

/**
 * RDP's security layer (RdpServices.security): the client data blocks of the MCS connect-initial,
 * the server's blocks, Standard RDP Security (RSA of the client random with the server's
 * proprietary certificate key, session keys, RC4 and MAC signatures) and the licensing exchange.
 */
public final class SecurityLayer {
	/**
	 * Basic security header flags; send ORs in SEC_ENCRYPT itself for every non-licence packet
	 * once a method is set.
	 */
	public static final int SEC_EXCHANGE_PKT = 0x0001;
	public static final int SEC_ENCRYPT = 0x0008;
	public static final int SEC_INFO_PKT = 0x0040;
	public static final int SEC_LICENSE_PKT = 0x0080;

	/**
	 * Pads for the MAC and key-update hashes: 40 bytes go into SHA-1 and 48 into MD5.
	 */
	private static final byte[] PAD1 = fill(0x36, 40);
	private static final byte[] PAD2 = fill(0x5c, 48);

	private McsConnection mcs;
	private ChannelList channels;
	/** ENCRYPTION_METHOD_* the server chose, 0 for none; encryptionLevel 0 means no headers. */
	public int encryptionMethod;
	public int encryptionLevel;
	/**
	 * Holds 1002 until a server network block replaces it.
	 */
	public int serverChannelId = 1002;
	private byte[] serverRandom;
	private byte[] clientRandom;
	public byte[] modulus;
	public byte[] exponent;
	/**
	 * 16 for method 2, otherwise 8; updateKey hashes and truncates this many bytes of each key.
	 */
	private int keyLength;
	private byte[] macKey;
	/**
	 * The current keys are replaced every 4096 packets; the initial ones stay fixed as the base of
	 * each update.
	 */
	private byte[] encryptKey, decryptKey, initialEncryptKey, initialDecryptKey;
	private int encryptCount, decryptCount;
	/**
	 * encryptor and decryptor keep separate RC4 states so each direction has its own continuous
	 * keystream.
	 */
	private SecureChannel hashes = new SecureChannel();
	private SecureChannel encryptor = new SecureChannel();
	private SecureChannel decryptor = new SecureChannel();
	/** Licensing: the keys of the exchange, and whether it has ended. */
	private byte[] licenseKey, licenseMacKey;
	public boolean licensed;
	/**
	 * Supplies the client random, the licensing randoms and the hardware id.
	 */
	private Random random = new Random();

	public SecurityLayer(McsConnection mcs, ChannelList channels) {
		this.mcs = mcs;
		this.channels = channels;
	}

	private static byte[] fill(int value, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) value;
		}
		return b;
	}

	/** Connects MCS with the client data blocks, then sends the encrypted client random. */
	public final void connect(String host, int port, boolean console) throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
		// encryptionMethod is tested as it stands after mcs.connect returns; with 0 no client
		// random is sent and no session keys are made.
		mcs.connect(host, port, buildConnectData(console));
		if (encryptionMethod != 0) {
			sendClientRandom();
		}
	}

	/** The GCC Conference Create Request (T.124) that carries the client data blocks. */
	public final PacketBuffer buildConnectData(boolean console) {
		// 512 bytes hold the 23 header bytes, the 248 fixed block bytes and 12 per channel, so at
		// most 20 channels fit.
		PacketBuffer buf = new PacketBuffer(512);
		buf.setPosition(0);
		// Core 216, security 12, cluster 12 and network 8 plus 12 per channel; with two channels
		// this is 272.
		int blocks = 216 + 12 + 12 + 8 + 12 * channels.count;
		// T.124 object identifier, connect PDU length, Conference Create Request
		buf.set8(0);
		buf.set8(5);
		buf.set8(0);
		buf.set8(0x14);
		buf.set8(0x7c);
		buf.set8(0);
		buf.set8(1);
		// The 14 added bytes are the ones between this field and the blocks.
		buf.setBigEndian16(0x8000 | (blocks + 14));
		buf.set8(0);
		buf.set8(8);
		buf.set8(0);
		buf.set8(0x10);
		buf.set8(0);
		buf.set8(1);
		buf.set8(0xc0);
		buf.set8(0);
		buf.set8('D');
		buf.set8('u');
		buf.set8('c');
		buf.set8('a');
		// PER two-byte form with the high bit set, as readPerLength reads it back; the value must
		// stay below 0x8000.
		buf.setBigEndian16(0x8000 | blocks);
		// CS_CORE
		buf.setLittleEndian16(0xc001);
		// 216 is the whole core block including this 4-byte header, matching the fields written up
		// to the cluster block.
		buf.setLittleEndian16(216);
		buf.setLittleEndian32(0x00080004);
		buf.setLittleEndian16(RdpConfig.width);
		buf.setLittleEndian16(RdpConfig.height);
		buf.setLittleEndian16(0xca01);
		buf.setLittleEndian16(0xaa03);
		buf.setLittleEndian32(RdpConfig.keyboardLayout);
		buf.setLittleEndian32(2600);
		// The name field is 32 bytes: setUnicode writes at most 15 characters, and the jump to p +
		// 32 leaves the rest as the zeros of the fresh buffer.
		int p = buf.position;
		buf.setUnicode("MobileDesktop", 30);
		buf.setPosition(p + 32);
		buf.setLittleEndian32(4);
		buf.setLittleEndian32(0);
		buf.setLittleEndian32(12);
		// Skipped bytes stay zero, since the buffer is newly allocated.
		buf.incrementPosition(64);
		// postBeta2ColorDepth, clientProductId, serialNumber, highColorDepth, supported depths
		buf.setLittleEndian16(RdpConfig.colorDepth == 8 ? 0xca01 : 0xca03);
		buf.setLittleEndian16(1);
		buf.setLittleEndian32(0);
		buf.setLittleEndian16(RdpConfig.colorDepth);
		buf.setLittleEndian16(0x000f);
		// earlyCapabilityFlags: RNS_UD_CS_SUPPORT_ERRINFO_PDU
		buf.setLittleEndian16(0x0001);
		buf.incrementPosition(64);
		buf.set8(0);
		buf.set8(0);
		buf.setLittleEndian32(0);
		// CS_SECURITY: 40, 56 and 128 bit
		buf.setLittleEndian16(0xc002);
		buf.setLittleEndian16(12);
		buf.setLittleEndian32(0x0b);
		buf.setLittleEndian32(0);
		// CS_CLUSTER: "Attach to Console" asks for session 0
		buf.setLittleEndian16(0xc004);
		buf.setLittleEndian16(12);
		buf.setLittleEndian32(console ? 0x0b : 0x09);
		buf.setLittleEndian32(0);
		// CS_NET
		buf.setLittleEndian16(0xc003);
		// 8 plus 12 per channel entry, the same term used in blocks.
		buf.setLittleEndian16(8 + 12 * channels.count);
		buf.setLittleEndian32(channels.count);
		for (int i = 0; i < channels.count; i++) {
			// Each 12-byte entry has its 8 name bytes left untouched and then a 32-bit options
			// word.
			buf.incrementPosition(8);
			buf.setLittleEndian32(0x80000000);
		}
		// end marks the length written so the caller can tell how much data there is.
		buf.markEnd();
		return buf;
	}

	/** Reads the GCC Conference Create Response and the server data blocks in it. */
	public final void parseConnectData(PacketBuffer buf) throws ConnectionException {
		// Skips the 7 leading bytes and the first PER length; only the second length, of the user
		// data, bounds the block loop.
		buf.incrementPosition(7);
		readPerLength(buf);
		// result, node id, tag, user data count and key: 14 76 0a 01 01 00 01 c0 00 "McDn"
		buf.incrementPosition(13);
		int length = readPerLength(buf);
		// Blocks are read no further than the packet's end, even if the length claims more.
		int end = Math.min(buf.end, buf.position + length);
		while (buf.position + 4 <= end) {
			int start = buf.position;
			int type = buf.getLittleEndian16();
			int blockLength = buf.getLittleEndian16();
			// A length below the 4-byte header would leave the position where it was or move it
			// back, so the loop would never finish.
			if (blockLength < 4) {
				throw new ConnectionException("Bad server data block");
			}
			// Only the security and network blocks are parsed; any other type is skipped by its
			// length.
			if (type == 0x0c02) {
				parseSecurity(buf);
			} else if (type == 0x0c03) {
				serverChannelId = buf.getLittleEndian16();
				int count = buf.getLittleEndian16();
				// Server ids past the client's channel count are ignored and not stored.
				for (int i = 0; i < count && i < channels.count; i++) {
					ChannelList.ids[i] = buf.getLittleEndian16();
				}
			}
			// Jumping by blockLength skips unread fields, so a partly parsed block cannot misalign
			// the next.
			buf.setPosition(start + blockLength);
		}
	}

	/**
	 * One byte below 0x80, or two bytes when the first has the high bit: 0x81 0x10 gives 0x110,
	 * which is 272.
	 */
	private static int readPerLength(PacketBuffer buf) {
		int length = buf.get8();
		if ((length & 0x80) != 0) {
			length = ((length & 0x7f) << 8) | buf.get8();
		}
		return length;
	}

	private void parseSecurity(PacketBuffer buf) throws ConnectionException {
		encryptionMethod = buf.getLittleEndian32();
		encryptionLevel = buf.getLittleEndian32();
		// With both zero no random or certificate follows, and receive later passes packets
		// through without reading a header.
		if (encryptionMethod == 0 && encryptionLevel == 0) {
			return;
		}
		int randomLength = buf.getLittleEndian32();
		int certLength = buf.getLittleEndian32();
		serverRandom = buf.getBytes(randomLength);
		// certEnd is taken before parsing so the position lands after the certificate whatever the
		// parsing consumed.
		int certEnd = buf.position + certLength;
		// The high bit of the version word is masked off; only 1 in the low 31 bits is accepted.
		if ((buf.getLittleEndian32() & 0x7fffffff) != 1) {
			throw new ConnectionException("Only proprietary server certificates are supported");
		}
		// Eight bytes and two 16-bit words before the key blob are passed over; their values are
		// not checked.
		buf.incrementPosition(8);
		buf.getLittleEndian16();
		buf.getLittleEndian16();
		readPublicKey(buf);
		buf.setPosition(certEnd);
	}

	/** RSA1 public key blob: magic, keylen, bitlen, datalen, exponent, modulus (little-endian). */
	private void readPublicKey(PacketBuffer buf) throws ConnectionException {
		if (buf.getLittleEndian32() != 0x31415352) {
			throw new ConnectionException("Bad server public key");
		}
		int keyLen = buf.getLittleEndian32();
		buf.getLittleEndian32();
		buf.getLittleEndian32();
		exponent = buf.getBytes(4);
		// keyLen bytes become the modulus, so this length sets the size of every RSA result.
		modulus = buf.getBytes(keyLen);
	}

	/** RSA of little-endian data with a little-endian key; the result is as long as the modulus. */
	public static byte[] rsa(byte[] data, byte[] modulus, byte[] exponent) {
		// Reversal turns both operands big-endian with a leading zero so they read as positive;
		// the big-endian result is reversed back. For example out {01, 02} becomes {02, 01, 0,
		// ...}, the high-order end padded with zeros up to the modulus length.
		byte[] out = SecureChannel.modPow(bigEndian(data), bigEndian(modulus), bigEndian(exponent));
		byte[] result = new byte[modulus.length];
		for (int i = 0; i < out.length && i < result.length; i++) {
			result[i] = out[out.length - 1 - i];
		}
		return result;
	}

	/** Reversed, after a zero byte so that the number is never negative. */
	private static byte[] bigEndian(byte[] le) {
		// For example {01, 80} becomes {00, 80, 01}.
		byte[] be = new byte[le.length + 1];
		for (int i = 0; i < le.length; i++) {
			be[le.length - i] = le[i];
		}
		return be;
	}

	private byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) random.nextInt();
		}
		return b;
	}

	private void sendClientRandom() throws IOException, ConnectionException {
		// The random goes out RSA-encrypted as the exchange packet straight through MCS, without
		// this layer's header or encryption; the keys are derived only after sending.
		clientRandom = randomBytes(32);
		byte[] encrypted = rsa(clientRandom, modulus, exponent);
		PacketBuffer buf = mcs.newBuffer(8 + encrypted.length);
		buf.setLittleEndian16(SEC_EXCHANGE_PKT);
		buf.setLittleEndian16(0);
		buf.setLittleEndian32(encrypted.length);
		buf.copyFromByteArray(encrypted, 0, encrypted.length);
		buf.markEnd();
		mcs.sendPacket(buf, 1003, true);
		generateKeys(clientRandom, serverRandom, encryptionMethod);
	}

	/** Session keys of MS-RDPBCGR 5.3.5.1 (non-FIPS). */
	public final void generateKeys(byte[] client, byte[] server, int method) {
		clientRandom = client;
		serverRandom = server;
		encryptionMethod = method;
		byte[] preMaster = new byte[48];
		// The premaster is the first 24 bytes of each random, client then server.
		System.arraycopy(client, 0, preMaster, 0, 24);
		System.arraycopy(server, 0, preMaster, 24, 24);
		// The master uses the labels A, BB, CCC and the blob X, YY, ZZZ, with the randoms in the
		// same order.
		byte[] master = saltedHashes(preMaster, client, server, 'A');
		byte[] blob = saltedHashes(master, client, server, 'X');
		keyLength = method == 2 ? 16 : 8;
		// Blob bytes 0-15 give the MAC key, 16-31 the decrypt key and 32-47 the encrypt key.
		macKey = reduce(copy(blob, 0, 16), method);
		initialDecryptKey = reduce(finalHash(copy(blob, 16, 16), client, server), method);
		initialEncryptKey = reduce(finalHash(copy(blob, 32, 16), client, server), method);
		// Counters restart at zero, so the first key update comes after 4096 packets each way.
		encryptKey = initialEncryptKey;
		decryptKey = initialDecryptKey;
		encryptor.rc4SetKey(encryptKey);
		decryptor.rc4SetKey(decryptKey);
		encryptCount = 0;
		decryptCount = 0;
	}

	/** Three salted hashes with the labels c, cc, ccc; with 'A' or 'X' these make 48 bytes. */
	private byte[] saltedHashes(byte[] secret, byte[] first, byte[] second, char c) {
		byte[] out = new byte[48];
		// Each round hashes label, secret, first and second with SHA-1, then secret and that
		// digest with MD5, into out at 16 * i; fill(c + i, i + 1) gives A, BB, CCC for 'A'.
		for (int i = 0; i < 3; i++) {
			byte[] label = fill(c + i, i + 1);
			byte[] sha = new byte[20];
			hashes.sha1Update(label, 0, label.length);
			hashes.sha1Update(secret, 0, secret.length);
			hashes.sha1Update(first, 0, first.length);
			hashes.sha1Update(second, 0, second.length);
			hashes.sha1Final(sha, 0, false);
			hashes.md5Update(secret, 0, secret.length);
			hashes.md5Update(sha, 0, 20);
			hashes.md5Final(out, i * 16, true);
		}
		return out;
	}

	/**
	 * MD5 of key, client random and server random, in that order.
	 */
	private byte[] finalHash(byte[] key, byte[] client, byte[] server) {
		byte[] out = new byte[16];
		hashes.md5Update(key, 0, key.length);
		hashes.md5Update(client, 0, client.length);
		hashes.md5Update(server, 0, server.length);
		hashes.md5Final(out, 0, true);
		return out;
	}

	private static byte[] copy(byte[] b, int off, int len) {
		byte[] c = new byte[len];
		System.arraycopy(b, off, c, 0, len);
		return c;
	}

	/** 40-bit keys start with D1 26 9E, 56-bit keys with D1; 128-bit keys stay whole. */
	private static byte[] reduce(byte[] key, int method) {
		if (method == 2) {
			return key;
		}
		// Any method other than 1 and 2 gets only the D1 byte, the same as 56-bit.
		byte[] k = copy(key, 0, 8);
		k[0] = (byte) 0xd1;
		if (method == 1) {
			k[1] = (byte) 0x26;
			k[2] = (byte) 0x9e;
		}
		return k;
	}

	/** The MAC signature of MS-RDPBCGR 5.3.6.1: the first 8 bytes of MD5(key, pad2, SHA). */
	public final byte[] sign(byte[] key, byte[] data, int off, int len, int outLen) {
		byte[] sha = new byte[20];
		byte[] md5 = new byte[16];
		// len enters the hash as 4 little-endian bytes: 300 becomes 2C 01 00 00.
		byte[] length = { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) };
		hashes.sha1Update(key, 0, key.length);
		hashes.sha1Update(PAD1, 0, 40);
		hashes.sha1Update(length, 0, 4);
		hashes.sha1Update(data, off, len);
		hashes.sha1Final(sha, 0, false);
		hashes.md5Update(key, 0, key.length);
		hashes.md5Update(PAD2, 0, 48);
		hashes.md5Update(sha, 0, 20);
		hashes.md5Final(md5, 0, true);
		// outLen truncates the 16-byte MD5: 8 for packet signatures, 16 for the licensing MAC.
		return copy(md5, 0, outLen);
	}

	/** The key update of MS-RDPBCGR 5.3.7 after 4096 packets. */
	private byte[] updateKey(byte[] initial, byte[] current) {
		byte[] sha = new byte[20];
		byte[] key = new byte[16];
		// Only keyLength bytes of each key are hashed; the MD5 is cut to keyLength, RC4-encrypted
		// with itself as key and then reduced like the session keys.
		hashes.sha1Update(initial, 0, keyLength);
		hashes.sha1Update(PAD1, 0, 40);
		hashes.sha1Update(current, 0, keyLength);
		hashes.sha1Final(sha, 0, false);
		hashes.md5Update(initial, 0, keyLength);
		hashes.md5Update(PAD2, 0, 48);
		hashes.md5Update(sha, 0, 20);
		hashes.md5Final(key, 0, true);
		key = copy(key, 0, keyLength);
		rc4(key, key);
		return reduce(key, encryptionMethod);
	}

	private static void rc4Process(SecureChannel rc4, byte[] data, int off, int len) {
		for (int i = off; i < off + len; i++) {
			rc4.rc4Crypt(data, i, data, i);
		}
	}

	/** Encrypts data in place. */
	public final synchronized void encrypt(byte[] data, int off, int len) {
		// The check runs before processing, so packets 1 to 4096 use the old key and the 4097th is
		// the first under the new one; each call counts as one packet.
		if (encryptCount == 4096) {
			encryptKey = updateKey(initialEncryptKey, encryptKey);
			encryptor.rc4SetKey(encryptKey);
			encryptCount = 0;
		}
		// The RC4 state runs on across packets, so every packet must be processed exactly once and
		// in wire order to stay in step with the server.
		rc4Process(encryptor, data, off, len);
		encryptCount++;
	}

	/** Decrypts data in place. */
	public final synchronized void decrypt(PacketBuffer buf, int off, int len) {
		// Same 4096-packet rule as encrypt, counted separately for received packets.
		if (decryptCount == 4096) {
			decryptKey = updateKey(initialDecryptKey, decryptKey);
			decryptor.rc4SetKey(decryptKey);
			decryptCount = 0;
		}
		rc4Process(decryptor, buf.data, off, len);
		decryptCount++;
	}

	/** A packet with room for the security header; the position is at the payload. */
	public final PacketBuffer newBuffer(int size) throws ConnectionException {
		// Four bytes of flags, plus 8 for the MAC when both level and method are nonzero; with
		// level 0 the 4 bytes are still reserved.
		int header = encryptionLevel == 0 ? 4 : (encryptionMethod == 0 ? 4 : 12);
		PacketBuffer buf = mcs.newBuffer(size + header);
		// Records where the security header begins so send can come back to it after the payload
		// is written.
		buf.setHeader(2);
		buf.incrementPosition(header);
		buf.start = buf.position;
		return buf;
	}

	/** Fills in the security header, signs and encrypts from start to the end, and sends. */
	public final synchronized void send(PacketBuffer buf, int flags, boolean flush) throws IOException, ConnectionException {
		// length runs from start to end, so the caller must have called markEnd after writing the
		// payload.
		int length = buf.end - buf.start;
		buf.setPosition(buf.getHeader(2));
		// Licence packets stay unencrypted even when a method is set.
		if (encryptionMethod != 0 && (flags & SEC_LICENSE_PKT) == 0) {
			flags |= SEC_ENCRYPT;
		}
		buf.setLittleEndian16(flags);
		buf.setLittleEndian16(0);
		if ((flags & SEC_ENCRYPT) != 0) {
			// The MAC covers the plain payload and fills the 8 bytes after the flags; only then is
			// the payload encrypted in place.
			buf.copyFromByteArray(sign(macKey, buf.data, buf.start, length, 8), 0, 8);
			encrypt(buf.data, buf.start, length);
		}
		// Holding the lock through encrypt and sendPacket keeps the wire order the same as the
		// keystream order.
		mcs.sendPacket(buf, 1003, flush);
	}

	/**
	 * Receives the next packet of the RDP layer with the position after the security header;
	 * licensing packets are answered here, and give null.
	 */
	public final PacketBuffer receive(int[] channel) throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
		PacketBuffer buf = mcs.receive(channel);
		// A null from MCS or encryptionLevel 0 passes straight through with no header read.
		if (buf == null || encryptionLevel == 0) {
			return buf;
		}
		int flags = buf.getLittleEndian16();
		buf.getLittleEndian16();
		if ((flags & SEC_ENCRYPT) != 0) {
			// The 8-byte MAC is skipped and everything up to end is decrypted in place.
			buf.incrementPosition(8);
			decrypt(buf, buf.position, buf.end - buf.position);
		}
		buf.start = buf.position;
		// Licence packets are decrypted first if flagged, then answered here; callers must treat
		// null as no packet for them.
		if ((flags & SEC_LICENSE_PKT) != 0) {
			processLicense(buf);
			return null;
		}
		return buf;
	}

	/** MS-RDPELE: answers the server's licence request and platform challenge. */
	public final void processLicense(PacketBuffer buf) throws IOException, ConnectionException {
		// Preamble: message type, flags byte and a 16-bit size, only the type being used.
		int type = buf.get8();
		buf.get8();
		buf.getLittleEndian16();
		if (type == 0x01) {
			// Only the first 32 bytes of the request, taken as the server random, are read.
			byte[] licenseServerRandom = buf.getBytes(32);
			byte[] licenseClientRandom = randomBytes(32);
			byte[] preMaster = randomBytes(48);
			// Unlike generateKeys, the blob salts with the server random before the client random;
			// the MAC key is blob bytes 0-15 and the RC4 key the MD5 of bytes 16-31 with client
			// then server random.
			byte[] master = saltedHashes(preMaster, licenseClientRandom, licenseServerRandom, 'A');
			byte[] blob = saltedHashes(master, licenseServerRandom, licenseClientRandom, 'A');
			licenseMacKey = copy(blob, 0, 16);
			licenseKey = finalHash(copy(blob, 16, 16), licenseClientRandom, licenseServerRandom);
			// Needs modulus and exponent from parseSecurity.
			byte[] secret = rsa(preMaster, modulus, exponent);
			String user = RdpConfig.username;
			// The size is an upper bound; sendLicense rewrites the preamble with the length
			// actually written.
			PacketBuffer out = newLicense(0x13, 4 + 4 + 32 + 4 + secret.length + 8 + user.length() + 1 + 8 + 14);
			// Two 32-bit words, 1 and 0, precede the client random.
			out.setLittleEndian32(1);
			out.setLittleEndian32(0);
			out.copyFromByteArray(licenseClientRandom, 0, 32);
			writeBlob(out, 2, secret);
			writeBlob(out, 0x0f, ansi(user));
			writeBlob(out, 0x10, ansi("MobileDesktop"));
			sendLicense(out);
		} else if (type == 0x02) {
			buf.getLittleEndian32();
			buf.getLittleEndian16();
			// A 16-bit length gives the challenge size; decrypting it needs licenseKey from an
			// earlier type 1 message.
			byte[] challenge = buf.getBytes(buf.getLittleEndian16());
			// Each rc4 call keys a fresh state, so challenge, response and hwid each start from
			// the keystream's beginning.
			rc4(licenseKey, challenge);
			byte[] response = new byte[8 + challenge.length];
			response[0] = 0;
			response[1] = 1;
			response[2] = 0;
			response[3] = (byte) 0xff;
			response[4] = 3;
			// Bytes 6 and 7 hold the challenge length little-endian: 10 gives 0A 00.
			response[6] = (byte) challenge.length;
			response[7] = (byte) (challenge.length >> 8);
			System.arraycopy(challenge, 0, response, 8, challenge.length);
			byte[] hwid = randomBytes(20);
			byte[] both = new byte[response.length + 20];
			System.arraycopy(response, 0, both, 0, response.length);
			System.arraycopy(hwid, 0, both, response.length, 20);
			// The MAC covers the plain response and hardware id together, computed before either
			// is encrypted.
			byte[] mac = sign(licenseMacKey, both, 0, both.length, 16);
			rc4(licenseKey, response);
			rc4(licenseKey, hwid);
			PacketBuffer out = newLicense(0x15, 8 + response.length + 20 + 16);
			writeBlob(out, 9, response);
			writeBlob(out, 9, hwid);
			// The MAC follows the two blobs unencrypted.
			out.copyFromByteArray(mac, 0, 16);
			sendLicense(out);
		} else {
			// New or upgraded licence, or the error message that ends the exchange
			licensed = true;
		}
	}

	/**
	 * Each char keeps only its low 8 bits and a zero byte ends the array: "ab" gives 61 62 00.
	 */
	private static byte[] ansi(String s) {
		byte[] b = new byte[s.length() + 1];
		for (int i = 0; i < s.length(); i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}

	private static void rc4(byte[] key, byte[] data) {
		SecureChannel rc4 = new SecureChannel();
		rc4.rc4SetKey(key);
		rc4Process(rc4, data, 0, data.length);
	}

	/**
	 * Type and length as 16-bit words, so data must stay under 65536 bytes.
	 */
	private static void writeBlob(PacketBuffer buf, int type, byte[] data) {
		buf.setLittleEndian16(type);
		buf.setLittleEndian16(data.length);
		buf.copyFromByteArray(data, 0, data.length);
	}

	private PacketBuffer newLicense(int type, int size) throws ConnectionException {
		// Adds the 4-byte preamble to size; the 0x83 flags byte is written as is.
		PacketBuffer buf = newBuffer(4 + size);
		buf.set8(type);
		buf.set8(0x83);
		buf.setLittleEndian16(4 + size);
		return buf;
	}

	private void sendLicense(PacketBuffer buf) throws IOException, ConnectionException {
		buf.markEnd();
		// Overwrites the preamble's size with end - start, the bytes actually written;
		// SEC_LICENSE_PKT makes send neither sign nor encrypt.
		buf.setPosition(buf.start + 2);
		buf.setLittleEndian16(buf.end - buf.start);
		send(buf, SEC_LICENSE_PKT, true);
	}
}
