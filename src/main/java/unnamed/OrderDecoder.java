/*
 * Decodes a batch of RDP drawing orders and draws them on the RdpSurface. handleOrder reads each
 * order's control byte and either fills the bitmap, colour table and glyph caches through
 * processSecondary, or reads a primary order's present fields through processPrimary. A primary
 * order updates a per-type record held in state, and any field it omits keeps the previous order's
 * value, so the records and the current order type must persist across calls and batches. MemBlt
 * and GlyphIndex orders draw from the caches, and the static flip and decompress turn transmitted
 * bitmaps into top-down 8-bit rows.
 */
package unnamed;

/**
 * The drawing orders of MS-RDPEGDI: primary orders (field flags, delta coordinates, bounds) with
 * their state in Components, the secondary orders that fill the bitmap, colour table and glyph
 * caches, and the RLE bitmap decompression of MS-RDPBCGR 2.2.9.1.1.3.1.2.4 for 8-bit colour.
 */
public final class OrderDecoder {
	/**
	 * Order type codes as they appear in the orderType byte.
	 */
	public static final int DSTBLT = 0x00, PATBLT = 0x01, SCRBLT = 0x02, LINETO = 0x09, OPAQUERECT = 0x0a,
			SAVEBITMAP = 0x0b, MEMBLT = 0x0d, POLYLINE = 0x16, GLYPHINDEX = 0x1b;
	/** Negotiation indices of the orders announced in the order capability set. */
	public static final int[] SUPPORTED = { 0x00, 0x01, 0x02, 0x03, 0x08, 0x0a, 0x0b, 0x16, 0x1b };
	/**
	 * Entries per bitmap cache; a cache order or MemBlt whose index is at or beyond this is
	 * ignored.
	 */
	public static final int CACHE_ENTRIES = 600;
	public static final int POINTER_ENTRIES = 32;

	/**
	 * Per-type order records, the current order type and the last bounds; these survive between
	 * batches because omitted fields reuse them.
	 */
	public Components state = new Components();
	/** Cached bitmaps per cache: width, height and top-down rows. */
	public int[][][] bitmapSizes = new int[3][CACHE_ENTRIES][];
	/**
	 * Indexed [cacheId][cacheIndex] alongside bitmapSizes; filled by secondary order types 0 and 2
	 * and read by MemBlt.
	 */
	public byte[][][] bitmaps = new byte[3][CACHE_ENTRIES][];
	/** Glyphs per cache: x, y, cx, cy, and their bits; glyph fragments. */
	public int[][][] glyphSizes = new int[10][256][];
	public byte[][][] glyphs = new byte[10][256][];
	/**
	 * Glyph strings stored by the 0xff operator in GlyphIndex text and replayed by 0xfe, indexed
	 * by fragment id.
	 */
	public byte[][] fragments = new byte[256][];
	public int[][] colorTables = new int[6][];

