package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Canvas showing the remote screen through a Viewport. It maps phone keys and touches to remote
 * pointer coordinates and pushes pointer and view changes to the session from a polling thread.
 */
public abstract class RemoteDesktopCanvas extends Canvas implements CommandListener {
	/**
	 * The session currently associated with this desktop.
	 */
	public ScreenCallbacks session;
	/**
	 * The viewport.
	 */
	public Viewport viewport = null;
	/**
	 * The cursor image to draw.
	 */
	private CursorImage cursor = null;
	
	/**
	 * Pointer position in remote-screen pixels, not phone pixels. Always kept within
	 * 0..viewport.width and 0..viewport.height by moveView.
	 */
	public int pointerX = 0;
	public int pointerY = 0;
	/**
	 * Set by every moveView call. It picks the key-repeat step size and holds back pointer sends
	 * in startSession until input pauses.
	 */
	public long lastInputTime = 0;
	/**
	 * Set only when moveView actually changes the offset. It controls how long the overview stays
	 * visible and holds back viewport sends in startSession.
	 */
	public long lastScrollTime = 0;
	public int lastViewX = 0;
	public int lastViewY = 0;
	public int lastPointerX = 0;
	public int lastPointerY = 0;
	/**
	 * Only 1 and 2 are reachable from the menu, because the zoom commands toggle between them.
	 */
	public int zoomLevel = 1;
	private Command disconnectCommand;
	private Command keyboardCommand;
	private Command zoomInCommand;
	private Command zoomOutCommand;
	private Command ctrlAltDelCommand;
	private Command extrasCommand;
	private Command fullScreenCommand;
	private Command fullScreenOffCommand;
	private Command dataUsageCommand;
	private Command helpCommand;
	
	/**
	 * The loading screen shown while waiting for the session.
	 */
	public LoadingScreen loadingScreen;

	/**
	 * Create the desktop for this session.
	 * @param session
	 */
	public RemoteDesktopCanvas(ScreenCallbacks session) {
		this.session = session;
		
		// If the image fails to load, cursor stays null; paint then skips drawing it.
		try {
			Image img = Image.createImage("/img/pointer.png");
			setCursor(new CursorImage(img, 0, 0));
		} catch (Exception e) {
			Log.debug("Failed to load default cursor");
		}
		
		loadingScreen = new LoadingScreen(new CancelListener() {
			public void onCancel(Displayable d) {
				// Back button pressed
				RemoteDesktopCanvas.this.session.disconnect();
				MobileDesktop.showDesktop();
			}
		});

		keyboardCommand = new Command("Keyboard", Command.SCREEN, 1);
		this.addCommand(keyboardCommand);
		
		disconnectCommand = new Command("Disconnect", Command.CANCEL, 2);
		this.addCommand(disconnectCommand);

		ctrlAltDelCommand = new Command("CTRL+ALT+DEL", Command.SCREEN, 3);
		this.addCommand(ctrlAltDelCommand);

		extrasCommand = new Command("Show Extras", Command.SCREEN, 5);
		this.addCommand(extrasCommand);

		zoomOutCommand = new Command("Zoom Out", Command.SCREEN, 4);
		this.addCommand(zoomOutCommand);

		// Not added here because zoomLevel starts at 1, where only Zoom Out is offered. It shares
		// priority 4 with Zoom Out since only one of the two is ever shown.
		zoomInCommand = new Command("Zoom In", Command.SCREEN, 4);

		dataUsageCommand = new Command("Data Usage", Command.SCREEN, 6);
		this.addCommand(dataUsageCommand);

		fullScreenCommand = new Command("Full Screen", Command.SCREEN, 7);
		this.addCommand(fullScreenCommand);

		// Added only after full screen is turned on. It takes the place of fullScreenCommand at
		// the same priority.
		fullScreenOffCommand = new Command("Full Screen Off", Command.SCREEN, 7);
		
		helpCommand = new Command("Help", Command.HELP, 8);
		this.addCommand(helpCommand);
		this.setCommandListener(this);
	}

