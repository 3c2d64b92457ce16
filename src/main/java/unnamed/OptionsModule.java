package unnamed;

/** Placeholder until the RDP orders are written. */
public class OptionsModule {
	public void reset() {
	}
}
