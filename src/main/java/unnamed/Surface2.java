package unnamed;

/** Placeholder until the RDP drawing surface is written. */
public final class Surface2 extends Viewport {
	public Surface2(int width, int height, int screenWidth, int screenHeight) {
		super(width, height, screenWidth, screenHeight);
	}
}