	/** Processes count orders from the position, ending at end at the latest. */
	public final void handleOrder(PacketBuffer buf, int end, int count) {
		RdpSurface s = (RdpSurface) RdpServices.canvas.viewport;
		// Stops after count orders or at end, whichever comes first.
		for (int i = 0; i < count && buf.position < end; i++) {
			int flags = buf.get8();
			// Without the standard flag this is an alternate secondary order, which is not parsed;
			// its size is unknown, so the rest of the batch is dropped.
			if ((flags & 0x01) == 0) {
				Log.debug("Alternate secondary order " + (flags >> 2));
				break;
			}
			if ((flags & 0x02) != 0) {
				processSecondary(buf);
				continue;
			}
			// Without the type-change flag the order reuses the previous orderType.
			if ((flags & 0x08) != 0) {
				state.orderType = buf.get8();
			}
			// Field-flag bytes per type: 3 for GlyphIndex, 2 for PatBlt, LineTo and MemBlt, 1
			// otherwise. Bits 6 and 7 of flags say how many trailing bytes are omitted; those
			// bytes are zero. For example, a GlyphIndex order with the count 2 reads one byte, so
			// only fields 0x01 to 0x80 can be present.
			int size = state.orderType == GLYPHINDEX ? 3 : (state.orderType == PATBLT || state.orderType == LINETO || state.orderType == MEMBLT ? 2 : 1);
			size -= (flags >> 6) & 3;
			int fields = 0;
			for (int b = 0; b < size; b++) {
				// Field bytes are little-endian: the first byte holds field bits 0 to 7.
				fields |= buf.get8() << (8 * b);
			}
			if ((flags & 0x04) != 0) {
				// Flag 0x20 reuses the last bounds without reading any; otherwise the bounds are
				// updated before clipping.
				if ((flags & 0x20) == 0) {
					readBounds(buf);
				}
				Bounds b = state.bounds;
				s.setClip(b.left, b.top, b.right, b.bottom);
			} else {
				// Unbounded orders must not inherit the previous order's clip.
				s.resetClip();
			}
			// Flag 0x10 makes coordinate fields one-byte deltas instead of absolute 16-bit values.
			processPrimary(buf, s, fields, (flags & 0x10) != 0);
		}
		// The clip is cleared so drawing after the batch is not bounded by the last order's
		// rectangle.
		s.resetClip();
		RdpServices.canvas.startOnce();
	}

	private void readBounds(PacketBuffer buf) {
		// The low nibble flags an absolute 16-bit value per side and the high nibble a one-byte
		// delta: present 0x21 reads left absolutely and adds a signed byte to top.
		int present = buf.get8();
		Bounds b = state.bounds;
		b.left = bound(buf, present, 0x01, b.left);
		b.top = bound(buf, present, 0x02, b.top);
		b.right = bound(buf, present, 0x04, b.right);
		b.bottom = bound(buf, present, 0x08, b.bottom);
	}

	/** An absolute bound (flag), a one-byte delta to it (flag << 4), or the old value. */
	private static int bound(PacketBuffer buf, int present, int flag, int old) {
		if ((present & flag) != 0) {
			// The short cast sign-extends, so negative coordinates survive.
			return (short) buf.getLittleEndian16();
		}
		if ((present & (flag << 4)) != 0) {
			// The byte cast makes the delta signed: 0xfe subtracts 2.
			return old + (byte) buf.get8();
		}
		return old;
	}

	/** A coordinate field: a signed byte added to the old value, or a 16-bit value. */
	private static int coord(PacketBuffer buf, boolean delta, int old) {
		// With delta, old 100 and the byte 0xf6 give 90.
		return delta ? old + (byte) buf.get8() : (short) buf.getLittleEndian16();
	}

	/** A three-byte colour; at 8 bits per pixel the first byte is the palette index. */
	private static int color(PacketBuffer buf) {
		int c = buf.get8();
		// The two remaining colour bytes are skipped to keep the position in step.
		buf.incrementPosition(2);
		return c;
	}

	/** Reads DstBlt's fields, which PatBlt, ScrBlt and MemBlt share (from the given flag on). */
	private static void readRect(PacketBuffer buf, DstBltOrder r, int fields, int flag, boolean delta) {
		// Five consecutive field bits from flag: x, y, cx, cy, opcode. MemBlt passes 0x02 because
		// its cacheId takes bit 0x01.
		if ((fields & flag) != 0) r.x = coord(buf, delta, r.x);
		if ((fields & flag << 1) != 0) r.y = coord(buf, delta, r.y);
		if ((fields & flag << 2) != 0) r.cx = coord(buf, delta, r.cx);
		if ((fields & flag << 3) != 0) r.cy = coord(buf, delta, r.cy);
		if ((fields & flag << 4) != 0) r.opcode = buf.get8();
	}

