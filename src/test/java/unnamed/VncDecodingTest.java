/*
 * Feeds hand-built server messages to a real VncClient and checks the pixel indices it writes, so
 * each decoder is tested without a server. serverSends sets the client's private fields by
 * reflection to one byte a pixel and a fresh colour map, and hands the bytes over at most one per
 * read, so every decoder must cope with short reads. rect writes a one-rectangle update header,
 * update reads one update back, and a rectangle that breaks its bounds must end in IOException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the VNC picture rests on: each encoding, the rectangle checks, and DES. */
public class VncDecodingTest {
	private VncClient client;
	private VncScreen screen;
	private EncodingDecoder frame;

	@BeforeClass
	public static void device() throws Exception {
		Phone.start();
	}

	/** A client whose server messages come from the given bytes, a byte at a time, on a 40x20 screen. */
	private void serverSends(byte[] messages) throws Exception {
		client = new VncClient(VncTest.profile(0, "", 0, 1, 0), null);
		screen = VncClient.getDisplay(client);
		screen.setScreenSize(40, 20);
		frame = (EncodingDecoder) screen.viewport;
		set("frameBuffer", frame);
		set("firstFrame", Boolean.FALSE);
		set("bytesPerPixel", new Integer(1));
		set("colourMap", new int[256]);
		VncClient.setInput(client, new CountingInputStream(oneByteAtATime(messages), null));
	}

	private static InputStream oneByteAtATime(byte[] bytes) {
		return new ByteArrayInputStream(bytes) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	private void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = VncClient.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(client, value);
	}

	/** Reads one framebuffer update, after its message type. */
	private void update() throws IOException {
		// Message type 0 is a framebuffer update; the assert consumes that byte before the update
		// itself is read.
		assertEquals(0, VncClient.getInput(client).read());
		client.readFrameBufferUpdate();
	}

	/**
	 * Writes message type 0, a padding byte, a count of one rectangle, then x, y, width, height
	 * and the 32-bit encoding; the caller appends the body to the same buffer, so successive calls
	 * queue successive updates.
	 */
	private static DataOutputStream rect(ByteArrayOutputStream bytes, int x, int y, int w, int h, int encoding) throws IOException {
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(1);
		out.writeShort(x);
		out.writeShort(y);
		out.writeShort(w);
		out.writeShort(h);
		out.writeInt(encoding);
		return out;
	}

	private void assertRow(int y, int x, String expected) {
		for (int i = 0; i < expected.length(); i++) {
			assertEquals("pixel " + (x + i) + "," + y, expected.charAt(i) - '0', frame.pixels[y][x + i]);
		}
	}

