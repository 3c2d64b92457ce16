package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The SSH-1 packet layer's rules, and its crypto against the JCE. */
public class PacketProtocolTest {
	static final byte[] SESSION_KEY = "thirty-two bytes of session key!".getBytes();

	static PacketProtocol keyed() {
		PacketProtocol protocol = new DefaultPacketProtocol();
		protocol.startCiphers(new byte[8], SESSION_KEY);
		protocol.encrypted = true;
		return protocol;
	}

	@Test
	public void packetsRoundTripPaddedAndChecksummed() throws Exception {
		PacketProtocol protocol = new DefaultPacketProtocol();
		for (int size = 0; size < 17; size++) {
			byte[] packet = protocol.encodePacket(new byte[size], (byte) 23);
			int length = DataReader.bytesToInt(packet[0], packet[1], packet[2], packet[3]);
			assertEquals(size + 5, length);
			// One to eight bytes of padding make the rest whole blocks.
			assertEquals(4 + length + 8 - length % 8, packet.length);
		}
		byte[] packet = protocol.encodePacket("data".getBytes(), (byte) 23);
		Object[] decoded = protocol.decodePacket(Arrays.copyOf(packet, packet.length + 2));
		assertEquals(23, ((Byte) decoded[0]).byteValue());
		assertArrayEquals("data".getBytes(), (byte[]) decoded[1]);
		assertEquals(2, ((byte[]) decoded[2]).length);
		assertEquals(null, protocol.decodePacket(Arrays.copyOf(packet, packet.length - 1)));
		packet[packet.length - 1] ^= 1;
		try {
			protocol.decodePacket(packet);
			fail("a wrong checksum was accepted");
		} catch (IOException e) {
			assertEquals("Invalid packet checksum", e.getMessage());
		}

		// Encrypted, each packet chains on from the one before.
		PacketProtocol sender = keyed();
		PacketProtocol receiver = keyed();
		for (int i = 0; i < 3; i++) {
			decoded = receiver.decodePacket(sender.encodePacket(("packet " + i).getBytes(), (byte) 23));
			assertEquals("packet " + i, new String((byte[]) decoded[1]));
		}
	}

	@Test
	public void cryptoMatchesTheJce() throws Exception {
		// SSH-1 3DES: DES-CBC encrypt, decrypt, encrypt, each with its own key and chain.
		Cipher[] passes = new Cipher[3];
		for (int i = 0; i < 3; i++) {
			passes[i] = Cipher.getInstance("DES/CBC/NoPadding");
			passes[i].init(i == 1 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(SESSION_KEY, 8 * i, 8, "DES"),
					new IvParameterSpec(new byte[8]));
		}
		PacketProtocol protocol = keyed();
		for (int i = 0; i < 2; i++) {
			byte[] data = ("sixteen bytes #" + i).getBytes();
			byte[] expected = data;
			for (int pass = 0; pass < 3; pass++)
				expected = passes[pass].update(expected);
			protocol.encryptInPlace(null, data);
			assertArrayEquals(expected, data);
		}

		// The checksum register is CRC-32's, without its inversions.
		CRC32 crc = new CRC32();
		crc.update("123456789".getBytes());
		assertEquals((int) crc.getValue(), ~protocol.crc32("123456789".getBytes(), -1));
		// The session id's hash is MD5 (RFC 1321 test suite).
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new java.math.BigInteger(1, protocol.hash("abc".getBytes())).toString(16));
	}
}