	/**
	 * Called when the view change size. This requests the viewport to refresh itself. 
	 */
	public void sizeChanged(int w, int h) {
		if (viewport != null) {
			viewport.setSize(getWidth(), getHeight());
		}
	}

	/**
	 * Called by a session once, right after it creates this canvas and before its first status.
	 * Nothing more is needed then: the constructor has readied the loading screen, and the
	 * viewport comes once the session knows the remote size.
	 */
	public final void init() {
	}

	/**
	 * Called when the server asks for a password and none was given: the session cannot go on.
	 */
	public final void showPasswordPrompt() {
		showDisconnected("A password is required to connect to this server!", true);
		session.disconnect();
	}

	/**
	 * Push this canvas to the phone's screen.
	 */
	public final void show() {
		MobileDesktop.showDisplayable(this);
	}

	/**
	 * Show the loading screen.
	 * @param message The message to show.
	 */
	public final void showLoading(String message) {
		loadingScreen.setMessage(message);
		MobileDesktop.showDisplayable(loadingScreen);
		loadingScreen.startAnimation();
	}

	/**
	 * Disconnect the current session.
	 */
	public final void disconnect() {
		// The home screen is shown before the session is closed.
		MobileDesktop.showDesktop();
		session.disconnect();
	}

	/**
	 * Scroll to a particular X/Y location.
	 * @param x X location
	 * @param y Y location
	 */
	public final void scrollTo(int x, int y) {
		viewport.scrollTo(x, y);
	}

	/**
	 * Change the zoom level.
	 * @param newZoom The new zoom level.
	 * @param x X location.
	 * @param y Y location.
	 */
	public final void setZoom(int newZoom, int x, int y) {
		if (zoomLevel != newZoom) {
			zoomLevel = newZoom;

			// At zoom 1 the menu offers Zoom Out; at any other level it offers Zoom In.
			this.addCommand((newZoom == 1) ? zoomOutCommand : zoomInCommand);
			this.removeCommand((newZoom == 1) ? zoomInCommand : zoomOutCommand);
			if (viewport != null)
				viewport.setScaleOffset(newZoom, x, y);
		}
	}

	public final int getViewWidth() {
		return viewport.width;
	}

	public final int getViewHeight() {
		return viewport.height;
	}

	/**
	 * Remote pixels covered horizontally. For example, a 240-wide screen at zoom 2 covers 480
	 * remote pixels.
	 */
	public final int getViewportWidth() {
		return getWidth() * zoomLevel;
	}

	public final int getViewportHeight() {
		return getHeight() * zoomLevel;
	}

