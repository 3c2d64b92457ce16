/*
 * A ScrBlt record whose reset only delegates to ScrBltOrder.
 */
package unnamed;

public final class MemBltOrder extends ScrBltOrder {
	public final void reset() {
		super.reset();
	}
}
