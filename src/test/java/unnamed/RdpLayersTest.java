/*
 * Checks the RDP client's lower layers. A loopback socket plays the server to test TPKT/X.224
 * framing, the skipping of a fast-path update before a slow-path packet, the byte count, and the
 * encrypted security header. The MCS BER length helpers and the client data blocks are checked
 * byte by byte. RC4, the MAC and RSA are checked against known values. The helpers below build
 * expected keys and MACs with JCE MessageDigest, so they are independent of SecurityLayer; only
 * rc4() reuses the program's Rc4, which the third test checks against a known vector first.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import org.junit.Test;

/** The rules of the transport and security layers, against a socket and known vectors. */
public class RdpLayersTest {
	/**
	 * Each int keeps only its low 8 bits, so vectors can be written as unsigned values: 0xe0
	 * becomes the byte -32.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	/**
	 * readFully blocks until exactly n bytes arrive, or throws EOFException, so a short send fails
	 * the test rather than comparing a partial array.
	 */
	static byte[] read(DataInputStream in, int n) throws Exception {
		byte[] b = new byte[n];
		in.readFully(b);
		return b;
	}

	@Test
	public void tpktAndX224FramingAndTheEncryptedSecurityHeader() throws Exception {
		// Port 0 lets the system choose a free port; the accept thread must answer the Connection
		// Request, or transport.connect would wait for the reply.
		final ServerSocket server = new ServerSocket(0);
		McsConnection mcs = new McsConnection(new ChannelList());
		Transport transport = mcs.transport;
		// A one-element array lets the anonymous thread hand back the accepted socket; it is read
		// only after join.
		final Socket[] peer = new Socket[1];
		Thread accept = new Thread() {
			public void run() {
				try {
					peer[0] = server.accept();
					DataInputStream in = new DataInputStream(peer[0].getInputStream());
					// Connection Request: TPKT of 11 bytes, X.224 CR class 0
					assertArrayEquals(bytes(3, 0, 0, 11, 6, 0xe0, 0, 0, 0, 0, 0), read(in, 11));
					// Connection Confirm (0xd0), also 11 bytes long as the TPKT length field says.
					peer[0].getOutputStream().write(bytes(3, 0, 0, 11, 6, 0xd0, 0, 0, 0x12, 0x34, 0));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		accept.start();
		transport.connect("127.0.0.1", server.getLocalPort());
		// join makes peer[0] set and visible before the socket streams are taken below.
		accept.join();
		DataInputStream in = new DataInputStream(peer[0].getInputStream());
		OutputStream out = peer[0].getOutputStream();

		// Data: TPKT, X.224 DT with EOT, payload
		PacketBuffer buf = Transport.allocate(3);
		buf.set8(0xaa);
		buf.set8(0xbb);
		buf.set8(0xcc);
		buf.markEnd();
		transport.send(buf);
		// The TPKT length counts the whole packet: 4 TPKT + 3 X.224 DT (0xf0 with EOT 0x80) + 3
		// payload = 10.
		assertArrayEquals(bytes(3, 0, 0, 10, 2, 0xf0, 0x80, 0xaa, 0xbb, 0xcc), read(in, 10));

		// A fast-path synchronize update is processed on the way to the next slow-path packet,
		// whose payload starts after the X.224 header
		RdpServices.orders = new Rdp5OrderProcessor(new ChannelList());
		// Fast-path: action 0, a two-byte length because 0x80 is set ((0x80 & 0x7f) << 8 | 6 = 6
		// bytes in all), then update code 3 with size 0.
		out.write(bytes(0, 0x80, 6, 3, 0, 0));
		out.write(bytes(3, 0, 0, 9, 2, 0xf0, 0x80, 0x11, 0x22));
		buf = transport.receive();
		// Position 7 skips the 4-byte TPKT and 3-byte X.224 headers; end 9 is the TPKT length.
		assertEquals(7, buf.position);
		assertEquals(0x11, buf.get8());
		assertEquals(9, buf.end);
		// The counter covers both directions and fast-path bytes: taking off the 11-byte request
		// and confirm leaves 9 + 6 received plus 10 sent, 25.
		assertEquals(9 + 6 + 10, transport.getBytesTransferred() - 11 - 11);

		// With 40-bit keys the security header holds SEC_ENCRYPT, the MAC of the plain data,
		// and the data encrypted with RC4
		byte[] client = new byte[32];
		byte[] serverRandom = new byte[32];
		// Fixed seeds make the two randoms, and so the derived keys, the same on every run.
		new Random(1).nextBytes(client);
		new Random(2).nextBytes(serverRandom);
		SecurityLayer security = new SecurityLayer(mcs, new ChannelList());
		security.encryptionLevel = 1;
		security.encryptionMethod = 1;
		// The last argument 1 asks for 40-bit keys, the same reduction keys() applies below.
		security.generateKeys(client, serverRandom, 1);
		// The user id shows up as bytes 0, 5 just after the Send Data Request code 100 in the
		// expected header.
		mcs.userId = 5;
		buf = security.newBuffer(4);
		buf.copyFromByteArray(bytes(1, 2, 3, 4), 0, 4);
		buf.markEnd();
		security.send(buf, 0, true);
		byte[] sent = read(in, 7 + 8 + 12 + 4);
		// After the channel (0x03eb) and 0x70 comes the PER length 0x80 16, i.e. 16 = 4 flag bytes
		// + 8 MAC + 4 data; the flags 8, 0, 0, 0 are SEC_ENCRYPT in little-endian.
		assertArrayEquals(bytes(3, 0, 0, 31, 2, 0xf0, 0x80, 100, 0, 5, 0x03, 0xeb, 0x70, 0x80, 16, 8, 0, 0, 0), copy(sent, 0, 19));
		byte[][] keys = keys(client, serverRandom);
		// keys[0] is the MAC key and the MAC covers the plain bytes; keys[2] is the client's
		// encrypt key.
		assertArrayEquals(mac(keys[0], bytes(1, 2, 3, 4)), copy(sent, 19, 8));
		assertArrayEquals(rc4(keys[2], bytes(1, 2, 3, 4)), copy(sent, 27, 4));
		transport.disconnect();
		server.close();
	}

	static byte[] copy(byte[] b, int off, int len) {
		byte[] c = new byte[len];
		System.arraycopy(b, off, c, 0, len);
		return c;
	}

	/**
	 * Two passes: the first sums the lengths, the second copies the parts in order.
	 */
	static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] all = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}

	/**
	 * A new MessageDigest each call, so no state carries over between hashes.
	 */
	static byte[] hash(String algorithm, byte[]... parts) throws Exception {
		return MessageDigest.getInstance(algorithm).digest(concat(parts));
	}

	static byte[] fill(int value, int n) {
		byte[] b = new byte[n];
		java.util.Arrays.fill(b, (byte) value);
		return b;
	}

	/** MAC key, decrypt key and encrypt key of MS-RDPBCGR 5.3.5.1 with 40-bit reduction, by JCE. */
	static byte[][] keys(byte[] client, byte[] server) throws Exception {
		// The pre-master secret is the first 24 bytes of each random; three rounds with labels A,
		// BB, CCC give the 48-byte master secret, three more with X, YY, ZZZ the 48-byte session
		// key blob.
		byte[] pre = concat(copy(client, 0, 24), copy(server, 0, 24));
		byte[] master = new byte[0];
		byte[] blob = new byte[0];
		String[] labels = { "A", "BB", "CCC" };
		for (String l : labels) {
			master = concat(master, hash("MD5", pre, hash("SHA-1", l.getBytes(), pre, client, server)));
		}
		String[] labels2 = { "X", "YY", "ZZZ" };
		for (String l : labels2) {
			blob = concat(blob, hash("MD5", master, hash("SHA-1", l.getBytes(), master, client, server)));
		}
		// Bytes 0-15 of the blob are the MAC key; bytes 16-31 and 32-47 are each hashed with both
		// randoms by MD5 into a 16-byte key.
		byte[][] keys = { copy(blob, 0, 16), hash("MD5", copy(blob, 16, 16), client, server),
				hash("MD5", copy(blob, 32, 16), client, server) };
		// The 40-bit reduction keeps 8 bytes: three fixed leading bytes, then bytes 3 to 7 of the
		// 16-byte key.
		for (int i = 0; i < 3; i++) {
			keys[i] = concat(bytes(0xd1, 0x26, 0x9e), copy(keys[i], 3, 5));
		}
		return keys;
	}

	static byte[] mac(byte[] key, byte[] data) throws Exception {
		// The data length goes in as a 4-byte little-endian number with only the low byte filled,
		// which holds for data under 256 bytes.
		byte[] sha = hash("SHA-1", key, fill(0x36, 40), bytes(data.length, 0, 0, 0), data);
		return copy(hash("MD5", key, fill(0x5c, 48), sha), 0, 8);
	}

	static byte[] rc4(byte[] key, byte[] data) {
		// A new Rc4 per call, so every call starts the keystream from its beginning; bytes go
		// through processBlock one at a time.
		Rc4 rc4 = new Rc4();
		rc4.init(true, key);
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			rc4.processBlock(data, i, out, i);
		}
		return out;
	}

