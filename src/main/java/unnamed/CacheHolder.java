package unnamed;

/**
 * Holder class for a lazily-instantiated cache.
 */
public final class CacheHolder implements KeyTuple {
	private Cache cache;
	public KeyTuple delegate;

	public final Cache getCache() {
		if (cache == null)
			cache = new Cache();
		return cache;
	}
}
