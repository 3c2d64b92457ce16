package unnamed;

import java.io.IOException;

/**
 * A tunnel to one TCP port through an SSH server. The server's version line picks the protocol:
 * SSH-2 (RFC 4253, 4252, 4254) with a direct-tcpip channel, or SSH-1 with a port-open channel.
 * Everything runs on TerminalSession's receive thread, which is also the one that asks the user
 * through the SshAuthenticator. Tunnelled data goes to the listener's onTunnelData; write sends the
 * other way. columns is the window the client grants the channel; a tunnel has no terminal, so
 * rows is not used.
 */
public final class SshSession extends TerminalSession {
	private String remoteHost;
	private int remotePort;

	private Ssh2Transport ssh2;
	private PacketProtocol ssh1;
	/** Received bytes that do not yet make a whole line or packet. */
	private byte[] pending = new byte[0];

	private boolean triedPassword = false;
	private boolean triedKeyboard = false;
	/** SSH-1: how many SUCCESS or FAILURE answers have come since the session key was sent. */
	private int answers = 0;

	/** The server's number for the channel, once it is open. */
	private int channel = -1;
	private int localWindow;
	private int remoteWindow;
	private int remoteMaxPacket;

	public SshSession(String host, int port, String remoteHost, int remotePort, boolean keepAlive, int rows, int columns, SshAuthenticator listener, Transport2 transport) {
		super(host, port, rows, columns, keepAlive, defaultTerminalType, listener, transport);
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
	}

	public final void onData(byte[] bytes, int offset, int length) throws IOException {
		byte[] data = new byte[pending.length + length];
		System.arraycopy(pending, 0, data, 0, pending.length);
		System.arraycopy(bytes, offset, data, pending.length, length);
		pending = data;

		while (ssh1 == null && ssh2 == null) {
			int end = 0;
			while (end < pending.length && pending[end] != '\n')
				end++;
			if (end == pending.length)
				return;
			String line = new String(pending, 0, end).trim();
			data = new byte[pending.length - end - 1];
			System.arraycopy(pending, end + 1, data, 0, data.length);
			pending = data;
			// Lines before the version line are the server's to show, and are skipped.
			if (line.startsWith("SSH-"))
				listener.onStatus("Negotiating SSH keys...");
			if (line.startsWith("SSH-1.") && !line.startsWith("SSH-1.99")) {
				ssh1 = transport.createSsh1Protocol();
				transport.send("SSH-1.5-MobileDesktop\n".getBytes());
			} else if (line.startsWith("SSH-")) {
				ssh2 = transport.createCodec();
				ssh2.serverVersion = line;
				transport.send((ssh2.clientVersion + "\r\n").getBytes());
				sendPacket(ssh2.buildKexInit());
			}
		}

		while (isConnected()) {
			Object[] packet = ssh1 != null ? ssh1.decodePacket(pending) : ssh2.decodePacket(pending);
			if (packet == null)
				return;
			pending = (byte[]) packet[2];
			int type = ((Byte) packet[0]).byteValue() & 0xff;
			if (ssh1 != null)
				handleSsh1(type, (byte[]) packet[1]);
			else
				handleSsh2(type, (byte[]) packet[1]);
		}
	}

