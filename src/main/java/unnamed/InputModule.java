package unnamed;

/** Placeholder until the RDP orders are written. */
public class InputModule {
	public void reset() {
	}
}