	/**
	 * Called when a command is selected.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == disconnectCommand) {
			confirmDisconnect();
		} else if ((c == zoomInCommand) || (c == zoomOutCommand)) {
			// Both zoom commands toggle: 2 goes to 1 and 1 goes to 2. The change runs on a new
			// thread so the command callback returns at once.
			if (zoomLevel > 1) {
				final RemoteDesktopCanvas form = this;
				final int zoom = zoomLevel - 1;
				Thread t = new Thread(new Runnable() {
					private int level;

					{
						this.level = zoom;
					}

					public void run() {
						Log.debug("Changing zoom level");
						try {
							// Set before the clamps below, so getViewportWidth and
							// getViewportHeight already use the new size.
							zoomLevel = level;

							// First the offset is moved so the pointer and cursor lie inside the
							// new viewport. The remote edge clamp comes after, so it wins if the
							// two disagree.
							if (viewport.offsetX > pointerX)
								viewport.offsetX = pointerX;
							if (viewport.offsetY > pointerY)
								viewport.offsetY = pointerY;
							if (pointerX + cursor.width > viewport.offsetX + getViewportWidth()) 
								viewport.offsetX = (pointerX + cursor.width - getViewportWidth());
							if (pointerY + cursor.height > viewport.offsetY + getViewportHeight())
								viewport.offsetY = (pointerY + cursor.height - getViewportHeight());

							if (viewport.offsetX + getViewportWidth() > viewport.width)
								viewport.offsetX = viewport.width - getViewportWidth();
							if (viewport.offsetY + getViewportHeight() > viewport.height)
								viewport.offsetY = viewport.height - getViewportHeight();

							viewport.setScaleOffset(level, viewport.offsetX, viewport.offsetY);
							form.repaint();
							session.refreshScreen();
						} catch (Exception e) {
							Log.error(e);
						}
						
						// Runs even if the try block failed, so the menu matches whatever
						// zoomLevel ended up as.
						form.addCommand((zoomLevel == 1) ? zoomOutCommand : zoomInCommand);
						form.removeCommand((zoomLevel == 1) ? zoomInCommand : zoomOutCommand);
						Log.debug("Done change zoom level");
					}
				});

				t.start();
			} else {
				final RemoteDesktopCanvas form = this;
				final int zoom = zoomLevel + 1;
				Thread t = new Thread(new Runnable() {
					private int level;

					{
						this.level = zoom;
					}

					public void run() {
						Log.debug("Changing zoom level");
						try {
							zoomLevel = level;

							if (viewport.offsetX > pointerX)
								viewport.offsetX = pointerX;
							if (viewport.offsetY > pointerY)
								viewport.offsetY = pointerY;
							if (pointerX + cursor.width > viewport.offsetX + getViewportWidth())
								viewport.offsetX = (pointerX + cursor.width - getViewportWidth());
							if (pointerY + cursor.height > viewport.offsetY + getViewportHeight())
								viewport.offsetY = (pointerY + cursor.height - getViewportHeight());

							if (viewport.offsetX + getViewportWidth() > viewport.width)
								viewport.offsetX = viewport.width - getViewportWidth();
							if (viewport.offsetY + getViewportHeight() > viewport.height)
								viewport.offsetY = viewport.height - getViewportHeight();

							viewport.setScaleOffset(level, viewport.offsetX, viewport.offsetY);
							form.repaint();
							session.refreshScreen();
						} catch (Exception e) {
							Log.error(e);
						}
						
						form.addCommand((zoomLevel == 1) ? zoomOutCommand : zoomInCommand);
						form.removeCommand((zoomLevel == 1) ? zoomInCommand : zoomOutCommand);
						Log.debug("Done change zoom level");
					}
				});

				t.start();
			}
		}
		else if (c == keyboardCommand) {
			showTextEntry();
		}
		else if (c == ctrlAltDelCommand) {
			sendCtrlAltDel();
		}
		else if (c == extrasCommand) {
			showExtras();
		}
		else if (c == dataUsageCommand) {
			showDataUsage();
		}
		else if (c == fullScreenCommand) {
			setFullScreenMode(true);
			removeCommand(fullScreenCommand);
			addCommand(fullScreenOffCommand);
			removeCommand(disconnectCommand);
			// Commands are compared by identity, so the field must point at the replacement
			// instance. In full screen the command is a SCREEN type; otherwise it is CANCEL.
			disconnectCommand = new Command("Disconnect", Command.SCREEN, 2);
			addCommand(disconnectCommand);
		}
		else if (c == fullScreenOffCommand) {
			setFullScreenMode(false);
			removeCommand(fullScreenOffCommand);
			addCommand(fullScreenCommand);
			removeCommand(disconnectCommand);
			disconnectCommand = new Command("Disconnect", Command.CANCEL, 2);
			addCommand(disconnectCommand);
		}
		else if(c == helpCommand){
			this.showHelp();
		}
	}
	public final void showHelp() {
		Form f = new Form("Mobile Desktop Help");
		f.append("To send keystrokes, press the keys on the keyboard or click 'Keyboard' on the menu." +
					"\n\nTo send commands not found on the keyboard, press 'Show Extras' on the menu." +
					"\n\nMove the stick in order to move the mouse." +
					"\n\nClick the stick to send a Left Click, or select the 'Show Extras' menu." +
					"\n\nTo zoom out and see a larger portion of the screen, click 'Zoom Out' on the menu." +
					"\n\nTo zoom in and see more detail, click 'Zoom In' on the menu." +
					"\n\nTo disconnect from the server, click 'Disconnect' on the menu." 
				);
		f.addCommand(new Command("Close",Command.CANCEL, 1));
		f.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				// Back button pressed.
				MobileDesktop.showDisplayable(RemoteDesktopCanvas.this);
			}
		});

		MobileDesktop.showDisplayable(f);

	}
	/**
	 * Show the data usage dialog.
	 */
	public final void showDataUsage() {
		Alert a = new Alert("Mobile Desktop", "Data usage: " + formatBytes(session.getDataUsage()), null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		MobileDesktop.showDisplayable(a);
	}

	/**
	 * Each unit is chosen below 10000 of itself and shown truncated. For example, 9999 gives "9999
	 * bytes", 10000 gives "9 KB", 10000000 gives "9 MB" and 10000000000 gives "9 GB".
	 * 1024*1024*1024 is 2^30, which still fits in an int.
	 */
	public static String formatBytes(long bytes) {
		if (bytes < 10000)
			return "" + bytes + " bytes";
		if (bytes < 10000000)
			return "" + (bytes / 1024) + " KB";
		if (bytes < 10000000000L)
			return "" + (bytes / (1024 * 1024)) + " MB";
		return "" + (bytes / (1024 * 1024 * 1024)) + " GB";
	}

	/**
	 * Show a confirmation dialog asking the user if they want to disconnect.
	 */
	private void confirmDisconnect() {
		// When the session is not connected this does nothing, and the canvas stays shown.
		if (session.isConnected()) {
			MobileDesktop.showDisplayable(new ConfirmAlert(
					"Are you sure you want to disconnect?") {
				public void onYes() {
					session.disconnect();
					MobileDesktop.showDesktop();
				}

				public void onNo() {
					MobileDesktop.showDisplayable(RemoteDesktopCanvas.this);
				}
			});
		}
	}

	/**
	 * Prompt the user for a string to send to the server.
	 */
	private void showTextEntry() {
		MobileDesktop.showDisplayable(new TextEntryScreen());
	}

	/**
	 * Send a Ctrl+Alt+Del sequence to the server.
	 */
	private void sendCtrlAltDel() {
		session.sendCtrlAltDel();
	}

	abstract public Integer[] getExtraKeys();

	/**
	 * Show the extras menu.
	 */
	private void showExtras() {
		String[] extras = new String[] { 
				"Left Click", "Right Click", "Dbl Click", "Ctrl +", "Alt +", 
				"Esc", "Tab", "Ins", "Home", "End", "PgUp", "PgDn", "Up", "Down",
				"Left", "Right", "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8",
				"F9", "F10", "F11", "F12" };
		Integer[] extraKeys = getExtraKeys();
		MobileDesktop.showDisplayable(new SelectionList(extras, extraKeys,
				MobileDesktop.getAppDisplay(),
				new CancelListener() {
					public void onCancel(Displayable s) {
						SelectionList list = ((SelectionList) s);

						Integer selectedExtra = (Integer) list.result;
						// The canvas is shown first, so a KeyEntryScreen chosen below ends up on
						// top of it. A null selection just returns to the canvas.
						MobileDesktop.showDisplayable(RemoteDesktopCanvas.this);
						if (selectedExtra != null) {
							int action = selectedExtra.intValue();
							// Negative codes are special actions: -2, -3 and -4 are clicks, -5
							// opens the ALT prompt and -6 opens the CTRL prompt. Any other value
							// is sent as a key code.
							if (action == -2)
								session.leftClick();
							else if (action == -3)
								session.rightClick();
							else if (action == -4)
								session.doubleClick();
							else if (action == -6)
								MobileDesktop.showDisplayable(new KeyEntryScreen(false));
							else if (action == -5)
								MobileDesktop.showDisplayable(new KeyEntryScreen(true));
							else
								sendKey(action);
						}
					}
				}));
	}

	/**
	 * Send a key to the server.
	 * @param key The code to send.
	 */
	public void sendKey(int key) {
		session.sendKey(key);
	}

	/**
	 * Set the cursor image.
	 * @param cursor
	 */
	public final void setCursor(CursorImage cursor) {
		// A null argument keeps the current cursor.
		if (cursor != null)
			this.cursor = cursor;
	}

	/**
	 * Set the cursor image.
	 * @param pixels
	 */
	public final void setCursorImage(int[] pixels, int width, int height, int hotX, int hotY) {
		// An empty pixel array keeps the current cursor.
		if (pixels.length > 0)
			this.cursor = new CursorImage(pixels, hotX, hotY, width, height);
	}

	/**
	 * Called when a key is held down. This handles moving the viewport up/down/left/right.
	 */
	public void keyRepeated(int k) {
		if ((getGameAction(k) == Canvas.UP) ||
			(getGameAction(k) == Canvas.DOWN) ||
			(getGameAction(k) == Canvas.LEFT) ||
			(getGameAction(k) == Canvas.RIGHT)) {

			// A held key moves 30 remote pixels per repeat, scaled by zoom.
			moveView(getGameAction(k), 30 * zoomLevel);
		}
	}

	/**
	 * Called when a key is released. This keeps track of the modifier state.
	 */
	public void keyReleased(int keyCode) {
		if (keyCode ==KEYCODE_QWERTY_ALT) {
			// Any release of this key clears the modifier, so translateKey goes back to the
			// unshifted rows of keyMap.
			modifierState = 0;
		}
	}

	private int modifierState = 0;
	private final int KEYCODE_QWERTY_ALT = -50;

	/**
	 * Called when a key is pressed.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode == KEYCODE_QWERTY_ALT) {
			modifierState = 1;
		}

		long time = System.currentTimeMillis();
		Log.debug("time:" + (time - lastInputTime));
		Log.debug("keyCode:" + keyCode);
		int actionCode = getGameAction(keyCode);
		Log.debug("gameAction:" + actionCode);

		// Translated codes from 1 to 127 go straight to the session. Everything else is treated as
		// navigation, fire or a special key.
		keyCode = translateKey(keyCode);
		if ((keyCode > 0) && (keyCode < 128)) {
			// Normal keyCode
			session.sendKey(keyCode);
		} else {
			// User pressed a control key (move left/right/up/down/accept)
			if ((actionCode == Canvas.UP) || (actionCode == Canvas.DOWN) || (actionCode == Canvas.LEFT) || (actionCode == Canvas.RIGHT)) {
				// The step grows with press rate, measured from the last moveView. At zoom 2,
				// presses under 200 ms apart move 40 pixels, under 400 ms move 20, and slower
				// presses move 2.
				if (time - lastInputTime < 200) {
					// More than 5 keypresses per second
					moveView(actionCode, 20 * zoomLevel);
				} else if (time - lastInputTime < 400) {
					// between 2.5 and 5 keypresses per second 
					moveView(actionCode, 10 * zoomLevel);
				} else {
					// fewer than 2.5 keypresses per second
					moveView(actionCode, 1 * zoomLevel);
				}
			} else if (actionCode == Canvas.FIRE) {
				// Send left click
				session.leftClick();
			} else if (keyCode == -8) {
				// Backspace
				session.sendKey(8);
			} else {
				session.sendKey(keyCode);
			}
		}
	}

	/**
	 * Move the view either up/down/left/right
	 * @param direction
	 * @param distance
	 */
	private void moveView(int direction, int distance) {
		if (direction == Canvas.UP) {
			pointerY -= (distance);
		} else if (direction == Canvas.DOWN) {
			pointerY += (distance);
		} else if (direction == Canvas.LEFT) {
			pointerX -= (distance);
		} else if (direction == Canvas.RIGHT) {
			pointerX += (distance);
		}

		// The pointer may sit exactly on viewport.width or viewport.height; the clamp is inclusive.
		if (pointerY < 0) {
			pointerY = 0;
		} else if (pointerY > viewport.height) {
			pointerY = viewport.height;
		}

		if (pointerX < 0) {
			pointerX = 0;
		} else if (pointerX > viewport.width) {
			pointerX = viewport.width;
		}

		int newOffsetX = viewport.offsetX;
		int newOffsetY = viewport.offsetY;

		// Only scroll along an axis when the remote screen is larger than the visible area.
		if (viewport.width > viewport.getScaledWidth()) {
			// Here the cursor is sized in remote pixels (width times zoom). The right edge of the
			// cursor must stay inside the viewport, the pointer must not be left of the offset,
			// and the viewport must not pass the remote edge. The last rule is checked last, so it
			// wins.
			if ((pointerX - newOffsetX) + cursor.width * zoomLevel > getViewportWidth()) {
				newOffsetX = (pointerX - getViewportWidth()) + cursor.width * zoomLevel;
			}
			if (pointerX < newOffsetX) {
				newOffsetX = pointerX;
			}
			if (newOffsetX + getViewportWidth() > viewport.width) {
				newOffsetX = viewport.width - getViewportWidth();
			}
		}
		if (viewport.height > viewport.getScaledHeight()) {
			if ((pointerY - newOffsetY) + cursor.height * zoomLevel > getViewportHeight())
				newOffsetY = (pointerY - getViewportHeight()) + cursor.height * zoomLevel;
			if (pointerY < newOffsetY)
				newOffsetY = pointerY;
			if (newOffsetY + getViewportHeight() > viewport.height)
				newOffsetY = viewport.height - getViewportHeight();
		}

		// lastScrollTime changes only on a real scroll, so key presses at an edge neither show the
		// overview nor trigger a viewport send.
		if ((newOffsetY != viewport.offsetY) || (newOffsetX != viewport.offsetX)) {
			lastScrollTime = System.currentTimeMillis();
			viewport.scrollTo(newOffsetX, newOffsetY);
		}
		lastInputTime = System.currentTimeMillis();
		repaint();
	}

	/**
	 * Called when the pointer/touchscreen is pressed.
	 */
	public void pointerPressed(int x, int y) {
		// Phone pixels are scaled by zoom and shifted by the offset. For example, at zoom 2 with
		// offsetX 100, x=30 gives pointerX 160. The click goes out before the new position is
		// sent, since position sends wait in startSession.
		pointerX = (x * zoomLevel + viewport.offsetX);
		pointerY = (y * zoomLevel + viewport.offsetY);
		session.leftClick();
		repaint();
	}

	/**
	 * Called when the pointer/touchscreen is dragged.
	 */
	public void pointerDragged(int x, int y) {
		pointerX = (x * zoomLevel + viewport.offsetX);
		pointerY = (y * zoomLevel + viewport.offsetY);
		repaint();
	}

	/**
	 * Called when the pointer/touchscreen is released.
	 */
	public void pointerReleased(int x, int y) {
		pointerX = (x * zoomLevel + viewport.offsetX);
		pointerY = (y * zoomLevel + viewport.offsetY);
		repaint();
	}

	/**
	 * Called when the viewport needs to be repainted. This draws the viewport image, the cursor, and the scrollbar.
	 */
	public void paint(Graphics g) {
		if (viewport != null) {
			viewport.draw(g);
			if (cursor != null) {
				// The inverse of the pointer mapping, minus the hotspot. For example, (160-100)/2
				// - hotX gives 30 - hotX.
				int cursorX = ((pointerX - viewport.offsetX) / zoomLevel) - cursor.hotX;
				int cursorY = ((pointerY - viewport.offsetY) / zoomLevel) - cursor.hotY;
				g.drawImage(cursor.image, cursorX, cursorY, 
						Graphics.TOP | Graphics.LEFT);
			}
			// The overview stays up for 3000 ms after the last scroll.
			if (lastScrollTime + 3000 > System.currentTimeMillis())
				drawOverview(g);
		}
	}

	/**
	 * Draw the scrollbar on the viewport screen. This shows the position of the viewport in relation to the entire view of the server's screen.
	 * @param g
	 */
	private void drawOverview(Graphics g) {
		int startX = getWidth() - 110;
		int startY = 10;
		// Both axes are scaled by viewport.width, so the frame is 100 wide and keeps the aspect
		// ratio. For example, a 1024x768 remote gives a 100x75 frame. A 480x640 viewport then
		// draws as 46x62.
		fillColorRect(g, 0x77040499, startX, startY, 100, ((viewport.height * 100) / viewport.width));

		fillColorRect(g, 0x77F6FF00, (startX + ((viewport.offsetX * 100) / viewport.width)), (startY + ((viewport.offsetY * 100) / viewport.width)), ((getViewportWidth() * 100) / viewport.width), ((getViewportHeight() * 100) / viewport.width));
	}

	private static void fillColorRect(Graphics g, int color, int x, int y, int width, int height) {
		// The buffer is rebuilt on every call. The top byte of color is alpha, and
		// processAlpha=true blends it over the screen.
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = color;
		}
		g.drawRGB(pixels, 0, width, x, y, width, height, true);
	}

