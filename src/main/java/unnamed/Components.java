/*
 * Holds one reusable instance of each drawing-order record, plus a bounds record and an order-type
 * code. The constructor creates every record once, and resetAll resets each one in place, so
 * callers can keep references to them from one order to the next.
 */
package unnamed;

/**
 * <p>Title: Components</p>
 * <p>Description: Internal module container</p>
 */

public final class Components {
	
	/**
	 * Order type code; resetAll leaves it unchanged.
	 */
	public int orderType = 0;
	
	public Bounds bounds = null;
	public DstBltOrder dstBlt = null;
	public PatBltOrder patBlt = null;
	public ScrBltOrder scrBlt = null;
	public LineToOrder lineTo = null;
	public OpaqueRectOrder opaqueRect = null;
	public SaveBitmapOrder saveBitmap = null;
	public MemBltOrder memBlt = null;
	public TriBltOrder triBlt = null;
	public PolylineOrder polyline = null;
	public GlyphIndexOrder glyphIndex = null;
	
	public Components() {
		bounds = new Bounds();
		dstBlt = new DstBltOrder();
		patBlt = new PatBltOrder();
		scrBlt = new ScrBltOrder();
		lineTo = new LineToOrder();
		opaqueRect = new OpaqueRectOrder();
		saveBitmap = new SaveBitmapOrder();
		memBlt = new MemBltOrder();
		triBlt = new TriBltOrder();
		
		/* Options */
		polyline = new PolylineOrder();
		
		/* Session */
		glyphIndex = new GlyphIndexOrder();
	}
	
	/**
	 * Resets the records in place rather than replacing them, so references held elsewhere stay
	 * valid.
	 */
	public void resetAll() {
		bounds.reset();
		dstBlt.reset();
		patBlt.reset();
		scrBlt.reset();
		lineTo.reset();
		opaqueRect.reset();
		saveBitmap.reset();
		memBlt.reset();
		triBlt.reset();
		polyline.reset();
		glyphIndex.reset();
	}
}