	private void handleSsh2(int type, byte[] payload) throws IOException {
		DataReader reader = new DataReader(payload);
		DataWriter reply;
		switch (type) {
		case 1: // DISCONNECT
			reader.readInt();
			fail(reader.readString());
			break;
		case 20: // KEXINIT
			byte[] kexInit = new byte[payload.length + 1];
			kexInit[0] = (byte) type;
			System.arraycopy(payload, 0, kexInit, 1, payload.length);
			byte[] dhInit = ssh2.buildKexDhInit(kexInit);
			if (dhInit == null)
				fail("The SSH server offers none of the supported algorithms");
			else
				sendPacket(dhInit);
			break;
		case 31: // KEXDH_REPLY
			byte[] hostKey = ssh2.readKexDhReply(payload);
			if (hostKey == null) {
				fail("The SSH server's host key signature is invalid");
			} else if (!listener.verifyHostKey(ssh2.describeKey(hostKey), hostKey)) {
				fail("Unknown host key");
			} else {
				sendPacket(new byte[] { 21 });
				ssh2.startEncryption(true);
			}
			break;
		case 21: // NEWKEYS
			ssh2.startEncryption(false);
			reply = message(5); // SERVICE_REQUEST
			reply.writeString("ssh-userauth");
			sendPacket(reply.toByteArray());
			break;
		case 6: // SERVICE_ACCEPT
			listener.onStatus("Authenticating SSH...");
			sendPacket(authRequest("none").toByteArray());
			break;
		case 51: // USERAUTH_FAILURE
			String methods = "," + reader.readString() + ",";
			if (!triedPassword && methods.indexOf(",password,") >= 0) {
				triedPassword = true;
				reply = authRequest("password");
				reply.writeBoolean(false);
				reply.writeString(listener.getPassword());
				sendPacket(reply.toByteArray());
			} else if (!triedKeyboard && methods.indexOf(",keyboard-interactive,") >= 0) {
				triedKeyboard = true;
				reply = authRequest("keyboard-interactive");
				reply.writeString("");
				reply.writeString("");
				sendPacket(reply.toByteArray());
			} else {
				fail("SSH authentication failed");
			}
			break;
		case 60: // USERAUTH_INFO_REQUEST
			String name = reader.readString();
			String instruction = reader.readString();
			reader.readString();
			String[] prompts = new String[reader.readInt()];
			boolean[] echo = new boolean[prompts.length];
			for (int i = 0; i < prompts.length; i++) {
				prompts[i] = reader.readString();
				echo[i] = reader.readBoolean();
			}
			// A request with no prompts only wants an empty answer.
			String[] responses = prompts.length > 0 ? listener.promptInfo(name, instruction, prompts, echo) : prompts;
			reply = message(61);
			reply.writeInt(prompts.length);
			for (int i = 0; i < prompts.length; i++)
				reply.writeString(responses[i]);
			sendPacket(reply.toByteArray());
			break;
		case 52: // USERAUTH_SUCCESS
			listener.onStatus("Opening SSH tunnel...");
			localWindow = columns;
			reply = message(90); // CHANNEL_OPEN
			reply.writeString("direct-tcpip");
			reply.writeInt(0);
			reply.writeInt(localWindow);
			reply.writeInt(columns);
			reply.writeString(remoteHost);
			reply.writeInt(remotePort);
			reply.writeString("127.0.0.1");
			reply.writeInt(0);
			sendPacket(reply.toByteArray());
			break;
		case 91: // CHANNEL_OPEN_CONFIRMATION
			reader.readInt();
			channel = reader.readInt();
			remoteWindow = reader.readInt();
			remoteMaxPacket = reader.readInt();
			listener.start();
			break;
		case 92: // CHANNEL_OPEN_FAILURE
			reader.readInt();
			reader.readInt();
			fail("The SSH server could not open the tunnel: " + reader.readString());
			break;
		case 93: // CHANNEL_WINDOW_ADJUST
			reader.readInt();
			synchronized (this) {
				remoteWindow += reader.readInt();
			}
			break;
		case 94: // CHANNEL_DATA
			reader.readInt();
			byte[] data = reader.readBytes();
			localWindow -= data.length;
			if (localWindow < columns / 2) {
				reply = message(93);
				reply.writeInt(channel);
				reply.writeInt(columns - localWindow);
				sendPacket(reply.toByteArray());
				localWindow = columns;
			}
			listener.onTunnelData(data);
			break;
		case 97: // CHANNEL_CLOSE
			fail("The tunnelled connection was closed");
			break;
		case 80: // GLOBAL_REQUEST
			reader.readString();
			if (reader.readBoolean())
				sendPacket(message(82).toByteArray());
			break;
		}
	}

