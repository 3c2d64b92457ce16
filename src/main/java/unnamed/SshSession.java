package unnamed;

import java.io.IOException;

/** Placeholder until the SSH tunnel is written. */
public final class SshSession extends TerminalSession {
	public SshSession(String host, int port, String remoteHost, int remotePort, boolean keepAlive, int rows, int columns, SshAuthenticator listener, Transport2 transport) {
		super(host, port, rows, columns, keepAlive, defaultTerminalType, listener, transport);
	}

	public final void onData(byte[] bytes, int offset, int length) throws IOException {
		throw new IOException("SSH is not available yet");
	}

	public final void sendKeepAlive() throws IOException {
	}

	public final void write(byte[] data) throws IOException {
		throw new IOException("SSH is not available yet");
	}
}
