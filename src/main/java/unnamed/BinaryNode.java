/*
 * Holds a FlagBase flag plus left and right Bitmap references.
 */
package unnamed;

/**
* Node class
* 
*/
public class BinaryNode extends FlagBase {
	public Bitmap left;
	public Bitmap right;

	public BinaryNode(boolean f, Bitmap l, Bitmap r) {
		super(f);
		left = l;
		right = r;
	}
}
