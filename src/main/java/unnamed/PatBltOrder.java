package unnamed;

public class PatBltOrder extends DstBltOrder {
	public byte backColor = 0;
	public byte foreColor = 0;

	public Brush brush = null;
	
	public PatBltOrder() {
		brush = new Brush();
	}
	
	/**
	 * The parent fields are cleared first, then the colours and the brush.
	 */
	public void reset() {
		super.reset();
		
		backColor = foreColor = 0;
		brush.reset();		
	}
}
