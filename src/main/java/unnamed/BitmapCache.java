package unnamed;

/** Placeholder until the RDP security layer is written. */
public final class BitmapCache {
	public final void parseConnectData(PacketBuffer buf) {}
}
