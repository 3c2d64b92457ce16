/*
 * Holds the last decoded opaque rectangle fields; reset zeroes all five.
 */
package unnamed;

public final class OpaqueRectOrder {
	public int x = 0;
	public int y = 0;
	public int cx = 0;
	public int cy = 0;
	public byte color = 0;
	
	public final void reset() {
		x = 0;
		y = 0;
		cx = 0;
		cy = 0;
		color = 0;
	}
}
