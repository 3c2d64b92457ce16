package unnamed;

public final class Brush {
	public int xOrigin;
	public int yOrigin;
	public int style;
	public byte pattern[];
	
	public Brush() {
		xOrigin = 0;
		yOrigin = 0;
		style = 0;
		pattern = new byte[8];
	}
	
	public final void reset() {
		xOrigin = 0;
		yOrigin = 0;
		style = 0;
		// A new 8-byte pattern is allocated rather than zeroing the old one, so earlier references
		// to pattern keep their old contents.
		pattern = new byte[8];
	}
}
