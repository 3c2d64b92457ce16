package unnamed;

/**
 * The RDP drawing surface: the Viewport's 8-bit palette pixels drawn with the raster operations
 * of the orders (ROP3 over pattern, source and destination bits), clipped to the order bounds.
 */
public final class RdpSurface extends Viewport {
	/** The clip rectangle, right and bottom exclusive. */
	public int clipLeft, clipTop, clipRight, clipBottom;
	/** The desktop save buffer of the SaveBitmap order. */
	private byte[] saved = new byte[230400];

	public RdpSurface(int width, int height, int screenWidth, int screenHeight) {
		super(width, height, screenWidth, screenHeight);
		resetClip();
	}

	public final void resetClip() {
		setClip(0, 0, width - 1, height - 1);
	}

	/** Clips to the inclusive bounds, within the surface. */
	public final void setClip(int left, int top, int right, int bottom) {
		clipLeft = Math.max(0, left);
		clipTop = Math.max(0, top);
		clipRight = Math.min(width, right + 1);
		clipBottom = Math.min(height, bottom + 1);
	}

	public final void setPalette(int[] argb) {
		palette = argb;
		updateRegion(0, 0, width, height);
	}

	/**
	 * The ternary raster operation rop on pattern, source and destination bits: each bit of rop is
	 * the result for one combination, bit (p << 2 | s << 1 | d).
	 */
	public static int rop3(int rop, int p, int s, int d) {
		switch (rop) {
		case 0xcc:
			return s;
		case 0xf0:
			return p;
		case 0x00:
			return 0;
		case 0xff:
			return 0xff;
		case 0xaa:
			return d;
		case 0x55:
			return ~d & 0xff;
		case 0x5a:
			return p ^ d;
		case 0x66:
			return s ^ d;
		case 0x88:
			return s & d;
		case 0xee:
			return s | d;
		default:
			int result = 0;
			for (int i = 0; i < 8; i++) {
				if ((rop & (1 << i)) != 0) {
					result |= ((i & 4) != 0 ? p : ~p) & ((i & 2) != 0 ? s : ~s) & ((i & 1) != 0 ? d : ~d);
				}
			}
			return result & 0xff;
		}
	}

	/** The ROP3 of a binary raster operation (1 to 16) on pen and destination. */
	public static int rop2to3(int rop2) {
		int rop = 0;
		for (int i = 0; i < 8; i++) {
			if ((((rop2 - 1) >> (((i >> 1) & 2) | (i & 1))) & 1) != 0) {
				rop |= 1 << i;
			}
		}
		return rop;
	}

	/**
	 * Draws a rectangle with a raster operation. The source, where rop uses it, is src (rows of
	 * srcWidth bytes) from srcX, srcY; the pattern is the colour fore, or an 8x8 brush whose set
	 * bits are back, aligned on the brush origin.
	 */
	public final void blt(int x, int y, int cx, int cy, int rop, byte[] src, int srcWidth, int srcX, int srcY, int fore, int back, byte[] brush, int orgX, int orgY) {
		int left = Math.max(x, clipLeft);
		int top = Math.max(y, clipTop);
		int right = Math.min(x + cx, clipRight);
		int bottom = Math.min(y + cy, clipBottom);
		for (int row = top; row < bottom; row++) {
			byte[] line = pixels[row];
			int s = 0;
			for (int col = left; col < right; col++) {
				if (src != null) {
					int sx = srcX + col - x;
					int sy = srcY + row - y;
					s = sx >= 0 && sy >= 0 && sx < srcWidth && sy * srcWidth + sx < src.length ? src[sy * srcWidth + sx] & 0xff : 0;
				}
				int p = fore;
				if (brush != null && (brush[(row - orgY) & 7] & (0x80 >> ((col - orgX) & 7))) != 0) {
					p = back;
				}
				line[col] = (byte) rop3(rop, p, s, line[col] & 0xff);
			}
		}
		if (right > left && bottom > top) {
			updateRegion(left, top, right - left, bottom - top);
		}
	}

	/** Copies a screen rectangle; overlapping areas are read before they are written. */
	public final void screenBlt(int x, int y, int cx, int cy, int rop, int srcX, int srcY) {
		if (cx <= 0 || cy <= 0) {
			return;
		}
		byte[] copy = new byte[cx * cy];
		for (int row = 0; row < cy; row++) {
			int sy = srcY + row;
			for (int col = 0; col < cx; col++) {
				int sx = srcX + col;
				if (sy >= 0 && sy < height && sx >= 0 && sx < width) {
					copy[row * cx + col] = pixels[sy][sx];
				}
			}
		}
		blt(x, y, cx, cy, rop, copy, cx, 0, 0, 0, 0, null, 0, 0);
	}

	/** A line from start to end, both drawn, with the pen colour and a binary raster operation. */
	public final void line(int x1, int y1, int x2, int y2, int color, int rop2) {
		int rop = rop2to3(rop2);
		int dx = Math.abs(x2 - x1), dy = -Math.abs(y2 - y1);
		int sx = x1 < x2 ? 1 : -1, sy = y1 < y2 ? 1 : -1;
		int error = dx + dy;
		int left = Math.min(x1, x2), top = Math.min(y1, y2);
		int w = dx + 1, h = 1 - dy;
		while (true) {
			if (x1 >= clipLeft && x1 < clipRight && y1 >= clipTop && y1 < clipBottom) {
				pixels[y1][x1] = (byte) rop3(rop, color, 0, pixels[y1][x1] & 0xff);
			}
			if (x1 == x2 && y1 == y2) {
				updateRegion(left, top, w, h);
				break;
			}
			int e2 = 2 * error;
			if (e2 >= dy) {
				error += dy;
				x1 += sx;
			}
			if (e2 <= dx) {
				error += dx;
				y1 += sy;
			}
		}
	}

	/** Draws the set bits of a 1-bit glyph (rows padded to bytes) in the colour. */
	public final void glyph(int x, int y, int cx, int cy, byte[] bits, int color) {
		int stride = (cx + 7) / 8;
		int left = Math.max(x, clipLeft), top = Math.max(y, clipTop);
		int right = Math.min(x + cx, clipRight), bottom = Math.min(y + cy, clipBottom);
		for (int row = top; row < bottom; row++) {
			for (int col = left; col < right; col++) {
				int i = col - x;
				if ((bits[(row - y) * stride + i / 8] & (0x80 >> (i & 7))) != 0) {
					pixels[row][col] = (byte) color;
				}
			}
		}
		if (right > left && bottom > top) {
			updateRegion(left, top, right - left, bottom - top);
		}
	}

	/** Saves (action 0) or restores (1) the inclusive rectangle at offset in the save buffer. */
	public final void saveBitmap(int offset, int left, int top, int right, int bottom, int action) {
		int w = right - left + 1;
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				int i = offset + (row - top) * w + col - left;
				if (row < 0 || col < 0 || row >= height || col >= width || i < 0 || i >= saved.length) {
					continue;
				}
				if (action == 0) {
					saved[i] = pixels[row][col];
				} else {
					pixels[row][col] = saved[i];
				}
			}
		}
		if (action != 0) {
			updateRegion(left, top, w, bottom - top + 1);
		}
	}
}