	/**
	 * Five consecutive field bits from flag: x origin, y origin, style, first pattern byte, then
	 * the other seven pattern bytes together. GlyphIndex passes 0x4000, covering bits 0x4000 to
	 * 0x40000.
	 */
	private static void readBrush(PacketBuffer buf, Brush brush, int fields, int flag) {
		if ((fields & flag) != 0) brush.xOrigin = buf.get8();
		if ((fields & flag << 1) != 0) brush.yOrigin = buf.get8();
		if ((fields & flag << 2) != 0) brush.style = buf.get8();
		if ((fields & flag << 3) != 0) brush.pattern[0] = (byte) buf.get8();
		if ((fields & flag << 4) != 0) {
			for (int i = 1; i < 8; i++) {
				brush.pattern[i] = (byte) buf.get8();
			}
		}
	}

	private void processPrimary(PacketBuffer buf, RdpSurface s, int fields, boolean delta) {
		// Each case reads present fields in bit order into the persistent record, then draws using
		// the record's full current values.
		switch (state.orderType) {
		case DSTBLT: {
			DstBltOrder o = state.dstBlt;
			readRect(buf, o, fields, 0x01, delta);
			s.blt(o.x, o.y, o.cx, o.cy, o.opcode, null, 0, 0, 0, 0, 0, null, 0, 0);
			break;
		}
		case PATBLT: {
			PatBltOrder o = state.patBlt;
			readRect(buf, o, fields, 0x01, delta);
			// Colours use bits 0x20 and 0x40 and the brush starts at 0x80, directly after the five
			// shared rectangle bits.
			if ((fields & 0x20) != 0) o.backColor = (byte) color(buf);
			if ((fields & 0x40) != 0) o.foreColor = (byte) color(buf);
			readBrush(buf, o.brush, fields, 0x80);
			Brush b = o.brush;
			// A pattern brush (style 3) sets the background colour where its bits are set.
			s.blt(o.x, o.y, o.cx, o.cy, o.opcode, null, 0, 0, 0, o.foreColor & 0xff, o.backColor & 0xff, b.style == 3 ? b.pattern : null, b.xOrigin, b.yOrigin);
			break;
		}
		case SCRBLT: {
			ScrBltOrder o = state.scrBlt;
			readRect(buf, o, fields, 0x01, delta);
			if ((fields & 0x20) != 0) o.srcX = coord(buf, delta, o.srcX);
			if ((fields & 0x40) != 0) o.srcY = coord(buf, delta, o.srcY);
			s.screenBlt(o.x, o.y, o.cx, o.cy, o.opcode, o.srcX, o.srcY);
			break;
		}
		case LINETO: {
			LineToOrder o = state.lineTo;
			// LineTo field bits run 0x001 to 0x200; each present field is read in bit order so the
			// position stays in step.
			if ((fields & 0x001) != 0) o.mixMode = buf.getLittleEndian16();
			if ((fields & 0x002) != 0) o.startX = coord(buf, delta, o.startX);
			if ((fields & 0x004) != 0) o.startY = coord(buf, delta, o.startY);
			if ((fields & 0x008) != 0) o.endX = coord(buf, delta, o.endX);
			if ((fields & 0x010) != 0) o.endY = coord(buf, delta, o.endY);
			if ((fields & 0x020) != 0) o.backColor = color(buf);
			if ((fields & 0x040) != 0) o.opcode = buf.get8();
			if ((fields & 0x080) != 0) o.penStyle = buf.get8();
			if ((fields & 0x100) != 0) o.penWidth = buf.get8();
			if ((fields & 0x200) != 0) o.penColor = color(buf);
			s.line(o.startX, o.startY, o.endX, o.endY, o.penColor, o.opcode);
			break;
		}
		case OPAQUERECT: {
			OpaqueRectOrder o = state.opaqueRect;
			if ((fields & 0x01) != 0) o.x = coord(buf, delta, o.x);
			if ((fields & 0x02) != 0) o.y = coord(buf, delta, o.y);
			if ((fields & 0x04) != 0) o.cx = coord(buf, delta, o.cx);
			if ((fields & 0x08) != 0) o.cy = coord(buf, delta, o.cy);
			// The colour arrives as three one-byte fields; only the first (0x10) is kept, and bits
			// 0x20 and 0x40 just consume the other two.
			if ((fields & 0x10) != 0) o.color = (byte) buf.get8();
			if ((fields & 0x20) != 0) buf.get8();
			if ((fields & 0x40) != 0) buf.get8();
			s.blt(o.x, o.y, o.cx, o.cy, 0xf0, null, 0, 0, 0, o.color & 0xff, 0, null, 0, 0);
			break;
		}
		case SAVEBITMAP: {
			SaveBitmapOrder o = state.saveBitmap;
			// The offset is a 32-bit value, and the sides follow as coordinate fields.
			if ((fields & 0x01) != 0) o.offset = buf.getLittleEndian32();
			if ((fields & 0x02) != 0) o.left = coord(buf, delta, o.left);
			if ((fields & 0x04) != 0) o.top = coord(buf, delta, o.top);
			if ((fields & 0x08) != 0) o.right = coord(buf, delta, o.right);
			if ((fields & 0x10) != 0) o.bottom = coord(buf, delta, o.bottom);
			if ((fields & 0x20) != 0) o.action = buf.get8();
			s.saveBitmap(o.offset, o.left, o.top, o.right, o.bottom, o.action);
			break;
		}
		case MEMBLT: {
			MemBltOrder o = state.memBlt;
			// cacheId is a 16-bit field, so the shared rectangle fields start at bit 0x02 and the
			// source position follows at 0x40 and 0x80.
			if ((fields & 0x001) != 0) o.cacheId = buf.getLittleEndian16();
			readRect(buf, o, fields, 0x02, delta);
			if ((fields & 0x040) != 0) o.srcX = coord(buf, delta, o.srcX);
			if ((fields & 0x080) != 0) o.srcY = coord(buf, delta, o.srcY);
			if ((fields & 0x100) != 0) o.cacheIndex = buf.getLittleEndian16();
			// Only the low byte of cacheId selects the cache.
			int id = o.cacheId & 0xff;
			// An order referring to an unknown cache or an empty entry draws nothing.
			if (id < 3 && o.cacheIndex < CACHE_ENTRIES && bitmaps[id][o.cacheIndex] != null) {
				// The cached bitmap's width is passed as its row stride.
				s.blt(o.x, o.y, o.cx, o.cy, o.opcode, bitmaps[id][o.cacheIndex], bitmapSizes[id][o.cacheIndex][0], o.srcX, o.srcY, 0, 0, null, 0, 0);
			}
			break;
		}
		case POLYLINE: {
			PolylineOrder o = state.polyline;
			if ((fields & 0x01) != 0) o.x = coord(buf, delta, o.x);
			if ((fields & 0x02) != 0) o.y = coord(buf, delta, o.y);
			if ((fields & 0x04) != 0) o.opcode = buf.get8();
			// The 16-bit field under bit 0x08 is read only to advance the position.
			if ((fields & 0x08) != 0) buf.getLittleEndian16();
			if ((fields & 0x10) != 0) o.color = color(buf);
			if ((fields & 0x20) != 0) o.lines = buf.get8();
			// The delta list is length-prefixed by one byte.
			if ((fields & 0x40) != 0) o.data = buf.getBytes(buf.get8());
			polyline(s, o);
			break;
		}
		case GLYPHINDEX: {
			GlyphIndexOrder o = state.glyphIndex;
			if ((fields & 0x000001) != 0) o.font = buf.get8();
			if ((fields & 0x000002) != 0) o.flags = buf.get8();
			if ((fields & 0x000004) != 0) o.charInc = buf.get8();
			if ((fields & 0x000008) != 0) o.opRedundant = buf.get8();
			if ((fields & 0x000010) != 0) o.backColor = color(buf);
			if ((fields & 0x000020) != 0) o.foreColor = color(buf);
			// The rectangle fields and the position of GlyphIndex are always absolute signed
			// 16-bit values; the delta flag is not used here.
			if ((fields & 0x000040) != 0) o.bkLeft = (short) buf.getLittleEndian16();
			if ((fields & 0x000080) != 0) o.bkTop = (short) buf.getLittleEndian16();
			if ((fields & 0x000100) != 0) o.bkRight = (short) buf.getLittleEndian16();
			if ((fields & 0x000200) != 0) o.bkBottom = (short) buf.getLittleEndian16();
			if ((fields & 0x000400) != 0) o.opLeft = (short) buf.getLittleEndian16();
			if ((fields & 0x000800) != 0) o.opTop = (short) buf.getLittleEndian16();
			if ((fields & 0x001000) != 0) o.opRight = (short) buf.getLittleEndian16();
			if ((fields & 0x002000) != 0) o.opBottom = (short) buf.getLittleEndian16();
			// Brush fields are collected in glyphBrush, not in the order record.
			readBrush(buf, glyphBrush, fields, 0x4000);
			if ((fields & 0x080000) != 0) o.x = (short) buf.getLittleEndian16();
			if ((fields & 0x100000) != 0) o.y = (short) buf.getLittleEndian16();
			// The glyph string is length-prefixed by one byte.
			if ((fields & 0x200000) != 0) o.text = buf.getBytes(buf.get8());
			text(s, o);
			break;
		}
		default:
			Log.debug("Unsupported primary order " + state.orderType);
		}
	}

