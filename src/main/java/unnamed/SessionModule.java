package unnamed;

/** Placeholder until the RDP orders are written. */
public class SessionModule {
	public void reset() {
	}
}
