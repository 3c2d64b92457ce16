/*
 * Holds one connection's settings as public fields and converts them to and from a byte array with
 * DataOutputStream and DataInputStream. fromBytes reads the fields in exactly the order toBytes
 * writes them, so adding, removing or reordering a field means changing both methods together, or
 * arrays stored earlier will be misread. The constructor sets the defaults, which fromBytes then
 * overwrites one field at a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Describes options specific to a VNC connection
 * 
 */
public final class ConnectionProfile {
	public String name, host;
	public String username, password, sshHost;
	public int port, colorDepth, zoom, encoding, initialView,
			protocol, proxyType;
	public int sshPort;
	public String sshUsername, sshPassword, domain;
	public boolean sshTunnel, console;
	public int width, height;

	public ConnectionProfile() {
		name = "";
		host = "";
		port = 5900;
		username = "";
		password = "";
		colorDepth = 1;
		encoding = 5;
		zoom = 1;
		initialView = 1;
		protocol = 0;
		sshTunnel = false;
		sshHost = "";
		sshPort = 22;
		sshUsername = "";
		sshPassword = "";
		domain = "";
		proxyType = 1;
		width = 640;
		height = 480;
		console = false;
	}

	public final String toString() {
		return name;
	}

	/**
	 * A null array leaves every field unchanged. A short or corrupt array is logged; fields read
	 * before the failure keep their new values and the rest keep their previous ones.
	 */
	public final void fromBytes(byte[] bytes) {
		if (bytes == null)
			return;

		try {
			DataInputStream dis = new DataInputStream(
					new ByteArrayInputStream(bytes));
			name = dis.readUTF();
			host = dis.readUTF();
			port = dis.readInt();
			password = dis.readUTF();
			colorDepth = dis.readInt();
			encoding = dis.readInt();
			zoom = dis.readInt();
			initialView = dis.readInt();
			protocol = dis.readInt();
			username = dis.readUTF();
			sshTunnel = dis.readBoolean();
			sshHost = dis.readUTF();
			sshPort = dis.readInt();
			sshUsername = dis.readUTF();
			sshPassword = dis.readUTF();
			domain = dis.readUTF();
			proxyType = dis.readInt();
			console = dis.readBoolean();
			width = dis.readInt();
			height = dis.readInt();
		} catch (Exception ex) {
			Log.log(ex);
		}
	}

	/**
	 * Returns null if writing fails, for example when a String field is null or its encoded form
	 * exceeds the 65535-byte limit of writeUTF.
	 */
	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(name);
			dos.writeUTF(host);
			dos.writeInt(port);
			dos.writeUTF(password);
			dos.writeInt(colorDepth);
			dos.writeInt(encoding);
			dos.writeInt(zoom);
			dos.writeInt(initialView);
			dos.writeInt(protocol);
			dos.writeUTF(username);
			dos.writeBoolean(sshTunnel);
			dos.writeUTF(sshHost);
			dos.writeInt(sshPort);
			dos.writeUTF(sshUsername);
			dos.writeUTF(sshPassword);
			dos.writeUTF(domain);
			dos.writeInt(proxyType);
			dos.writeBoolean(console);
			dos.writeInt(width);
			dos.writeInt(height);
			dos.flush();

			return bos.toByteArray();
		} catch (Exception ex) {
			Log.log(ex);
			return null;
		}
	}
}