	/**
	 * Receives GlyphIndex brush fields, keeping their values from one order to the next.
	 */
	private final Brush glyphBrush = new Brush();

	/** Polyline: the delta list starts with two bits per point saying which delta is zero. */
	private static void polyline(RdpSurface s, PolylineOrder o) {
		// One flag byte per four points precedes the deltas: 5 points need 2 flag bytes, so the
		// deltas start at offset 2.
		int flagBytes = (o.lines + 3) / 4;
		int p = flagBytes;
		int x = o.x, y = o.y;
		for (int i = 0; i < o.lines && p <= o.data.length; i++) {
			// Point i's two bits are moved up to 0x80 and 0x40; for i = 5, data[1] << 2 brings
			// bits 5 and 4 there.
			int zero = o.data[i / 4] << (2 * (i % 4));
			int dx = 0, dy = 0;
			// A set bit means that delta is zero and has no bytes in the list.
			if ((zero & 0x80) == 0) {
				dx = delta(o.data, p);
				// Skips one or two bytes, matching the high bit that delta() tested.
				p += (o.data[p] & 0x80) != 0 ? 2 : 1;
			}
			if ((zero & 0x40) == 0) {
				dy = delta(o.data, p);
				p += (o.data[p] & 0x80) != 0 ? 2 : 1;
			}
			// Each segment starts where the previous one ended.
			s.line(x, y, x + dx, y + dy, o.color, o.opcode);
			x += dx;
			y += dy;
		}
	}