	/**
	 * Called when the session is ended. This shows a dialog to the user.
	 * @param message The message to display to the user.
	 * @param showConfirm Whether closing the dialog leaves this screen.
	 */
	public final void showDisconnected(String message, boolean showConfirm) {
		final String msg = message;
		final boolean showC = showConfirm;
		MobileDesktop.runOnUiThread(new Runnable() {
			private boolean exitOnClose = false;
			private String text;

			{
				this.text = msg;
				this.exitOnClose = showC;
			}

			public void run() {
				Alert a = new Alert("Disconnected", text, null, AlertType.WARNING);
				a.setTimeout(Alert.FOREVER);
				// Only when showConfirm is set does OK lead home.
				a.addCommand(new Command("OK", Command.OK, 1));
				if (exitOnClose) {
					a.setCommandListener(new CommandListener() {
						public void commandAction(Command c, Displayable d) {
							// Back button pressed.
							MobileDesktop.showDesktop();
						}
					});
				}
				MobileDesktop.showDisplayable(a);
			}
		}); 
	}

	/**
	 * Start the session. This shows the desktop and keeps sending pointer and viewport changes to the server.
	 */
	public final void startSession() {
		this.show();
		loadingScreen.stopAnimation();
		// Polls every 100 ms until the session disconnects. A change is sent only after input or
		// scrolling has been quiet for 800 ms, so a burst of moves ends in a single send of the
		// final position.
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (session.isConnected()) {
					if (((lastPointerX != pointerX) || (lastPointerY != pointerY)) && lastInputTime + 800 < System.currentTimeMillis()) {
						lastPointerX = pointerX;
						lastPointerY = pointerY;
						session.sendPointerPosition();
					}

					if (((lastViewX != viewport.offsetX) || (lastViewY != viewport.offsetY)) && lastScrollTime + 800 < System.currentTimeMillis()) {
						lastViewX = viewport.offsetX;
						lastViewY = viewport.offsetY;
						session.sendViewportPosition();
					}
					try {
						Thread.sleep(100);
					} catch (Exception ex) {
					}
				}
			}
		});

		t.start();
	}
	
	final class TextEntryScreen extends TextBox implements CommandListener {
		private Command sendCommand;
		private Command sendEnterCommand;
		private Command cancelCommand;

		public TextEntryScreen() {
			// Text is limited to 2000 characters. Cancel sends nothing and just returns to the
			// canvas.
			super("Enter text:", "", 2000, TextField.ANY);

			sendCommand = new Command("Send", Command.OK, 1);
			this.addCommand(sendCommand);

			sendEnterCommand = new Command("Send+Enter", Command.OK, 2);
			this.addCommand(sendEnterCommand);

			cancelCommand = new Command("Cancel", Command.CANCEL, 3);
			this.addCommand(cancelCommand);
			this.setCommandListener(this);
		}

		public void commandAction(Command c, Displayable d) {
			if (c == sendCommand) {
				session.sendText(this.getString());
			} else if (c == sendEnterCommand) {
				session.sendText(this.getString() + "\n");
			}
			MobileDesktop.showDisplayable(RemoteDesktopCanvas.this);
		}
	}

	final class KeyEntryScreen extends TextBox implements CommandListener {
		private boolean withAlt = true;
		private Command sendCommand;
		private Command cancelCommand;

		public KeyEntryScreen(boolean withAlt) {
			// The box holds a single character. Send with an empty box sends nothing.
			super(withAlt ? "Enter key to send with ALT" : "Enter key to send with CTRL", "", 1, TextField.ANY);
			this.withAlt = withAlt;

			sendCommand = new Command("Send", Command.OK, 1);
			this.addCommand(sendCommand);

			cancelCommand = new Command("Cancel", Command.CANCEL, 3);
			this.addCommand(cancelCommand);
			this.setCommandListener(this);
		}

		public void commandAction(Command c, Displayable d) {
			if ((c == sendCommand) && (this.getString().length() > 0)) {
				if (withAlt)
					session.sendAltKey(this.getString().charAt(0));
				else
					session.sendCtrlKey(this.getString().charAt(0));
			}
			MobileDesktop.showDisplayable(RemoteDesktopCanvas.this);
		}
	}
	
	/**
	 * Each row holds the incoming key code, the code to send, and the modifierState the row needs.
	 * The same incoming code may appear in more than one row, told apart by the third column.
	 */
	private static final int[][] keyMap = new int[][]{
		{49, 114, 0},
		{50, 116, 0},
		{51, 121, 0},
		{42, 117, 0},
		
		{52, 102, 0},
		{53, 103, 0},
		{54, 104, 0},
		{35, 106, 0}, /* # */
		
		{55, 118, 0},
		{56, 98, 0},
		{57, 110, 0},
		{48, 109, 0}, /* 0 */
		
		{33, 82, 1},  /* ! */
		{34, 84, 1},  /* " */
		{163, 89, 1}, /* <Pound sign> */
		{42, 85, 1},  /* * */
		
		{36, 70, 1},  /* $ */
		{8364, 71, 1},  /* <Euro> U+20AC */
		{37, 72, 1},  /* % */
		{126, 74, 1},  /* ~ */
		
		{38, 86, 1},  /* & */
		{40, 78, 1},  /* ( */
		{41, 77, 1},  /* ) */
		
		{128, 52, 0},  /* <Currency Symbol> */
		{94, 53, 0},  /* ^ */
		{95, 54, 0},  /* _ */
		{91, 57, 0},  /* [ */
		{93, 48, 0},  /* ] */
		 
	};
	
	/**
	 * Evaluated once when the class loads. Both substrings must appear in the
	 * microedition.platform property.
	 */
	private static final boolean isNokiaE61= (System.getProperty("microedition.platform").indexOf("NokiaE61")>=0)
	    && (System.getProperty("microedition.platform").indexOf("610.04.04")>=0);
	
	/**
	 * When the platform check is false, key codes pass through unchanged. Otherwise the first row
	 * matching both the code and the current modifierState wins. A code with no match is returned
	 * unchanged.
	 */
	private int translateKey(int keyValue) {
	    if(!isNokiaE61)
	    	return keyValue;
	    for(int i=0;i<keyMap.length;i++){
	    	if(keyMap[i][0]==keyValue && keyMap[i][2]==modifierState)
	    			return keyMap[i][1];
	    }
	    return keyValue;
	}
}
