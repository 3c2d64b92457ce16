package unnamed;

/** The bounds of the primary orders (MS-RDPEGDI 2.2.2.2.1.1.1.1): inclusive edges. */
public class Bounds {
	public int left, top, right, bottom;

	public void reset() {
		left = top = right = bottom = 0;
	}
}
