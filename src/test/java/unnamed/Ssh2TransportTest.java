/*
 * Tests the SSH-2 binary packet layer of DefaultSsh2Transport: padding and framing, cut-short and
 * trailing input, and 3des-cbc with hmac-sha1 chained across packets, checked against the JCE.
 * keyedPair gives two ends keyed alike, so one encodes what the other decodes. The key exchange
 * test computes the server's half with the JCE (Diffie-Hellman, exchange hash, RSA signature) and
 * checks that the client accepts that reply and refuses it once a signature byte changes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The SSH-2 packet layer's rules and its crypto, against the JCE and published vectors. */
public class Ssh2TransportTest {
	/**
	 * 24 bytes for three-key 3DES, an 8-byte IV (one DES block) and a 20-byte key, the SHA-1
	 * output size.
	 */
	static final byte[] KEY = "0123456789abcdefghijklmn".getBytes();
	static final byte[] IV = "initvect".getBytes();
	static final byte[] MAC_KEY = "twenty bytes of key!".getBytes();

	/** A sender and a receiver keyed alike, as the two ends are after NEWKEYS. */
	static Ssh2Transport[] keyedPair() {
		// setKeys takes the outgoing then the incoming key, so each end gets only its own
		// direction; each gets its own clone of the IV array.
		Ssh2Transport out = new DefaultSsh2Transport();
		out.setKeys(KEY, null);
		out.ivOut = IV.clone();
		out.macKeyOut = MAC_KEY;
		out.encryptOut = true;
		Ssh2Transport in = new DefaultSsh2Transport();
		in.setKeys(null, KEY);
		in.ivIn = IV.clone();
		in.macKeyIn = MAC_KEY;
		in.decryptIn = true;
		return new Ssh2Transport[] { out, in };
	}

