package unnamed;

/**
 * The static virtual channels the client asks for in its network data and joins after the two
 * fixed channels; the server's network data gives their ids. The client asks for none.
 */
public final class ChannelList {
	public int count = 0;
	public static int[] ids = new int[0];

	public static int channelIdAt(int index) {
		return ids[index];
	}
}
