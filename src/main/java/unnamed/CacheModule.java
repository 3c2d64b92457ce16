package unnamed;

/** Placeholder until the RDP orders are written. */
public class CacheModule {
	public void reset() {
	}
}
