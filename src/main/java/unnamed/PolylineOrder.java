/*
 * Holds one polyline order's fields; reset zeroes them and empties data.
 */
package unnamed;

/** Polyline order fields (MS-RDPEGDI 2.2.2.2.1.1.2.18). */
public class PolylineOrder {
	public int x, y, opcode, color, lines;
	public byte[] data = new byte[0];

	public void reset() {
		x = y = opcode = color = lines = 0;
		data = new byte[0];
	}
}
