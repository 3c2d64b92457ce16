package unnamed;

import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * RDP's transport: X.224 (ISO 8073 class 0) in TPKTs (RFC 1006) over a socket. A packet starting
 * with a byte other than the TPKT version 3 is a fast-path update, handed to the order processor.
 */
public final class Transport {
	/** TPKT header (4) and X.224 data header (3) in front of every slow-path packet. */
	private static final int HEADER = 7;

	private StreamConnection connection;
	private CountingInputStream input;
	private AutoFlushOutputStream output;

	public final void connect(String host, int port) throws IOException, ConnectionException {
		connection = (StreamConnection) Connector.open(ErrorMessages.text("socket://" + host + ":" + port), Connector.READ_WRITE);
		input = new CountingInputStream(connection.openInputStream(), input);
		output = new AutoFlushOutputStream(connection.openOutputStream(), output);
		// Connection Request: length indicator, CR code, destination and source reference, class 0
		PacketBuffer buf = new PacketBuffer(11);
		writeTpkt(buf, 11);
		buf.set8(6);
		buf.set8(0xe0);
		buf.setBigEndian16(0);
		buf.setBigEndian16(0);
		buf.set8(0);
		write(buf, true);
		buf = readTpkt();
		buf.incrementPosition(4);
		buf.get8();
		if (buf.get8() != 0xd0) {
			throw new ConnectionException("Expected X.224 connection confirm");
		}
	}

	public final void disconnect() {
		try {
			if (output != null) {
				output.flushBuffer();
			}
		} catch (IOException e) {
		}
		try {
			if (connection != null) {
				connection.close();
			}
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		} catch (Exception e) {
		}
	}

	/** A packet with room for the transport header in front; the position is at the payload. */
	public static PacketBuffer allocate(int size) {
		PacketBuffer buf = new PacketBuffer(size + HEADER);
		buf.setPosition(HEADER);
		buf.start = HEADER;
		return buf;
	}

	private static void writeTpkt(PacketBuffer buf, int length) {
		buf.setPosition(0);
		buf.set8(3);
		buf.set8(0);
		buf.setBigEndian16(length);
	}

	/** Sends a packet up to its end and flushes at once. */
	public final void send(PacketBuffer buf) throws IOException {
		sendData(buf, true);
	}

	/** Sends a packet up to its end; without flush it goes out with the next flush or pause. */
	public final void sendData(PacketBuffer buf, boolean flush) throws IOException {
		writeTpkt(buf, buf.end);
		buf.set8(2);
		buf.set8(0xf0);
		buf.set8(0x80);
		write(buf, flush);
	}

	private void write(PacketBuffer buf, boolean flush) throws IOException {
		synchronized (output) {
			output.write(buf.data, 0, buf.end);
		}
		if (flush) {
			output.flush();
		}
	}

	private void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = input.read(b, off, len);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
			len -= n;
		}
	}

	private PacketBuffer readTpkt() throws IOException, ConnectionException {
		byte[] head = new byte[4];
		readFully(head, 0, 4);
		if (head[0] != 3) {
			throw new ConnectionException("Expected a TPKT, got " + head[0]);
		}
		int length = ((head[2] & 0xff) << 8) | (head[3] & 0xff);
		if (length < 4) {
			throw new ConnectionException("Bad TPKT length " + length);
		}
		PacketBuffer buf = new PacketBuffer(length);
		System.arraycopy(head, 0, buf.data, 0, 4);
		readFully(buf.data, 4, length - 4);
		return buf;
	}

	/**
	 * Returns the next slow-path packet with the position at its payload. Fast-path updates that
	 * come before it are decrypted where the server encrypted them and processed on the way.
	 */
	public final PacketBuffer receive() throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
		while (true) {
			int first = input.read();
			if (first < 0) {
				throw new EOFException();
			}
			if (first == 3) {
				byte[] head = new byte[3];
				readFully(head, 0, 3);
				int length = ((head[1] & 0xff) << 8) | (head[2] & 0xff);
				if (length < HEADER) {
					throw new ConnectionException("Bad TPKT length " + length);
				}
				PacketBuffer buf = new PacketBuffer(length);
				buf.data[0] = 3;
				System.arraycopy(head, 0, buf.data, 1, 3);
				readFully(buf.data, 4, length - 4);
				buf.setPosition(4);
				int li = buf.get8();
				if (buf.get8() != 0xf0) {
					throw new ConnectionException("Expected X.224 data");
				}
				buf.setPosition(5 + li);
				buf.start = buf.position;
				return buf;
			}
			// Fast-path output: header byte, then a one- or two-byte length of the whole PDU.
			int length = input.read();
			int headerSize = 2;
			if ((length & 0x80) != 0) {
				length = ((length & 0x7f) << 8) | input.read();
				headerSize = 3;
			}
			if (length < headerSize) {
				throw new ConnectionException("Bad fast-path length " + length);
			}
			PacketBuffer buf = new PacketBuffer(length);
			readFully(buf.data, headerSize, length - headerSize);
			buf.setPosition(headerSize);
			if ((first & 0x80) != 0) {
				buf.incrementPosition(8);
				RdpServices.security.decrypt(buf, buf.position, length - buf.position);
			}
			buf.start = buf.position;
			RdpServices.orders.processOrders(buf, false);
		}
	}

	public final void flush() throws IOException {
		output.flush();
	}

	/** Bytes received and sent on this connection. */
	public final long getBytesTransferred() {
		return (input == null ? 0 : input.bytesRead) + (output == null ? 0 : output.bytesWritten);
	}
}
