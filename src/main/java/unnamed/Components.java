package unnamed;

/**
 * <p>Title: Components</p>
 * <p>Description: Internal module container</p>
 */

public final class Components {
	
	public int state = 0;
	
	public CacheModule cache = null;
	public InputModule input = null;
	public CryptoContext encodings = null;
	public DisplayModule display = null;
	public RectModule rects = null;
	public Counters clipboard = null;
	public OrderHandler pointer = null;
	public CursorModule cursor = null;
	public ResettableCounters colorMap = null;
	public OptionsModule options = null;
	public SessionModule session = null;
	
	public Components() {
		cache = new CacheModule();
		input = new InputModule();
		encodings = new CryptoContext();
		display = new DisplayModule();
		rects = new RectModule();
		clipboard = new Counters();
		pointer = new OrderHandler();
		cursor = new CursorModule();
		colorMap = new ResettableCounters();
		
		/* Options */
		options = new OptionsModule();
		
		/* Session */
		session = new SessionModule();
	}
	
	public void resetAll() {
		cache.reset();
		input.reset();
		encodings.reset();
		display.reset();
		rects.reset();
		clipboard.reset();
		pointer.reset();
		cursor.reset();
		colorMap.reset();
		options.reset();
		session.reset();
	}
}
