package unnamed;

public final class Counters {
	public int bytesSent = 0;
	public int bytesReceived = 0;
	public int packetsSent = 0;
	public int packetsReceived = 0;
	public byte flags = 0;
	
	public final void reset() {
		bytesSent = 0;
		bytesReceived = 0;
		packetsSent = 0;
		packetsReceived = 0;
		flags = 0;
	}
}