	/** A delta of 7 bits, or of 15 bits when the high bit is set; bit 6 or 14 is the sign. */
	static int delta(byte[] data, int p) {
		// One byte 0x7f has bit 6 set, giving 127 - 128 = -1; the two bytes 0x80 0x05 give 5, and
		// 0xff 0xff give 0x7fff - 0x8000 = -1.
		int b = data[p] & 0xff;
		if ((b & 0x80) == 0) {
			return (b & 0x40) != 0 ? b - 0x80 : b;
		}
		int v = ((b & 0x7f) << 8) | (data[p + 1] & 0xff);
		return (v & 0x4000) != 0 ? v - 0x8000 : v;
	}

	/** GlyphIndex: the opaque rectangle, then each glyph; 0xff adds a fragment, 0xfe uses one. */
	private void text(RdpSurface s, GlyphIndexOrder o) {
		if (o.opRight > o.opLeft) {
			// The opaque bounds are inclusive, hence the + 1, and the rectangle is filled with
			// foreColor.
			s.blt(o.opLeft, o.opTop, o.opRight - o.opLeft + 1, o.opBottom - o.opTop + 1, 0xf0, null, 0, 0, 0, o.foreColor, 0, null, 0, 0);
		}
		// The pen position is shared with advance and glyph, which move it in place as glyphs are
		// drawn.
		int[] pos = { o.x, o.y };
		byte[] t = o.text;
		int i = 0;
		while (i < t.length) {
			int b = t[i] & 0xff;
			// 0xff stores the size bytes that precede it as fragment t[i + 1]: for [a, b, c, 0xff,
			// 7, 3], fragment 7 becomes [a, b, c]. size is clamped to i so the copy never starts
			// before the text.
			if (b == 0xff) {
				// A truncated operator ends the text.
				if (i + 2 >= t.length) {
					break;
				}
				int size = Math.min(t[i + 2] & 0xff, i);
				byte[] fragment = new byte[size];
				System.arraycopy(t, i - size, fragment, 0, size);
				fragments[t[i + 1] & 0xff] = fragment;
				i += 3;
			} else if (b == 0xfe) {
				if (i + 1 >= t.length) {
					break;
				}
				byte[] fragment = fragments[t[i + 1] & 0xff];
				i += 2;
				if (o.charInc == 0 && (o.flags & 0x20) == 0 && i < t.length) {
					i = advance(o, t, i, pos);
				}
				for (int j = 0; fragment != null && j < fragment.length;) {
					j = glyph(s, o, fragment, j, pos);
				}
			} else {
				i = glyph(s, o, t, i, pos);
			}
		}
	}

