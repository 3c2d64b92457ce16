/*
 * Adds primary and secondary fields to the inherited order; both start at 0 and reset clears them.
 */
package unnamed;

public final class TriBltOrder extends PatBltOrder {
    public int primary;

    public int secondary;

    public TriBltOrder() {
        primary = 0;
        secondary = 0;
    }

    public final void reset() {
        super.reset();
        primary = 0;
        secondary = 0;
    }
}
