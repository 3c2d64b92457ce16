package unnamed;

/** DstBlt order fields (MS-RDPEGDI 2.2.2.2.1.1.2.1), the base of PatBlt's. */
public class DstBltOrder {
	public int x, y, cx, cy, opcode;

	public void reset() {
		x = y = cx = cy = opcode = 0;
	}
}
