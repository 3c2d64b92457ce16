/*
 * Base type implementing KeyTuple whose constructor takes a flag and keeps no state.
 */
package unnamed;

public class FlagBase implements KeyTuple {
	public FlagBase(boolean flag) {}
}
