package unnamed;

import java.io.IOException;

/** Placeholder until the RDP transport is written. */
public final class Transport {
	public final void connect(String host, int port) throws IOException { throw new IOException("RDP is not available yet"); }
	public final void disconnect() {}
	public static PacketBuffer allocate(int size) { return new PacketBuffer(size); }
	public final void send(PacketBuffer buf) throws IOException {}
	public final void sendData(PacketBuffer buf, boolean flush) throws IOException {}
	public final PacketBuffer receive() throws IOException { return null; }
	public final void flush() throws IOException {}
	public final long getTimestamp() { return 0; }
}