	@Test
	public void rreAndCorreFillTheBackgroundThenTheirSubrectangles() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// RRE (2) at 2,1, 4x3: one subrectangle, background 5, then colour 7 at 1,1 of 2x1 in
		// shorts, which turns the middle row into 5775.
		DataOutputStream out = rect(bytes, 2, 1, 4, 3, 2);
		out.write(new byte[] { 0, 0, 0, 1, 5, 7, 0, 1, 0, 1, 0, 2, 0, 1 });
		// CoRRE (4) gives positions and sizes in single bytes: colour 6 at 2,0 of 1x2 makes the
		// right column 6 on both rows.
		out = rect(bytes, 10, 0, 3, 2, 4);
		out.write(new byte[] { 0, 0, 0, 1, 3, 6, 2, 0, 1, 2 });
		// Here the subrectangle starts at x 2 with width 3, so it ends at 5 in a rectangle 4 wide.
		out = rect(bytes, 0, 0, 4, 4, 4);
		out.write(new byte[] { 0, 0, 0, 1, 3, 6, 2, 0, 3, 1 });
		serverSends(bytes.toByteArray());
		update();
		assertRow(1, 2, "5555");
		assertRow(2, 2, "5775");
		assertRow(3, 2, "5555");
		update();
		assertRow(0, 10, "336");
		assertRow(1, 10, "336");
		try {
			update();
			fail("a subrectangle outside its rectangle is refused");
		} catch (IOException e) {
		}
	}

	@Test
	public void copyRectCopiesFromTheSourceToTheRectangle() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = rect(bytes, 0, 0, 3, 1, 0);
		out.write(new byte[] { 1, 2, 3 });
		out = rect(bytes, 5, 2, 3, 1, 1);
		out.writeShort(0);
		out.writeShort(0);
		// overlapping, one row down
		out = rect(bytes, 5, 3, 3, 2, 1);
		// Source 5,2 lies one row above the destination 5,3; row 4 must end as 000, what row 3
		// held before the copy, so the copy must read the source rows before writing over them.
		out.writeShort(5);
		out.writeShort(2);
		// x 38 plus width 4 is 42, past the 40-pixel frame, so the header alone is refused and no
		// body follows.
		out = rect(bytes, 38, 0, 4, 1, 2);
		serverSends(bytes.toByteArray());
		update();
		update();
		assertRow(2, 5, "123");
		update();
		assertRow(3, 5, "123");
		assertRow(4, 5, "000");
		try {
			update();
			fail("a rectangle past the frame buffer is refused");
		} catch (IOException e) {
		}
	}

	@Test
	public void rawRowsArriveWhateverTheSocketHandsOver() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = rect(bytes, 1, 1, 4, 2, 0);
		out.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		serverSends(bytes.toByteArray());
		update();
		assertRow(1, 1, "1234");
		assertRow(2, 1, "5678");
	}

	@Test
	public void hextileTilesRawBackgroundForegroundAndColouredSubrectangles() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Hextile (5) cuts 20x2 into a 16x2 tile and a 4x2 tile; flags 2, 4 and 8 give background
		// 1, foreground 2 and one subrectangle whose bytes 0x10, 0x10 mean x 1, y 0 and a size of
		// 2x1, and the second tile's flag 1 makes it raw.
		DataOutputStream out = rect(bytes, 0, 0, 20, 2, 5);
		// first tile (16x2): background 1, foreground 2, one subrectangle at 1,0 of 2x1
		out.write(new byte[] { 2 | 4 | 8, 1, 2, 1, 0x10, 0x10 });
		// second tile (4x2): raw
		out.write(new byte[] { 1, 1, 2, 3, 4, 5, 6, 7, 8 });
		// Flags 2, 8 and 16: background 1, then one subrectangle in its own colour 9 at x 2, y 0,
		// size 1x1, giving 1191.
		out = rect(bytes, 0, 4, 4, 1, 5);
		// a coloured subrectangle brings its own colour
		out.write(new byte[] { 2 | 8 | 16, 1, 1, 9, 0x20, 0x00 });
		out = rect(bytes, 0, 6, 4, 1, 5);
		// Flag 8 alone: one subrectangle at x 3 with width 2, which ends at 5 in a tile 4 wide.
		out.write(new byte[] { 8, 1, 0x30, 0x10 });
		serverSends(bytes.toByteArray());
		update();
		assertRow(0, 0, "1221111111111111" + "1234");
		assertRow(1, 16, "5678");
		update();
		assertRow(4, 0, "1191");
		try {
			update();
			fail("a subrectangle past its tile is refused");
		} catch (IOException e) {
		}
	}

	/** A ZRLE rectangle: its length, then the tile data through one zlib stream, flushed. */
	private static void zrle(DataOutputStream out, Deflater deflater, byte[] tiles) throws IOException {
		// SYNC_FLUSH pushes all input out byte-aligned without ending the zlib stream, and the
		// same Deflater serves every rectangle, so the client must keep its inflater across
		// rectangles; 4096 bytes hold these small tiles.
		deflater.setInput(tiles);
		byte[] buffer = new byte[4096];
		int n = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
		out.writeInt(n);
		out.write(buffer, 0, n);
	}

	@Test
	public void zrleSubencodingsShareOneStreamAcrossRectangles() throws Exception {
		Deflater deflater = new Deflater();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// solid, then raw
		zrle(rect(bytes, 0, 0, 4, 1, 16), deflater, new byte[] { 1, 7 });
		zrle(rect(bytes, 0, 1, 3, 1, 16), deflater, new byte[] { 0, 1, 2, 3 });
		// packed palette of two: one bit a pixel, from the top bit
		zrle(rect(bytes, 0, 2, 4, 1, 16), deflater, new byte[] { 2, 4, 6, (byte) 0x50 });
		// plain RLE: 5 for 2 pixels, 6 for 3
		zrle(rect(bytes, 0, 3, 5, 1, 16), deflater, new byte[] { (byte) 128, 5, 1, 6, 2 });
		// palette RLE: palette 8 and 9; index 1 alone, then index 0 (run flag) for 3
		zrle(rect(bytes, 0, 4, 4, 1, 16), deflater, new byte[] { (byte) 130, 8, 9, 1, (byte) 0x80, 2 });
		// a run longer than the tile
		zrle(rect(bytes, 0, 5, 2, 1, 16), deflater, new byte[] { (byte) 128, 5, 9 });
		serverSends(bytes.toByteArray());
		update();
		assertRow(0, 0, "7777");
		update();
		assertRow(1, 0, "123");
		update();
		// 0x50 is 01010000; its top four bits give indices 0,1,0,1 into the palette 4,6.
		assertRow(2, 0, "4646");
		update();
		// An RLE run length is its byte plus one: 1 gives two pixels of 5, 2 gives three of 6.
		assertRow(3, 0, "55666");
		update();
		// 130 is 128 plus a palette of 2; byte 1 without the top bit is one pixel of 9, and 0x80
		// is index 0 with the run flag, whose length byte 2 gives three pixels of 8.
		assertRow(4, 0, "9888");
		try {
			update();
			// Run byte 9 means ten pixels, eight more than the 2-pixel tile holds.
			fail("a run past the tile is refused");
		} catch (IOException e) {
		}
	}

	@Test
	public void zrlePalettesAndScanlinesArriveWhateverTheStreamHandsOver() throws Exception {
		serverSends(new byte[0]);
		// three colours: two bits a pixel, so eight pixels take two bytes
		frame.decodePackedPalette(0, 0, 8, 1, 3, oneByteAtATime(new byte[] { 4, 6, 7, 0x18, 0x24 }));
		// 0x18 is 00 01 10 00 and 0x24 is 00 10 01 00, so the indices 0,1,2,0,0,2,1,0 map to
		// 4,6,7,4,4,7,6,4.
		assertRow(0, 0, "46744764");
		frame.decodePaletteRLE(0, 1, 4, 1, 130, oneByteAtATime(new byte[] { 8, 9, 1, (byte) 0x80, 2 }));
		assertRow(1, 0, "9888");
	}

	@Test
	public void atHalfSizeAnUpdateAtTheEdgeOfAnOddSizedScreenStaysInside() throws Exception {
		serverSends(new byte[0]);
		screen.setScreenSize(41, 21);
		frame = (EncodingDecoder) screen.viewport;
		frame.setScaleOffset(2, 0, 0);
		frame.palette = new int[256];
		// One raw pixel at 40,20, the last of a 41x21 screen, decoded at scale 2; its index must
		// still land at that pixel.
		frame.decodeRaw(40, 20, 1, 1, new ByteArrayInputStream(new byte[] { 5 }));
		assertRow(20, 40, "5");
	}

	@Test
	public void desEncryptsTheVncChallengeWithTheBitReversedPassword() throws Exception {
		byte[] key = { 0x66, 0x20, 0x11, 0x6B, (byte) 0xac, (byte) 0x86, (byte) 0xa0, (byte) 0xbc };
		byte[] plain = { 0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab, (byte) 0xcd, (byte) 0xef };
		byte[] out = new byte[8];
		DesCipher des = new DesCipher();
		des.init(true, key);
		des.processBlock(plain, 0, out, 0);
		assertArrayEquals(new byte[] { (byte) 0x85, (byte) 0xe8, 0x13, 0x54, 0x0f, 0x0a, (byte) 0xb4, 0x05 }, out);
		des.init(false, key);
		des.processBlock(out, 0, out, 0);
		assertArrayEquals(plain, out);

		// the response a VNC server expects: "secret" with each key byte's bits reversed
		byte[] challenge = new byte[16];
		for (int i = 0; i < 16; i++) {
			challenge[i] = (byte) (i * 17);
		}
		byte[] reversed = new byte[8];
		byte[] password = "secret".getBytes();
		for (int i = 0; i < password.length; i++) {
			// Integer.reverse mirrors all 32 bits, so the byte's reversed bits land in the top 8
			// and >>> 24 brings them down: 's', 0x73 or 01110011, becomes 11001110, 0xCE; the last
			// two key bytes stay zero.
			reversed[i] = (byte) (Integer.reverse(password[i]) >>> 24);
		}
		des.init(true, reversed);
		byte[] response = new byte[16];
		des.processBlock(challenge, 0, response, 0);
		// The challenge is two 8-byte blocks encrypted apart, which is what DES/ECB/NoPadding does
		// over all 16 bytes.
		des.processBlock(challenge, 8, response, 8);
		Cipher jce = Cipher.getInstance("DES/ECB/NoPadding");
		jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(reversed, "DES"));
		assertArrayEquals(jce.doFinal(challenge), response);
	}

	@Test
	public void theCursorShapeIsTransparentOutsideItsMask() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Encoding -239 carries the cursor: x 1 is its hotspot, then one byte a pixel (3 and 4),
		// then a mask row of one byte whose top bit marks only the first pixel as shown.
		DataOutputStream out = rect(bytes, 1, 0, 2, 1, -239);
		out.write(new byte[] { 3, 4, (byte) 0x80 });
		serverSends(bytes.toByteArray());
		int[] colours = new int[256];
		colours[3] = 0xff112233;
		colours[4] = 0xff445566;
		set("colourMap", colours);
		update();
		CursorImage cursor = (CursorImage) Phone.field(screen, "cursor");
		int[] argb = new int[2];
		cursor.image.getRGB(argb, 0, 2, 0, 0, 2, 1);
		assertEquals(0xff112233, argb[0]);
		assertEquals(0, argb[1] >>> 24);
		assertEquals(1, cursor.hotX);
	}
}
