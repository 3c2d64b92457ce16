package unnamed;

/** Placeholder until the RDP orders are written. */
public class OrderHandler {
	public void reset() {
	}
}
