package unnamed;

/** Placeholder until the RDP orders are written. */
public class DisplayModule {
	public void reset() {
	}
}
