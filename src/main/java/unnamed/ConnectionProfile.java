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
	public String username, password, label;
	public int port, colorDepth, encoding, compression, jpegQuality,
			compressionLevel, proxyType;
	public int idleTimeout;
	public String gatewayHost, gatewayUser, gatewayPassword;
	public boolean shared, scaled;
	public int width, height;

	public ConnectionProfile() {
		name = "";
		host = "";
		port = 5900;
		username = "";
		password = "";
		colorDepth = 1;
		compression = 5;
		encoding = 1;
		jpegQuality = 1;
		compressionLevel = 0;
		shared = false;
		label = "";
		idleTimeout = 22;
		gatewayHost = "";
		gatewayUser = "";
		gatewayPassword = "";
		proxyType = 1;
		width = 640;
		height = 480;
		scaled = false;
	}

	public final String toString() {
		return name;
	}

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
			compression = dis.readInt();
			encoding = dis.readInt();
			jpegQuality = dis.readInt();
			compressionLevel = dis.readInt();
			username = dis.readUTF();
			shared = dis.readBoolean();
			label = dis.readUTF();
			idleTimeout = dis.readInt();
			gatewayHost = dis.readUTF();
			gatewayUser = dis.readUTF();
			gatewayPassword = dis.readUTF();
			proxyType = dis.readInt();
			scaled = dis.readBoolean();
			width = dis.readInt();
			height = dis.readInt();
		} catch (Exception ex) {
			Log.log(ex);
		}
	}

	public final byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(name);
			dos.writeUTF(host);
			dos.writeInt(port);
			dos.writeUTF(password);
			dos.writeInt(colorDepth);
			dos.writeInt(compression);
			dos.writeInt(encoding);
			dos.writeInt(jpegQuality);
			dos.writeInt(compressionLevel);
			dos.writeUTF(username);
			dos.writeBoolean(shared);
			dos.writeUTF(label);
			dos.writeInt(idleTimeout);
			dos.writeUTF(gatewayHost);
			dos.writeUTF(gatewayUser);
			dos.writeUTF(gatewayPassword);
			dos.writeInt(proxyType);
			dos.writeBoolean(scaled);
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
