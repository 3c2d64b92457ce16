/*
 * The object is reused across orders, with reset clearing every field between them.
 */
package unnamed;

/** GlyphIndex order fields (MS-RDPEGDI 2.2.2.2.1.1.2.13): Bk and Op rectangles, inclusive. */
public class GlyphIndexOrder {
	public int font, flags, charInc, opRedundant, backColor, foreColor;
	public int bkLeft, bkTop, bkRight, bkBottom, opLeft, opTop, opRight, opBottom;
	public int x, y;
	public byte[] text = new byte[0];

	public void reset() {
		font = flags = charInc = opRedundant = backColor = foreColor = 0;
		bkLeft = bkTop = bkRight = bkBottom = opLeft = opTop = opRight = opBottom = x = y = 0;
		// A fresh empty array leaves any earlier reference to text holding its bytes.
		text = new byte[0];
	}
}