	/**
	 * fail throws AssertionError, not IOException, so an accepted packet is not caught here.
	 */
	static void assertRejected(Ssh2Transport in, byte[] data, String message) {
		try {
			in.decodePacket(data);
			fail("accepted: " + message);
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void packetsAreFramedPaddedAndChecked() throws Exception {
		Ssh2Transport plain = new DefaultSsh2Transport();
		// Packet = 4 length bytes + 1 padding-length byte + payload + padding, a multiple of 8
		// with 4 to 11 padding bytes: a 1-byte payload needs 10 for 16 bytes in all.
		for (int size = 1; size < 20; size++) {
			byte[] payload = new byte[size];
			payload[0] = 94;
			byte[] packet = plain.encodePacket(payload);
			int padding = packet[4];
			assertTrue(packet.length % 8 == 0 && padding >= 4 && padding < 12);
			// The length field does not count its own 4 bytes.
			assertEquals(packet.length - 4, DataReader.bytesToInt(packet[0], packet[1], packet[2], packet[3]));
			assertEquals(size + padding + 5, packet.length);
		}
		// A packet cut short waits for the rest; what follows it is handed back.
		byte[] packet = plain.encodePacket(new byte[] { 2, 7, 7 });
		// One byte short returns null; decoded[0] is the message type, [1] the rest of the
		// payload, [2] the 3 bytes that followed.
		assertNull(plain.decodePacket(Arrays.copyOf(packet, packet.length - 1)));
		Object[] decoded = plain.decodePacket(Arrays.copyOf(packet, packet.length + 3));
		assertEquals(2, ((Byte) decoded[0]).byteValue());
		assertArrayEquals(new byte[] { 7, 7 }, (byte[]) decoded[1]);
		assertEquals(3, ((byte[]) decoded[2]).length);
		// The length field plus its 4 bytes must be a multiple of 8; 13 + 4 = 17 is not.
		packet[3] = 13; // not a whole number of blocks
		assertRejected(plain, packet, "Invalid packet length");

		// Encrypted and MACed packets chain from one to the next; a changed byte fails the MAC.
		Ssh2Transport[] pair = keyedPair();
		// Sequence numbers and CBC chaining move on at both ends, so three packets in a row decode
		// only if the ends stay in step.
		for (int i = 0; i < 3; i++) {
			byte[] payload = ("payload " + i).getBytes();
			decoded = pair[1].decodePacket(pair[0].encodePacket(payload));
			assertArrayEquals(Arrays.copyOfRange(payload, 1, payload.length), (byte[]) decoded[1]);
		}
		packet = pair[0].encodePacket("payload".getBytes());
		// Changes the last MAC byte itself.
		packet[packet.length - 1] ^= 1;
		assertRejected(pair[1], packet, "Invalid packet MAC");
		// A fresh pair, since the receiver above has already failed a packet.
		pair = keyedPair();
		packet = pair[0].encodePacket("payload".getBytes());
		// The MAC is the last 20 bytes, so this changes the last ciphertext byte; the decrypted
		// text differs and the MAC no longer matches.
		packet[packet.length - 21] ^= 1;
		assertRejected(pair[1], packet, "Invalid packet MAC");
	}

	@Test
	public void cryptoMatchesTheReferenceVectors() throws Exception {
		// RFC 2202, HMAC-SHA1 test case 2
		byte[] mac = new DefaultSsh2Transport().mac("Jefe".getBytes(), "what do ya want for nothing?".getBytes());
		// toString(16) drops leading zeros, which is harmless here because the digest starts with
		// e.
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", new BigInteger(1, mac).toString(16));

		// 3des-cbc and hmac-sha1 of a whole packet, as the JCE computes them
		Ssh2Transport out = keyedPair()[0];
		// The MAC covers the sequence number as 4 big-endian bytes before the plain packet, 0, 0,
		// 0, 5 below.
		out.sequenceOut = 5;
		byte[] packet = out.encodePacket("message".getBytes());
		int length = packet.length - 20;
		Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "DESede"), new IvParameterSpec(IV));
		byte[] plain = des.doFinal(packet, 0, length);
		// In the plain packet the payload follows 4 length bytes and 1 padding-length byte.
		assertEquals("message", new String(plain, 5, 7));
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(MAC_KEY, "HmacSHA1"));
		hmac.update(new byte[] { 0, 0, 0, 5 });
		assertArrayEquals(hmac.doFinal(plain), Arrays.copyOfRange(packet, length, packet.length));
	}

	@Test
	public void keyExchangeVerifiesTheHostKeySignature() throws Exception {
		Ssh2Transport client = new DefaultSsh2Transport();
		client.serverVersion = "SSH-2.0-Test";
		byte[] kexInit = client.buildKexInit();
		// Both names have 8 characters and ISO-8859-1 maps bytes one to one, so the name-list
		// lengths stay valid; with no common cipher buildKexDhInit returns null.
		byte[] noCipher = new String(kexInit, "ISO-8859-1").replace("3des-cbc", "aes-cbc!").getBytes("ISO-8859-1");
		assertNull(client.buildKexDhInit(noCipher));
		client.buildKexDhInit(kexInit);

		// The server's half, with the JCE
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
		// Server side: f = 2^y mod p and the shared secret k = e^y mod p from the client's
		// exchange value e.
		BigInteger p = new BigInteger(Ssh2Transport.PRIME, 16);
		BigInteger y = new BigInteger(256, new java.util.Random());
		BigInteger f = BigInteger.valueOf(2).modPow(y, p);
		BigInteger k = new BigInteger(1, client.exchangeValue).modPow(y, p);
		// The host key blob is "ssh-rsa", the exponent and the modulus, each as a length-prefixed
		// two's complement number.
		DataWriter hostKey = new DataWriter();
		hostKey.writeString("ssh-rsa");
		hostKey.writeBlock(rsa.getPublicExponent().toByteArray());
		hostKey.writeBlock(rsa.getModulus().toByteArray());
		// H is the SHA-1 of both version strings, both KEXINITs, the host key, e, f and k; the
		// client's KEXINIT fills both places since the server side here sends the same one.
		DataWriter h = new DataWriter();
		h.writeString(client.clientVersion);
		h.writeString("SSH-2.0-Test");
		h.writeBlock(kexInit);
		h.writeBlock(kexInit);
		h.writeBlock(hostKey.toByteArray());
		h.writeBlock(new BigInteger(1, client.exchangeValue).toByteArray());
		h.writeBlock(f.toByteArray());
		h.writeBlock(k.toByteArray());
		byte[] exchangeHash = MessageDigest.getInstance("SHA-1").digest(h.toByteArray());
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(rsa);
		// SHA1withRSA hashes H once more before signing, which is how an ssh-rsa signature covers
		// H.
		signer.update(exchangeHash);
		byte[] signature = signer.sign();

		// A good signature makes readKexDhReply return the host key blob and keep the same
		// exchange hash.
		assertArrayEquals(hostKey.toByteArray(), client.readKexDhReply(reply(hostKey, f, signature)));
		assertArrayEquals(exchangeHash, client.exchangeHash);
		signature[10] ^= 1;
		assertNull(client.readKexDhReply(reply(hostKey, f, signature)));
	}

	/**
	 * Host key, f, then the signature blob ("ssh-rsa" and the signature), each length-prefixed,
	 * with no message type byte.
	 */
	static byte[] reply(DataWriter hostKey, BigInteger f, byte[] signature) {
		DataWriter blob = new DataWriter();
		blob.writeString("ssh-rsa");
		blob.writeBlock(signature);
		DataWriter reply = new DataWriter();
		reply.writeBlock(hostKey.toByteArray());
		reply.writeBlock(f.toByteArray());
		reply.writeBlock(blob.toByteArray());
		return reply.toByteArray();
	}
}