	/** Adds the delta at data[i] (one byte, or 0x80 and two) to the position; returns after it. */
	private static int advance(GlyphIndexOrder o, byte[] data, int i, int[] pos) {
		// The delta byte is signed; 0x80 escapes to a signed 16-bit little-endian value, so 0x80
		// 0x2c 0x01 gives 300.
		int d = data[i++];
		if (d == (byte) 0x80 && i + 1 < data.length) {
			d = (short) ((data[i] & 0xff) | ((data[i + 1] & 0xff) << 8));
			i += 2;
		}
		// Flag 0x04 moves the position along y instead of x.
		pos[(o.flags & 0x04) != 0 ? 1 : 0] += d;
		return i;
	}

	/** Draws the glyph whose index is at data[i], after its delta; returns where the next starts. */
	private int glyph(RdpSurface s, GlyphIndexOrder o, byte[] data, int i, int[] pos) {
		int index = data[i++] & 0xff;
		// The delta is present only without fixed spacing (charInc 0) and without flag 0x20, and
		// it moves the position before this glyph is drawn.
		if (o.charInc == 0 && (o.flags & 0x20) == 0 && i < data.length) {
			i = advance(o, data, i, pos);
		}
		// A font id of 10 or more has no cache, so nothing is drawn, though fixed spacing still
		// advances.
		int[] g = o.font < 10 ? glyphSizes[o.font][index] : null;
		if (g != null) {
			// The glyph is placed at the pen position plus its cached x and y offsets.
			s.glyph(pos[0] + g[0], pos[1] + g[1], g[2], g[3], glyphs[o.font][index], o.backColor);
			if ((o.flags & 0x20) != 0) {
				// With flag 0x20 the pen advances by the glyph's width instead of by deltas.
				pos[0] += g[2];
			}
		}
		if (o.charInc != 0) {
			pos[0] += o.charInc;
		}
		return i;
	}