	private void handleSsh1(int type, byte[] payload) throws IOException {
		DataReader reader = new DataReader(payload, true);
		DataWriter reply = new DataWriter();
		switch (type) {
		case 1: // MSG_DISCONNECT
			fail(reader.readString());
			break;
		case 2: // SMSG_PUBLIC_KEY
			String refused = ssh1.verifyHostKey(payload, listener);
			if (refused != null) {
				fail(refused);
			} else {
				sendPacket(3, ssh1.buildKeyExchange());
				ssh1.encrypted = true;
			}
			break;
		case 14: // SMSG_SUCCESS
		case 15: // SMSG_FAILURE
			if (answers == 0) {
				listener.onStatus("Authenticating SSH...");
				reply.writeString(listener.getUsername());
				sendPacket(4, reply.toByteArray()); // CMSG_USER
			} else if (type == 14) {
				listener.onStatus("Opening SSH tunnel...");
				// Ports are opened in the interactive session, which EXEC_SHELL starts.
				sendPacket(12, new byte[0]);
				reply.writeInt(0);
				reply.writeString(remoteHost);
				reply.writeInt(remotePort);
				sendPacket(29, reply.toByteArray()); // MSG_PORT_OPEN
			} else if (answers == 1) {
				reply.writeString(listener.getPassword());
				sendPacket(9, reply.toByteArray()); // CMSG_AUTH_PASSWORD
			} else {
				fail("SSH authentication failed");
			}
			answers++;
			break;
		case 21: // MSG_CHANNEL_OPEN_CONFIRMATION
			reader.readInt();
			channel = reader.readInt();
			listener.start();
			break;
		case 22: // MSG_CHANNEL_OPEN_FAILURE
			fail("The SSH server could not open the tunnel");
			break;
		case 23: // MSG_CHANNEL_DATA
			reader.readInt();
			listener.onTunnelData(reader.readBytes());
			break;
		case 24: // MSG_CHANNEL_CLOSE
			fail("The tunnelled connection was closed");
			break;
		}
	}

	/** An SSH-2 USERAUTH_REQUEST for the connection service, up to the method name. */
	private DataWriter authRequest(String method) {
		DataWriter request = message(50);
		request.writeString(listener.getUsername());
		request.writeString("ssh-connection");
		request.writeString(method);
		return request;
	}

	private static DataWriter message(int type) {
		DataWriter message = new DataWriter();
		message.writeByte((byte) type);
		return message;
	}

	/** Sends an SSH-2 message, its type in the first byte. */
	private synchronized void sendPacket(byte[] message) throws IOException {
		transport.send(ssh2.encodePacket(message));
	}

	/** Sends an SSH-1 message. */
	private synchronized void sendPacket(int type, byte[] payload) throws IOException {
		transport.send(ssh1.encodePacket(payload, (byte) type));
	}

	private void fail(String reason) {
		reportError(reason, new IOException(reason), 0);
	}

	/** Disconnecting (level 1) first closes the channel and tells the server why. */
	public void reportError(String reason, Exception exception, int level) {
		if ((level & 1) != 0 && isConnected()) {
			try {
				if (ssh1 != null) {
					DataWriter close = new DataWriter();
					close.writeInt(channel);
					if (channel >= 0)
						sendPacket(24, close.toByteArray()); // MSG_CHANNEL_CLOSE
					DataWriter bye = new DataWriter();
					bye.writeString("Disconnected by user");
					sendPacket(1, bye.toByteArray());
				} else if (ssh2 != null) {
					DataWriter close = message(97); // CHANNEL_CLOSE
					close.writeInt(channel);
					if (channel >= 0)
						sendPacket(close.toByteArray());
					DataWriter bye = message(1);
					bye.writeInt(11); // disconnected by application
					bye.writeString("Disconnected by user");
					bye.writeString("");
					sendPacket(bye.toByteArray());
				}
			} catch (IOException e) {
			}
		}
		super.reportError(reason, exception, level);
	}

	public final void sendKeepAlive() throws IOException {
		DataWriter ignore = ssh1 != null ? new DataWriter() : message(2);
		ignore.writeString("");
		if (ssh1 != null)
			sendPacket(32, ignore.toByteArray());
		else if (ssh2 != null)
			sendPacket(ignore.toByteArray());
	}

	/** Sends data into the tunnel, within the window and packet size the server allows. */
	public final void write(byte[] data) throws IOException {
		if (channel < 0)
			throw new IOException("The SSH tunnel is not open");
		for (int offset = 0; offset < data.length;) {
			int length = data.length - offset;
			synchronized (this) {
				while (ssh2 != null && remoteWindow <= 0) {
					if (!isConnected())
						throw new IOException("The SSH tunnel is closed");
					try {
						wait(100);
					} catch (InterruptedException e) {
					}
				}
				if (ssh2 != null)
					length = Math.min(length, Math.min(remoteWindow, remoteMaxPacket));
				byte[] chunk = new byte[length];
				System.arraycopy(data, offset, chunk, 0, length);
				DataWriter message = ssh1 != null ? new DataWriter() : message(94);
				message.writeInt(channel);
				message.writeBlock(chunk);
				if (ssh1 != null) {
					sendPacket(23, message.toByteArray());
				} else {
					remoteWindow -= length;
					sendPacket(message.toByteArray());
				}
			}
			offset += length;
		}
	}
}
