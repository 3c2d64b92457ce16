package unnamed;

public final class ResettableCounters extends CryptoContext {
    public int primary;

    public int secondary;

    public ResettableCounters() {
        primary = 0;
        secondary = 0;
    }

    /**
     * Clears both counters after the parent state is reset.
     */
    public final void reset() {
        super.reset();
        primary = 0;
        secondary = 0;
    }
}
