package unnamed;

/** Placeholder until the RDP channels are written. */
public final class ChannelList {
	public int count = 0;
	public static int channelIdAt(int index) { return 0; }
}
