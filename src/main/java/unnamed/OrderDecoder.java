package unnamed;

public final class OrderDecoder {
	public static final int[] SUPPORTED = {};
	public static final int CACHE_ENTRIES = 600;
	public static final int POINTER_ENTRIES = 32;

	public final void handleOrder(PacketBuffer buf, int end, int count) {
		RdpServices.input.startOnce();
	}
}