	@Test
	public void berLengthsOfTheMcsLayerAndTheClientDataBlocks() throws Exception {
		// Attach to Console asks for session 0 in the cluster block, after core and security
		RdpConfig.width = 320;
		PacketBuffer data = new SecurityLayer(null, new ChannelList()).buildConnectData(true);
		// 23 bytes of headers, the 216-byte core block, 12-byte security and cluster blocks, and
		// one more 8-byte block.
		assertEquals(23 + 216 + 12 + 12 + 8, data.end);
		assertArrayEquals(bytes(0x01, 0xc0, 216, 0, 4, 0, 8, 0, 64, 1), copy(data.data, 23, 10));
		// The cluster block starts 228 bytes in (216 core + 12 security); with Attach to Console
		// its flags are 0x0b and its session id 0.
		assertArrayEquals(bytes(0x04, 0xc0, 12, 0, 0x0b, 0, 0, 0, 0, 0, 0, 0), copy(data.data, 23 + 228, 12));
		data = new SecurityLayer(null, new ChannelList()).buildConnectData(false);
		// Without console attach the flags byte is 0x09, the 0x02 bit cleared.
		assertEquals(0x09, data.data[23 + 228 + 4]);

		Method write = McsConnection.class.getDeclaredMethod("writeLengthPair", PacketBuffer.class, int.class, int.class);
		Method read = McsConnection.class.getDeclaredMethod("readExpectedTag", PacketBuffer.class, int.class);
		// Both helpers are private static, hence setAccessible and the null target on invoke.
		write.setAccessible(true);
		read.setAccessible(true);
		PacketBuffer buf = new PacketBuffer(16);
		buf.setPosition(0);
		write.invoke(null, buf, 0x7f65, 300);
		write.invoke(null, buf, 4, 127);
		// The two-byte tag 0x7f65 is written whole; 300 needs the long form 0x82 plus 0x01 0x2c,
		// while 127 fits the one-byte short form.
		assertArrayEquals(bytes(0x7f, 0x65, 0x82, 1, 0x2c, 4, 127), copy(buf.data, 0, 7));
		buf = new PacketBuffer(16);
		buf.data = bytes(0x7f, 0x66, 0x82, 1, 0x2c, 0x0a, 0x81, 0x80);
		buf.setPosition(0);
		assertEquals(300, read.invoke(null, buf, 0x7f66));
		// 0x81 0x80 is the long form with one length byte, 128.
		assertEquals(128, read.invoke(null, buf, 10));
		try {
			buf.setPosition(0);
			read.invoke(null, buf, 0x7f65);
			throw new AssertionError("a wrong tag was accepted");
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Reflection wraps what the method throws, so the real exception is the cause.
			assertEquals(ConnectionException.class, e.getCause().getClass());
		}
	}