	private void processSecondary(PacketBuffer buf) {
		int length = buf.getLittleEndian16();
		int extra = buf.getLittleEndian16();
		int type = buf.get8();
		// Counting the control byte, the order spans length + 13 bytes, so next is where the
		// following order starts, whatever the branch below reads; this also skips unsupported
		// types.
		int next = buf.position + length + 7;
		if (type == 0 || type == 2) {
			// Cache id, one skipped byte, width, height, one more skipped byte, then the data size
			// and cache index.
			int id = buf.get8();
			buf.get8();
			int w = buf.get8();
			int h = buf.get8();
			buf.get8();
			int size = buf.getLittleEndian16();
			int index = buf.getLittleEndian16();
			byte[] data;
			if (type == 2) {
				// Unless extra has 0x0400, the compressed data is preceded by an 8-byte header,
				// which is skipped and not counted.
				if ((extra & 0x0400) == 0) {
					buf.incrementPosition(8);
					size -= 8;
				}
				data = decompress(buf.data, buf.position, size, w, h);
			} else {
				// Raw data is bottom-up rows; the stride is size / height, so 512 bytes over 16
				// rows is 32 bytes a row. max avoids dividing by zero.
				data = flip(buf.data, buf.position, size / Math.max(h, 1), w, h);
			}
			// Out-of-range entries are dropped; the position is reset to next below anyway.
			if (id < 3 && index < CACHE_ENTRIES) {
				bitmaps[id][index] = data;
				bitmapSizes[id][index] = new int[] { w, h };
			}
		} else if (type == 1) {
			int index = buf.getLittleEndian16();
			int n = buf.getLittleEndian16();
			int[] table = new int[n];
			for (int i = 0; i < n; i++) {
				// Entries are four bytes (blue, green, red, one skipped byte), stored as opaque
				// ARGB: 0x10, 0x20, 0x30 become 0xff302010.
				int b = buf.get8(), g = buf.get8(), r = buf.get8();
				buf.get8();
				table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
			if (index < colorTables.length) {
				colorTables[index] = table;
			}
		} else if (type == 3) {
			int id = buf.get8();
			int n = buf.get8();
			for (int i = 0; i < n; i++) {
				int index = buf.getLittleEndian16();
				int x = (short) buf.getLittleEndian16();
				int y = (short) buf.getLittleEndian16();
				int cx = buf.getLittleEndian16();
				int cy = buf.getLittleEndian16();
				// Rows are (cx + 7) / 8 bytes, and the total is rounded up to a multiple of 4: cx
				// = 9 and cy = 3 give 6, read as 8.
				byte[] bits = buf.getBytes(((cx + 7) / 8 * cy + 3) & ~3);
				if (id < 10 && index < 256) {
					glyphSizes[id][index] = new int[] { x, y, cx, cy };
					glyphs[id][index] = bits;
				}
			}
		} else {
			Log.debug("Unsupported secondary order " + type);
		}
		buf.setPosition(next);
	}

	/** Uncompressed rows, bottom-up and stride bytes apart, as top-down rows of width. */
	public static byte[] flip(byte[] src, int off, int stride, int width, int height) {
		byte[] out = new byte[width * height];
		for (int row = 0; row < height; row++) {
			// Output row r comes from source row height - 1 - r. Only min(width, stride) bytes are
			// copied, so when stride is smaller the rest of the row stays zero.
			System.arraycopy(src, off + (height - 1 - row) * stride, out, row * width, Math.min(width, stride));
		}
		return out;
	}

	/**
	 * Decompresses an interleaved RLE bitmap of 8-bit pixels (MS-RDPBCGR 2.2.9.1.1.3.1.2.4) into
	 * top-down rows. Each order code gives a run length; background runs copy the row above
	 * (black on the first row), foreground runs XOR it with the foreground colour.
	 */
	public static byte[] decompress(byte[] src, int off, int len, int width, int height) {
		byte[] out = new byte[width * height];
		int end = off + len;
		int p = off;
		int o = 0;
		// The foreground colour starts at 0xff until a set-foreground order changes it.
		int fg = 0xff;
		// Set after a background run, so a background run directly following another starts with
		// one foreground pixel.
		boolean insertFg = false;
		boolean firstLine = true;
		while (p < end && o < out.length) {
			// Leaving the first row ends the foreground pixel between background runs.
			if (firstLine && o >= width) {
				firstLine = false;
				insertFg = false;
			}
			int header = src[p++] & 0xff;
			int code;
			int n;
			// Regular orders have a 3-bit code and a 5-bit length. Header 0x05 is a background run
			// of 5, and 0x20 (code 1, length 0) takes the next byte + 32. For code 2 the length is
			// counted in pixels, so n means n * 8 and 0 means the next byte + 1.
			if ((header & 0xc0) != 0xc0) {
				code = header >> 5;
				n = header & 0x1f;
				if (code == 2) {
					n = n == 0 ? (src[p++] & 0xff) + 1 : n * 8;
				} else if (n == 0) {
					n = (src[p++] & 0xff) + 32;
				}
			} else if ((header & 0xf0) == 0xf0) {
				code = header;
				n = code < 0xf9 ? (src[p++] & 0xff) | ((src[p++] & 0xff) << 8) : (code == 0xf9 || code == 0xfa ? 8 : 1);
			} else {
				code = header >> 4;
				n = header & 0x0f;
				if (code == 0x0d) {
					n = n == 0 ? (src[p++] & 0xff) + 1 : n * 8;
				} else if (n == 0) {
					n = (src[p++] & 0xff) + 16;
				}
			}
			if (code == 0x00 || code == 0xf0) {
				// background run
				if (insertFg && n > 0) {
					// The row above is 0 on the first row, so this pixel is just fg there.
					out[o] = (byte) (above(out, o, width) ^ fg);
					o++;
					n--;
				}
				for (; n > 0 && o < out.length; n--, o++) {
					out[o] = (byte) above(out, o, width);
				}
				insertFg = true;
				continue;
			}
			insertFg = false;
			// The set-foreground variants carry the new colour before any mask bytes.
			if (code == 0x0c || code == 0xf6 || code == 0x0d || code == 0xf7) {
				fg = src[p++] & 0xff;
			}
			if (code == 0x01 || code == 0xf1 || code == 0x0c || code == 0xf6) {
				// A foreground run XORs the row above with fg.
				for (; n > 0 && o < out.length; n--, o++) {
					out[o] = (byte) (above(out, o, width) ^ fg);
				}
			} else if (code == 0x02 || code == 0xf2 || code == 0x0d || code == 0xf7 || code == 0xf9 || code == 0xfa) {
				// Image orders take a new mask byte every 8 pixels, where a set bit gives above ^
				// fg and a clear bit gives above. 0xf9 and 0xfa use fixed masks: 0x03 puts fg in
				// pixels 0 and 1 of each 8.
				int mask = code == 0xf9 ? 0x03 : 0x05;
				for (int i = 0; i < n && o < out.length; i++, o++) {
					if ((i & 7) == 0 && code != 0xf9 && code != 0xfa) {
						mask = src[p++] & 0xff;
					}
					out[o] = (byte) (above(out, o, width) ^ ((mask & (1 << (i & 7))) != 0 ? fg : 0));
				}
			} else if (code == 0x03 || code == 0xf3) {
				// A colour run repeats one literal byte.
				byte c = src[p++];
				for (; n > 0 && o < out.length; n--) {
					out[o++] = c;
				}
			} else if (code == 0x04 || code == 0xf4) {
				for (; n > 0 && o < out.length; n--) {
					// n literal pixels are copied straight from the source.
					out[o++] = src[p++];
				}
			} else if (code == 0x0e || code == 0xf8) {
				// A dithered run writes n pairs of alternating bytes, so it fills 2n pixels.
				byte a = src[p++], b = src[p++];
				for (; n > 0 && o + 1 < out.length; n--) {
					out[o++] = a;
					out[o++] = b;
				}
			} else if (code == 0xfd) {
				out[o++] = (byte) 0xff;
			} else if (code == 0xfe) {
				out[o++] = 0;
			} else {
				// Regular codes 5 to 7, 0xfb, 0xfc, 0xff and any other unlisted code are rejected.
				throw new IllegalArgumentException("Bad RLE order " + code);
			}
		}
		// Decoding runs over rows as transmitted, bottom-up, so the result is flipped into
		// top-down rows.
		return flip(out, 0, width, width, height);
	}

	/** The pixel of the row before, or 0 on the first row. */
	private static int above(byte[] out, int o, int width) {
		// In transmitted order this is the previously decoded row; on the first row it reads as 0.
		return o < width ? 0 : out[o - width] & 0xff;
	}
}
