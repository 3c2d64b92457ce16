/*
 * The object is reused across orders, and reset zeroes all ten fields between them.
 */
package unnamed;

/** LineTo order fields (MS-RDPEGDI 2.2.2.2.1.1.2.11). */
public class LineToOrder {
	public int mixMode, startX, startY, endX, endY, backColor, opcode, penStyle, penWidth, penColor;

	public void reset() {
		mixMode = startX = startY = endX = endY = backColor = opcode = penStyle = penWidth = penColor = 0;
	}
}