	@Test
	public void rc4KeysMacAndRsaFollowTheirVectors() throws Exception {
		// RC4 with key "Key" on "Plaintext"
		assertArrayEquals(bytes(0xbb, 0xf3, 0x16, 0xe8, 0xd9, 0x40, 0xaf, 0x0a, 0xd3), rc4("Key".getBytes(), "Plaintext".getBytes()));

		// 128-bit keys: the whole hashes; the first of a new key after 4096 packets
		byte[] client = new byte[32];
		byte[] server = new byte[32];
		new Random(3).nextBytes(client);
		new Random(4).nextBytes(server);
		SecurityLayer security = new SecurityLayer(null, new ChannelList());
		// Method 2 gives 128-bit keys, so the MAC key keeps all 16 bytes and only bytes 3 to 7 can
		// be compared with the 40-bit reduced helper key.
		security.generateKeys(client, server, 2);
		byte[][] keys = keys(client, server);
		assertEquals(16, ((byte[]) Phone.field(security, "macKey")).length);
		byte[] encrypt = (byte[]) Phone.field(security, "encryptKey");
		assertArrayEquals(copy(keys[2], 3, 5), copy(encrypt, 3, 5));
		// sign reads 3 bytes from offset 1 (9, 8, 7) and returns an 8-byte MAC.
		assertArrayEquals(mac(encrypt, bytes(9, 8, 7)), security.sign(encrypt, bytes(0, 9, 8, 7), 1, 3, 8));
		java.lang.reflect.Field count = SecurityLayer.class.getDeclaredField("encryptCount");
		count.setAccessible(true);
		// Setting the count to 4096 makes the next encrypt update the key before it encrypts.
		count.setInt(security, 4096);
		byte[] data = new byte[1];
		security.encrypt(data, 0, 1);
		// Expected update: MD5(key, 48×0x5c, SHA-1(key, 40×0x36, key)), then RC4 of that with
		// itself as key.
		byte[] temp = hash("MD5", encrypt, fill(0x5c, 48), hash("SHA-1", encrypt, fill(0x36, 40), encrypt));
		byte[] updated = rc4(temp, temp);
		assertArrayEquals(updated, (byte[]) Phone.field(security, "encryptKey"));
		// Encrypting a zero byte gives the first keystream byte of the new key, so the RC4 state
		// is restarted from it.
		assertArrayEquals(rc4(updated, new byte[1]), data);

		// RSA of a little-endian number, padded to the modulus length, undone by the private key
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(512);
		java.security.KeyPair pair = generator.generateKeyPair();
		// A 512-bit modulus takes 64 bytes; the numbers are given as 72 little-endian bytes, the
		// top ones zero.
		byte[] n = little(((RSAPublicKey) pair.getPublic()).getModulus(), 72);
		byte[] e = little(((RSAPublicKey) pair.getPublic()).getPublicExponent(), 4);
		byte[] d = little(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(), 72);
		byte[] random = new byte[32];
		new Random(5).nextBytes(random);
		// Byte 31 is the most significant in little-endian order, so this makes a full 256-bit
		// value, still below the 512-bit modulus.
		random[31] |= 0x80;
		byte[] encrypted = SecurityLayer.rsa(random, n, e);
		assertEquals(72, encrypted.length);
		// Decryption gives 72 bytes whose first 32 must be the random.
		assertArrayEquals(random, copy(SecurityLayer.rsa(encrypted, n, d), 0, 32));
	}

	/**
	 * toByteArray is big-endian two's complement and may start with a sign byte of 0; reversing
	 * puts that at the end, dropped beyond length, and shorter values are zero-padded: 65537 is
	 * {1, 0, 1} and gives {1, 0, 1, 0} for length 4.
	 */
	static byte[] little(BigInteger value, int length) {
		byte[] be = value.toByteArray();
		byte[] le = new byte[length];
		for (int i = 0; i < be.length && i < length; i++) {
			le[i] = be[be.length - 1 - i];
		}
		return le;
	}
}
