package unnamed;

/** ScrBlt order fields (MS-RDPEGDI 2.2.2.2.1.1.2.7) after DstBlt's; MemBlt adds the cache entry. */
public class ScrBltOrder extends DstBltOrder {
	public int srcX, srcY;
	public int cacheId, cacheIndex;

	public void reset() {
		super.reset();
		srcX = srcY = cacheId = cacheIndex = 0;
	}
}
