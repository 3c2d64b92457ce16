package unnamed;

/** Placeholder until the RDP layers are written. */
public abstract class OrderLayer {
	public static final int LOGON_AUTO = 0x8;
	public static final int LOGON_WITH_USER = 0;
	public static final int LOGON_WITH_PASSWORD = 0;
	public static final int LOGON_CREDENTIALS = 0;
	public static final int ORDER_FLAG_CACHE = 0;
	public static final int ORDER_FLAG_STREAM = 0;
	public static final int ORDER_FLAG_SECONDARY = 0;
	public static final int ORDER_FLAG_ALTSEC = 0;
	public static final int ORDER_FLAG_PRIMARY = 0;

	public Handler handler;
	public Decompressor decompressor;

	public static class Handler { public void handleOrder(PacketBuffer p, int end, int flags) {} }
	public static class Decompressor { public void decompress(byte[] d) {} }

	public OrderLayer(ChannelList channels) {
		RdpServices.channels = new McsConnection(channels);
	}

	public final void connect(String username, String server, int flags, String domain, String password, String command, String directory) throws Exception {
		RdpServices.channels.connect(server, RdpConfig.port, new PacketBuffer(0));
	}
	public final void disconnect() {}
	public final void waitForScreen(boolean[] deactivated, int[] reason) {}
	public final void sendInput(int time, int type, int flags, int p1, int p2, boolean flush) {}
	public final void setSurface(ViewerCanvas canvas) {}
	public final void processCmdOrder(PacketBuffer p) {}
	public final void processRawOrder(PacketBuffer p) {}
	public final void processPersistentOrder() {}
	public final void processThreeOrder(PacketBuffer p) {}
	public final void processThreeColorOrder(PacketBuffer p) {}
}
