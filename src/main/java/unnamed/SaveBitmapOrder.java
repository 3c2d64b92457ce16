package unnamed;

/** SaveBitmap order fields (MS-RDPEGDI 2.2.2.2.1.1.2.12): inclusive edges. */
public class SaveBitmapOrder {
	public int offset, left, top, right, bottom, action;

	public void reset() {
		offset = left = top = right = bottom = action = 0;
	}
}
