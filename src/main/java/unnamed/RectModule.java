package unnamed;

/** Placeholder until the RDP orders are written. */
public class RectModule {
	public void reset() {
	}
}
