package unnamed;

import java.io.EOFException;
import java.io.IOException;

/**
 * The RDP layer above security (MS-RDPBCGR): logon with the Client Info PDU, the capability
 * exchange and connection finalization, the receive loop, input, and the updates that draw on
 * the surface.
 */
public abstract class OrderLayer {
	/** INFO_AUTOLOGON: the Client Info carries the user name, password and domain to log on with. */
	public static final int LOGON_AUTO = 0x8;
	public static final int LOGON_WITH_USER = LOGON_AUTO;
	public static final int LOGON_WITH_PASSWORD = LOGON_AUTO;
	public static final int LOGON_CREDENTIALS = LOGON_AUTO;
	/** The kinds of update the client announces (RdpConfig.orderFlags). */
	public static final int ORDER_FLAG_PRIMARY = 0x01;
	public static final int ORDER_FLAG_SECONDARY = 0x02;
	public static final int ORDER_FLAG_ALTSEC = 0x04;
	public static final int ORDER_FLAG_CACHE = 0x08;
	public static final int ORDER_FLAG_STREAM = 0x10;

	private static final int PDUTYPE_DEMANDACTIVE = 1;
	private static final int PDUTYPE_CONFIRMACTIVE = 3;
	private static final int PDUTYPE_DEACTIVATEALL = 6;
	private static final int PDUTYPE_DATA = 7;

	public OrderDecoder handler;
	public MppcDecompressor decompressor;
	protected McsConnection mcs;
	protected SecurityLayer security;
	protected ViewerCanvas canvas;
	private int shareId;

	public OrderLayer(ChannelList channels) {
		mcs = new McsConnection(channels);
		RdpServices.mcs = mcs;
		security = new SecurityLayer(mcs, channels);
		RdpServices.security = security;
		handler = new OrderDecoder();
		decompressor = new MppcDecompressor();
	}

	public final void setSurface(ViewerCanvas canvas) {
		this.canvas = canvas;
	}

