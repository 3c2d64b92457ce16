package unnamed;

public final class CursorModule extends DisplayModule {
	public final void reset() {
		super.reset();
	}
}
