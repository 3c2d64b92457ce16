/*
 * Adds to the remote desktop canvas a background thread that repaints while the viewport is dirty,
 * a fixed list of extra key codes, a one-time session start, and RDP-typed access to the session
 * and viewport.
 */
package unnamed;

public final class ViewerCanvas extends RemoteDesktopCanvas {
	private boolean started = false;

	public ViewerCanvas(final ScreenCallbacks callbacks) {
		super(callbacks);

		// Polls every 50 ms while nothing is dirty and waits 200 ms after each repaint. It stops
		// once RdpServices.session is null; exceptions, interrupts included, are swallowed and the
		// loop goes on.
		Thread thread = new Thread(new Runnable() {
			public final void run() {
				while (RdpServices.session != null) {
					try {
						if (viewport == null || !viewport.dirty)
							Thread.sleep(50);
						else {
							repaint();
							Thread.sleep(200);
						}
					} catch (Exception ex) {
						// ignore
					}
				}
			}
		});
		thread.start();
	}

	public final Integer[] getExtraKeys() {
		return new Integer[] { new Integer(-2), new Integer(-3),
				new Integer(-4), new Integer(-6), new Integer(-5),

				// keyboard scan codes
				new Integer(1), new Integer(15), new Integer(210),
				new Integer(199), new Integer(207), new Integer(201),
				new Integer(209), new Integer(200), new Integer(208),
				new Integer(203), new Integer(205),

				new Integer(59), new Integer(60), new Integer(61),
				new Integer(62), new Integer(63), new Integer(64),
				new Integer(65), new Integer(66), new Integer(67),
				new Integer(68), new Integer(87), new Integer(88) };
	}

	public final void sendKey(int code) {
		((RdpSession) session).sendUnmappedKey(code);
	}

	/**
	 * The started flag makes repeated calls start the session only once.
	 */
	public final void startOnce() {
		if (!started) {
			started = true;
			startSession();
		}
	}

	public final RdpSurface getSurface() {
		return (RdpSurface) viewport;
	}
}
