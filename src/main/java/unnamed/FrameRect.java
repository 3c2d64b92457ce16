/*
 * Type with a single constructor taking pixel bytes and a rectangle's position and size.
 */
package unnamed;

public final class FrameRect {
	public FrameRect(byte[] pixels, int x, int y, int width, int height) {
	}
}