	/** Connects to server and sends the Client Info PDU that logs on. */
	public final void connect(String username, String server, int flags, String domain, String password, String command, String directory) throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
		security.connect(server, RdpConfig.port, RdpConfig.console);
		if (RdpConfig.compression) {
			// INFO_COMPRESSION with the 64 KB history
			flags |= 0x80 | (1 << 9);
		}
		PacketBuffer buf = security.newBuffer(18 + 2 * (domain.length() + username.length() + password.length() + command.length() + directory.length()) + 10 + 200);
		buf.setLittleEndian32(0);
		buf.setLittleEndian32(flags);
		String[] texts = { domain, username, password, command, directory };
		for (int i = 0; i < texts.length; i++) {
			buf.setLittleEndian16(2 * texts[i].length());
		}
		for (int i = 0; i < texts.length; i++) {
			buf.setUnicode(texts[i], 2 * texts[i].length());
			buf.setLittleEndian16(0);
		}
		// Extended info: address family, empty address and directory, time zone, session id,
		// performance flags (no wallpaper, full-window drag, menu animations, themes), no cookie
		buf.setLittleEndian16(2);
		buf.setLittleEndian16(2);
		buf.setLittleEndian16(0);
		buf.setLittleEndian16(2);
		buf.setLittleEndian16(0);
		buf.incrementPosition(172);
		buf.setLittleEndian32(0);
		buf.setLittleEndian32(0x0f);
		buf.setLittleEndian16(0);
		buf.markEnd();
		security.send(buf, SecurityLayer.SEC_INFO_PKT, true);
	}

	public final void disconnect() {
		mcs.disconnect();
	}

	/**
	 * The receive loop: answers the demand active and processes the data PDUs until the server
	 * ends the connection. deactivated and reason return the last deactivation and error info.
	 */
	public final void mainLoop(boolean[] deactivated, int[] reason) throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
		int[] channel = new int[1];
		while (true) {
			PacketBuffer buf;
			try {
				buf = security.receive(channel);
			} catch (EOFException e) {
				// The MCS disconnect ultimatum ends the session.
				if (reason[0] != 0) {
					throw new ConnectionClosedException("The server ended the session (" + reason[0] + ")");
				}
				return;
			}
			while (buf != null && buf.position + 6 <= buf.end) {
				int start = buf.position;
				int length = buf.getLittleEndian16();
				if (length == 0x8000 || length < 6) {
					// A flow control PDU has no length of its own.
					buf.setPosition(start + 8);
					continue;
				}
				int type = buf.getLittleEndian16() & 0x0f;
				buf.getLittleEndian16();
				if (type == PDUTYPE_DEMANDACTIVE) {
					deactivated[0] = false;
					processDemandActive(buf);
				} else if (type == PDUTYPE_DEACTIVATEALL) {
					deactivated[0] = true;
				} else if (type == PDUTYPE_DATA) {
					processData(buf, start + length, reason);
				}
				buf.setPosition(start + length);
			}
		}
	}

	private void processDemandActive(PacketBuffer buf) throws IOException, ConnectionException {
		shareId = buf.getLittleEndian32();
		sendConfirmActive();
		PacketBuffer out = newPdu(4, true);
		out.setLittleEndian16(1);
		out.setLittleEndian16(security.serverChannelId);
		sendPdu(out, PDUTYPE_DATA, 0x1f, false);
		sendControl(4);
		sendControl(1);
		out = newPdu(8, true);
		out.setLittleEndian16(0);
		out.setLittleEndian16(0);
		out.setLittleEndian16(3);
		out.setLittleEndian16(0x32);
		sendPdu(out, PDUTYPE_DATA, 0x27, true);
	}

	private void sendControl(int action) throws IOException, ConnectionException {
		PacketBuffer out = newPdu(8, true);
		out.setLittleEndian16(action);
		out.setLittleEndian16(0);
		out.setLittleEndian32(0);
		sendPdu(out, PDUTYPE_DATA, 0x14, false);
	}

	private void processData(PacketBuffer buf, int end, int[] reason) throws ConnectionException, CryptoException, ConnectionClosedException {
		buf.incrementPosition(8);
		int type = buf.get8();
		int compression = buf.get8();
		buf.getLittleEndian16();
		if ((compression & (MppcDecompressor.PACKET_COMPRESSED | MppcDecompressor.PACKET_FLUSHED)) != 0) {
			byte[] data = new byte[end - buf.position];
			buf.copyToByteArray(data, 0, buf.position, data.length);
			data = decompressor.decompress(data, compression);
			buf = new PacketBuffer(data.length);
			buf.copyFromByteArray(data, 0, data.length);
			buf.setPosition(0);
			end = data.length;
		}
		if (type == 0x02) {
			int updateType = buf.getLittleEndian16();
			if (updateType == 0) {
				buf.getLittleEndian16();
				int count = buf.getLittleEndian16();
				buf.getLittleEndian16();
				handler.handleOrder(buf, end, count);
			} else if (updateType == 1) {
				processBitmapUpdate(buf);
			} else if (updateType == 2) {
				processPaletteUpdate(buf);
			}
		} else if (type == 0x1b) {
			int messageType = buf.getLittleEndian16();
			buf.getLittleEndian16();
			if (messageType == 1) {
				if (buf.getLittleEndian32() == 0) {
					processNullPointer();
				}
			} else if (messageType == 6) {
				processColorPointer(buf);
			} else if (messageType == 7) {
				processCachedPointer(buf);
			}
		} else if (type == 0x2f) {
			reason[0] = buf.getLittleEndian32();
			Log.info("Error info " + reason[0]);
		}
	}

	/** A packet for a share control PDU (with a share data header when data is set). */
	private PacketBuffer newPdu(int size, boolean data) throws ConnectionException {
		PacketBuffer buf = security.newBuffer(size + (data ? 18 : 6));
		buf.setHeader(3);
		buf.incrementPosition(data ? 18 : 6);
		return buf;
	}

	private void sendPdu(PacketBuffer buf, int type, int dataType, boolean flush) throws IOException, ConnectionException {
		buf.markEnd();
		int length = buf.end - buf.getHeader(3);
		buf.setPosition(buf.getHeader(3));
		buf.setLittleEndian16(length);
		buf.setLittleEndian16(0x10 | type);
		buf.setLittleEndian16(mcs.userId + 1001);
		if (type == PDUTYPE_DATA) {
			buf.setLittleEndian32(shareId);
			buf.set8(0);
			buf.set8(1);
			buf.setLittleEndian16(length - 14);
			buf.set8(dataType);
			buf.set8(0);
			buf.setLittleEndian16(0);
		}
		buf.start = buf.getHeader(3);
		security.send(buf, 0, flush);
	}

	private void sendConfirmActive() throws IOException, ConnectionException {
		int flags = RdpConfig.orderFlags;
		PacketBuffer buf = newPdu(400, false);
		buf.setLittleEndian32(shareId);
		buf.setLittleEndian16(0x3ea);
		buf.setLittleEndian16(6);
		int lengthAt = buf.position;
		buf.setLittleEndian16(0);
		buf.set8('M');
		buf.set8('S');
		buf.set8('T');
		buf.set8('S');
		buf.set8('C');
		buf.set8(0);
		int capsStart = buf.position;
		buf.setLittleEndian16(12);
		buf.setLittleEndian16(0);
		// General: fast-path output, long credentials, no bitmap compression header
		capability(buf, 1, 24);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(3);
		buf.setLittleEndian16(0x200);
		buf.setLittleEndian16(0);
		buf.setLittleEndian16(0);
		buf.setLittleEndian16(((flags & ORDER_FLAG_STREAM) != 0 ? 1 : 0) | 0x0404);
		buf.incrementPosition(8);
		// Bitmap
		capability(buf, 2, 28);
		buf.setLittleEndian16(RdpConfig.colorDepth);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(RdpConfig.width);
		buf.setLittleEndian16(RdpConfig.height);
		buf.setLittleEndian16(0);
		buf.setLittleEndian16(0);
		buf.setLittleEndian16(1);
		buf.set8(0);
		buf.set8(0);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(0);
		// Order: negotiated support, zero bounds deltas, colour indices
		capability(buf, 3, 88);
		buf.incrementPosition(20);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(20);
		buf.setLittleEndian16(0);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(0);
		buf.setLittleEndian16(0x2a);
		int support = buf.position;
		if ((flags & ORDER_FLAG_PRIMARY) != 0) {
			int[] orders = OrderDecoder.SUPPORTED;
			for (int i = 0; i < orders.length; i++) {
				buf.data[support + orders[i]] = 1;
			}
		}
		buf.setPosition(support + 32);
		buf.incrementPosition(8);
		buf.setLittleEndian32(230400);
		buf.incrementPosition(4);
		buf.setLittleEndian16(1252);
		buf.setLittleEndian16(0);
		// Bitmap cache: three caches of 16x16, 32x32 and 64x64 cells
		capability(buf, 4, 40);
		buf.incrementPosition(24);
		boolean cache = (flags & ORDER_FLAG_CACHE) != 0 && RdpConfig.bitmapCacheEnabled;
		for (int i = 0; i < 3; i++) {
			buf.setLittleEndian16(cache ? OrderDecoder.CACHE_ENTRIES : 0);
			buf.setLittleEndian16(cache ? 256 << (2 * i) : 0);
		}
		// Control, activation, pointer (colour pointers), share
		capability(buf, 5, 12);
		buf.setLittleEndian32(0);
		buf.setLittleEndian16(2);
		buf.setLittleEndian16(2);
		capability(buf, 7, 12);
		buf.incrementPosition(8);
		// Without the optional pointerCacheSize the server sends colour pointers (24-bit).
		capability(buf, 8, 8);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(OrderDecoder.POINTER_ENTRIES);
		capability(buf, 9, 8);
		buf.setLittleEndian32(0);
		// Input: scancodes
		capability(buf, 13, 88);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(0);
		buf.setLittleEndian32(RdpConfig.keyboardLayout);
		buf.setLittleEndian32(4);
		buf.setLittleEndian32(0);
		buf.setLittleEndian32(12);
		buf.incrementPosition(64);
		// Font
		capability(buf, 14, 8);
		buf.setLittleEndian16(1);
		buf.setLittleEndian16(0);
		// Glyph cache: ten caches of 254 glyphs, glyph index orders
		capability(buf, 16, 52);
		for (int i = 0; i < 10; i++) {
			buf.setLittleEndian16(254);
			buf.setLittleEndian16(256);
		}
		buf.setLittleEndian32(0x01000100);
		buf.setLittleEndian16((flags & ORDER_FLAG_SECONDARY) != 0 ? 2 : 0);
		buf.setLittleEndian16(0);
		// Colour table cache
		capability(buf, 10, 8);
		buf.setLittleEndian32(6);
		int end = buf.position;
		buf.setPosition(lengthAt);
		buf.setLittleEndian16(end - capsStart);
		buf.setPosition(end);
		sendPdu(buf, PDUTYPE_CONFIRMACTIVE, 0, true);
	}

	private static void capability(PacketBuffer buf, int type, int length) {
		buf.setLittleEndian16(type);
		buf.setLittleEndian16(length);
	}

	/**
	 * Sends one input event (MS-RDPBCGR 2.2.8.1.1.3): for a key (type 4) p1 is the scancode, 0x80
	 * and up meaning an extended key; for the pointer (0x8001) p1 and p2 are the position.
	 * Without flush it goes out with the next flush.
	 */
	public final void sendInput(int time, int type, int flags, int p1, int p2, boolean flush) {
		try {
			PacketBuffer buf = newPdu(16, true);
			buf.setLittleEndian16(1);
			buf.setLittleEndian16(0);
			buf.setLittleEndian32(time);
			buf.setLittleEndian16(type);
			if (type == 4 && p1 >= 0x80) {
				flags |= 0x0100;
				p1 &= 0x7f;
			}
			buf.setLittleEndian16(flags);
			buf.setLittleEndian16(p1);
			buf.setLittleEndian16(p2);
			sendPdu(buf, PDUTYPE_DATA, 0x1c, flush);
		} catch (Exception e) {
			RdpServices.session.handleError(e);
		}
	}

	/** Bitmap update: rectangles of raw or RLE-compressed bottom-up rows. */
	public final void processBitmapUpdate(PacketBuffer buf) {
		RdpSurface surface = canvas.getSurface();
		int count = buf.getLittleEndian16();
		for (int i = 0; i < count; i++) {
			int left = buf.getLittleEndian16();
			int top = buf.getLittleEndian16();
			int right = buf.getLittleEndian16();
			int bottom = buf.getLittleEndian16();
			int width = buf.getLittleEndian16();
			int height = buf.getLittleEndian16();
			buf.getLittleEndian16();
			int flags = buf.getLittleEndian16();
			int length = buf.getLittleEndian16();
			if ((flags & 0x0401) == 0x0001) {
				buf.incrementPosition(8);
				length -= 8;
			}
			byte[] data = (flags & 1) != 0 ? OrderDecoder.decompress(buf.data, buf.position, length, width, height)
					: OrderDecoder.flip(buf.data, buf.position, length / Math.max(height, 1), width, height);
			buf.incrementPosition(length);
			surface.setClip(left, top, right, bottom);
			surface.blt(left, top, width, height, 0xcc, data, width, 0, 0, 0, 0, null, 0, 0);
			surface.resetClip();
		}
		canvas.startOnce();
	}

	/** Palette update: RGB entries of the 8-bit colours. */
	public final void processPaletteUpdate(PacketBuffer buf) {
		buf.getLittleEndian16();
		int count = buf.getLittleEndian32();
		int[] palette = new int[256];
		for (int i = 0; i < count && i < 256; i++) {
			palette[i] = 0xff000000 | (buf.get8() << 16) | (buf.get8() << 8) | buf.get8();
		}
		canvas.getSurface().setPalette(palette);
	}

	private CursorImage[] pointers = new CursorImage[OrderDecoder.POINTER_ENTRIES];

	/** Hidden pointer. */
	public final void processNullPointer() {
		canvas.setCursorImage(new int[1], 1, 1, 0, 0);
		canvas.repaint();
	}

	/** Colour pointer: 24-bit XOR and 1-bit AND masks, bottom-up rows padded to two bytes. */
	public final void processColorPointer(PacketBuffer buf) {
		int index = buf.getLittleEndian16();
		int hotX = buf.getLittleEndian16();
		int hotY = buf.getLittleEndian16();
		int width = buf.getLittleEndian16();
		int height = buf.getLittleEndian16();
		int andLength = buf.getLittleEndian16();
		int xorLength = buf.getLittleEndian16();
		int xorStride = (width * 3 + 1) & ~1;
		int andStride = (width + 15) / 16 * 2;
		int andRow = (width + 7) / 8;
		byte[] xor = new byte[width * 3 * height];
		byte[] and = new byte[andRow * height];
		for (int row = 0; row < height; row++) {
			buf.copyToByteArray(xor, row * width * 3, buf.position + row * xorStride, width * 3);
			buf.copyToByteArray(and, row * andRow, buf.position + xorLength + row * andStride, andRow);
		}
		buf.incrementPosition(xorLength + andLength);
		CursorImage cursor = CursorImage.decode(hotX, hotY, width, height, and, xor);
		if (index < pointers.length) {
			pointers[index] = cursor;
		}
		canvas.setCursor(cursor);
		canvas.repaint();
	}

	/** Cached pointer. */
	public final void processCachedPointer(PacketBuffer buf) {
		int index = buf.getLittleEndian16();
		if (index < pointers.length) {
			canvas.setCursor(pointers[index]);
			canvas.repaint();
		}
	}
}
