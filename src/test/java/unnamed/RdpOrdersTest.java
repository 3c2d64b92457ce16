package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules the RDP picture rests on: decompression, order fields, caches, raster operations. */
public class RdpOrdersTest {
	static byte[] bytes(int... values) {
		return RdpLayersTest.bytes(values);
	}

	@Test
	public void rleBitmapsAndMppcDecompress() {
		// A colour image on the bottom row, a foreground run above it (XOR with white), bottom-up
		assertArrayEquals(bytes(0xfe, 0xfd, 0xfc, 0xfb, 1, 2, 3, 4),
				OrderDecoder.decompress(bytes(0x84, 1, 2, 3, 4, 0x24), 0, 6, 4, 2));
		// Background runs: black on the first row; a run after another inserts one foreground
		// pixel, except where the first run ended the first row
		assertArrayEquals(bytes(0xff, 0, 0, 0, 0, 0), OrderDecoder.decompress(bytes(0x02, 0x02, 0x02), 0, 3, 2, 3));
		// Set-foreground FG/BG image with its bit mask, a mega colour run, white and black
		assertArrayEquals(bytes(0x16, 7, 0x16, 0xff, 7, 7, 7, 0xff),
				OrderDecoder.decompress(bytes(0xf3, 3, 0, 7, 0xfd, 0xd0, 3, 0x11, 0x05), 0, 9, 4, 2));
		// Dithered run and a lite foreground run after setting the colour
		assertArrayEquals(bytes(8, 9, 8, 9, 0x2a, 0x2b, 8, 9), reverseRows(OrderDecoder.decompress(bytes(0xe2, 8, 9, 0xc2, 0x22, 0x02), 0, 6, 4, 2), 4));

		// MPPC, 64 KB history: literals a b c, a copy of offset 3 and length 3, literal 0xff
		MppcDecompressor mppc = new MppcDecompressor();
		assertEquals("abcabc", new String(mppc.decompress(bytes(0x61, 0x62, 0x63, 0xf8, 0x60), 0xa1)));
		// the history goes on: literal 0xff (10 + 7 bits), then a copy from its start
		assertArrayEquals(bytes(0xff, 'a', 'b', 'c'), mppc.decompress(bytes(0xbf, 0xfc, 0x70), 0x21));
		// 8 KB history: 1111 + 6 bits of offset
		assertEquals("xyxyx", new String(new MppcDecompressor().decompress(bytes(0x78, 0x79, 0xf0, 0x80), 0xa0)));
	}

	static byte[] reverseRows(byte[] b, int w) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length / w; i++) {
			System.arraycopy(b, i * w, r, b.length - (i + 1) * w, w);
		}
		return r;
	}

	@Test
	public void rasterOperations() {
		// Generic ROP3: PSDxx and PSDPxax (source selects destination, else pattern)
		assertEquals(0xff ^ 0x0f ^ 0x3c, RdpSurface.rop3(0x96, 0xff, 0x0f, 0x3c));
		assertEquals(0xcc, RdpSurface.rop3(0xb8, 0xf0, 0x3c, 0x0f));
		assertEquals(0xc3, RdpSurface.rop3(0x55, 0, 0, 0x3c));
		assertEquals(0xf0, RdpSurface.rop2to3(13));
		assertEquals(0x5a, RdpSurface.rop2to3(7));
		assertEquals(0xaa, RdpSurface.rop2to3(11));
		assertEquals(0x00, RdpSurface.rop2to3(1));
	}

	@Test
	public void ordersDecodeFieldsDeltasBoundsAndCaches() throws Exception {
		Phone.start();
		OrderDecoder orders = new OrderDecoder();
		RdpSurface s = new RdpSurface(64, 32, 64, 32);
		s.palette = new int[256];
		RdpServices.canvas = new ViewerCanvas(new RdpSession(new ConnectionProfile()));
		RdpServices.canvas.viewport = s;
		PacketBuffer buf = new PacketBuffer(512);
		buf.setPosition(0);
		// OpaqueRect (type change): 2,3 4x1 in colour 9
		buf.copyFromByteArray(bytes(0x09, 0x0a, 0x1f, 2, 0, 3, 0, 4, 0, 1, 0, 9), 0, 12);
		// again with delta coordinates: x + 10, bounds: right 13 and bottom 31 (inclusive)
		buf.copyFromByteArray(bytes(0x15, 0x01, 0x0c, 13, 0, 31, 0, 10), 0, 8);
		// Cache bitmap (uncompressed): cache 1 index 5, 2x2 bottom-up rows 4 bytes apart
		buf.copyFromByteArray(bytes(0x03, 10, 0, 0, 0, 0x00, 1, 0, 2, 2, 8, 8, 0, 5, 0, 1, 2, 0, 0, 3, 4, 0, 0), 0, 23);
		// MemBlt: cache 1 index 5 at 20,20 2x2 SRCCOPY; then at x 21 with XOR (0x66)
		buf.copyFromByteArray(bytes(0x09, 0x0d, 0xff, 0x01, 1, 0, 20, 0, 20, 0, 2, 0, 2, 0, 0xcc, 0, 0, 0, 0, 5, 0), 0, 21);
		buf.copyFromByteArray(bytes(0x41, 0x22, 21, 0, 0x66), 0, 5);
		// ScrBlt: rows 3 and 4 copied one down, overlapping
		buf.copyFromByteArray(bytes(0x09, 0x02, 0x7f, 2, 0, 4, 0, 4, 0, 2, 0, 0xcc, 2, 0, 3, 0), 0, 16);
		// LineTo: 40,0 to 43,3 pen 7 copy
		buf.copyFromByteArray(bytes(0x09, 0x09, 0x5e, 0x02, 40, 0, 0, 0, 43, 0, 3, 0, 13, 7, 0, 0), 0, 16);
		buf.markEnd();
		buf.setPosition(0);
		// In the second rectangle the order type and the other fields carry over
		int end = buf.end;
		orders.handleOrder(buf, end, 7);
		assertEquals(end, buf.position);
		byte[][] p = s.pixels;
		assertArrayEquals(bytes(0, 9, 9, 9, 9, 0), copy(p[3], 1, 6));
		assertArrayEquals(bytes(0, 9, 9, 9, 9, 0), copy(p[4], 1, 6));
		assertArrayEquals(bytes(0, 0, 0, 0, 0, 0), copy(p[5], 1, 6));
		assertArrayEquals(bytes(0, 9, 9, 0), copy(p[3], 11, 4));
		assertEquals(0, p[2][12]);
		assertArrayEquals(bytes(3, 7, 4), copy(p[20], 20, 3));
		assertArrayEquals(bytes(1, 3, 2), copy(p[21], 20, 3));
		assertEquals(2, orders.bitmapSizes[1][5][0]);
		assertArrayEquals(bytes(3, 4, 1, 2), orders.bitmaps[1][5]);
		assertEquals(7, p[0][40]);
		assertEquals(7, p[3][43]);
		assertEquals(0, p[0][41]);
	}

	static byte[] copy(byte[] b, int off, int len) {
		return RdpLayersTest.copy(b, off, len);
	}
}
