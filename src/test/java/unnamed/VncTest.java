/*
 * Runs the client against x11vnc on the X display :5 through the Phone harness, and checks each
 * result on the X side: a screenshot taken with ImageMagick's import, the pointer position from
 * xdotool, raw input events from xinput, keycodes from xmodmap, and files that typed shell
 * commands make. SshTunnelTest and VncDecodingTest reuse profile and shellReady. The methods run
 * in name order and each ends by disconnecting, so the next starts from the connection list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * VNC connections to x11vnc on the X display :5 (port 5905 asks for the password "secret", 5906
 * for none), run as a user runs them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VncTest {
	/**
	 * Each profile gets a name from System.nanoTime so repeated connections don't share one, and
	 * protocol is 0 in every profile.
	 */
	static ConnectionProfile profile(int port, String password, int encoding, int zoom, int view) {
		ConnectionProfile p = new ConnectionProfile();
		p.name = "vnc" + System.nanoTime();
		p.host = "127.0.0.1";
		p.port = port;
		p.password = password;
		p.protocol = 0;
		p.encoding = encoding;
		p.zoom = zoom;
		p.initialView = view;
		return p;
	}

	static VncScreen desktop() throws Exception {
		return (VncScreen) Phone.waitFor(VncScreen.class);
	}

	/** Share of the remote pixels that differ from the X display by more than the 8-bit palette allows. */
	static double mismatch(Viewport v) throws Exception {
		// import writes the root window of :5 as PNG to its standard output, which ImageIO reads
		// straight from the process.
		BufferedImage shot = ImageIO.read(new ProcessBuilder("import", "-display", ":5", "-window", "root", "png:-").start().getInputStream());
		int bad = 0;
		for (int y = 0; y < v.height; y++) {
			for (int x = 0; x < v.width; x++) {
				// a is the colour the phone holds for the pixel's palette index and b the X
				// display's; a pixel counts once if any of the three 8-bit channels differs by
				// more than 64, so 0x40 against 0x81 counts.
				int a = v.palette[v.pixels[y][x] & 0xff], b = shot.getRGB(x, y);
				for (int shift = 0; shift < 24; shift += 8) {
					if (Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff)) > 64) {
						bad++;
						break;
					}
				}
			}
		}
		// The share is over the whole viewport; the tests accept under 1%.
		return bad / (double) (v.width * v.height);
	}

	/**
	 * Waits until the shell in the xterm on :5 reads a line (readline takes its terminal out of
	 * canonical mode), then empties the whole line through the session: Ctrl+E, then Ctrl+U.
	 */
	static void shellReady(ScreenCallbacks session) throws Exception {
		// pgrep -o picks the oldest xterm, and ps lists the terminal of the processes it started,
		// the shell, such as pts/N.
		String tty = "/dev/" + RdpConnectTest.run("ps -o tty= --ppid $(pgrep -o -x xterm)").trim();
		// -icanon shows in stty's output only while readline has the terminal out of canonical
		// mode, that is while the shell waits for a line.
		assertTrue("the xterm's shell reads a line", RdpConnectTest.waitUntil("stty -a -F " + tty, "-icanon"));
		session.sendCtrlKey('e');
		session.sendCtrlKey('u');
	}

	/** Waits for the file that a command typed into the xterm on :5 makes. */
	static void waitForFile(String file) throws Exception {
		// Polls up to 100 times, 100 ms apart, about ten seconds.
		for (int i = 0; i < 100 && !new File(file).exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue("typed keys reached the xterm", new File(file).exists());
	}

	/** Runs a command in the xterm on :5 by typing it through the session, and waits for its file. */
	static void typeAndWait(ScreenCallbacks session, String file) throws Exception {
		shellReady(session);
		// Deleting first keeps a file from an earlier run from passing the wait.
		new File(file).delete();
		session.sendText("touch " + file + "\n");
		waitForFile(file);
	}

	/** Input events the X display :5 receives, as xinput reports them. */
	static final class XEvents {
		private final Process process;
		/**
		 * Filled by the reader thread and read by the test thread, so both sides lock on it.
		 */
		private final StringBuffer seen = new StringBuffer();

		XEvents() throws Exception {
			// test-xi2 --root reports the root window's XI2 events; merging stderr leaves one
			// stream to drain.
			ProcessBuilder xinput = new ProcessBuilder("xinput", "test-xi2", "--root").redirectErrorStream(true);
			xinput.environment().put("DISPLAY", ":5");
			process = xinput.start();
			process.getOutputStream().close();
			final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			new Thread(new Runnable() {
				public void run() {
					try {
						String type = null;
						for (String line; (line = in.readLine()) != null;) {
							if (line.startsWith("EVENT type")) {
								// The type sits between the parentheses of an EVENT type line,
								// such as RawKeyPress.
								type = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
							} else if (line.trim().startsWith("detail:") && type != null && type.startsWith("Raw")) {
								synchronized (seen) {
									// substring(8) drops "detail: ", so an entry reads like
									// RawKeyPress 37; only Raw events are kept, and clearing type
									// takes one detail per event.
									seen.append(type).append(' ').append(line.trim().substring(8)).append('\n');
								}
								type = null;
							}
						}
					} catch (Exception e) {
					}
				}
			}).start();
			// Gives xinput half a second to start listening before the test sends input.
			Thread.sleep(500);
		}

		/** Waits for the events, in this order with others between, and stops watching. */
		void expect(String events) throws Exception {
			// Up to 5 s; destroying the process ends its output, and the reader thread with it.
			for (int i = 0; i < 50 && !seen(events); i++) {
				Thread.sleep(100);
			}
			process.destroy();
			assertTrue("expected\n" + events + "in\n" + text(), seen(events));
		}

		private boolean seen(String events) {
			String text = text();
			int from = 0;
			// Each line of events ends in a newline and is searched for from where the previous
			// one matched plus its length, so "A\nB\n" needs B after A, with any events between.
			for (int start = 0, end; (end = events.indexOf('\n', start)) > 0; start = end + 1) {
				int at = text.indexOf(events.substring(start, end + 1), from);
				if (at < 0) {
					return false;
				}
				from = at + end + 1 - start;
			}
			return true;
		}

		String text() {
			synchronized (seen) {
				return seen.toString();
			}
		}
	}

	/** The X keycode of a keysym name on :5. */
	static int keycode(String keysym) throws Exception {
		Process p = new ProcessBuilder("xmodmap", "-display", ":5", "-pke").start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null;) {
			// A space is appended so a keysym that ends the line still matches; only the first
			// keysym after "=" matches.
			if ((line + " ").indexOf("= " + keysym + " ") >= 0) {
				// "keycode" and its space take 8 characters, so in "keycode  37 = Control_L" the
				// text up to "=" trims to 37.
				return Integer.parseInt(line.substring(8, line.indexOf('=')).trim());
			}
		}
		throw new AssertionError("no keycode for " + keysym);
	}

	@Test
	public void a_eachPreferredEncodingShowsTheDesktop() throws Exception {
		// The log line that each encoding 0 to 2 leaves when it decodes, as the client writes it.
		String[] decoders = { "doing decodeZlib", "Doing decodeHextile", "doing decodeRaw" };
		for (int encoding = 0; encoding < 3; encoding++) {
			Phone.connect(profile(5906, "", encoding, 1, 0));
			VncScreen screen = desktop();
			assertTrue(Log.buffer.toString().indexOf(decoders[encoding]) >= 0);
			assertTrue(mismatch(screen.viewport) < 0.01);
			Phone.disconnect(screen);
		}
	}

	@Test
	public void b_connectOnceOpensTheChosenViewAndZoom() throws Exception {
		// Pairs of zoom level and view choice.
		int[][] cases = { { 1, 1 }, { 2, 2 } };
		for (int i = 0; i < cases.length; i++) {
			Phone.press(Phone.list(), "New");
			ConnectionEditForm form = (ConnectionEditForm) Phone.waitFor(ConnectionEditForm.class);
			((ChoiceGroup) Phone.field(form, "protocolField")).setSelectedIndex(1, true);
			// Choosing protocol index 1 rebuilds the form; waits until it holds 9 items so the
			// named fields exist.
			while (form.size() != 9) {
				Thread.sleep(20);
			}
			((TextField) Phone.field(form, "hostField")).setString("127.0.0.1");
			((TextField) Phone.field(form, "portField")).setString("5906");
			((ChoiceGroup) Phone.field(form, "zoomChoice")).setSelectedIndex(cases[i][0] - 1, true);
			((ChoiceGroup) Phone.field(form, "viewChoice")).setSelectedIndex(cases[i][1], true);
			Phone.press(form, "Connect Once");
			VncScreen screen = desktop();
			int w = screen.getViewportWidth(), h = screen.getViewportHeight();
			assertEquals(cases[i][0], screen.zoomLevel);
			// At zoom 1 Zoom Out is offered, at 2 Zoom In.
			assertNotNull(Phone.command(screen, cases[i][0] == 1 ? "Zoom Out" : "Zoom In"));
			// View 1 centres the viewport on the 800x600 desktop, so a 240-pixel width gives
			// (800-240)/2 = 280; view 2 puts it at x 0 and y 600 minus its height.
			if (cases[i][1] == 1) {
				assertEquals((800 - w) / 2, screen.viewport.offsetX);
				assertEquals((600 - h) / 2, screen.viewport.offsetY);
			} else {
				assertEquals(0, screen.viewport.offsetX);
				assertEquals(600 - h, screen.viewport.offsetY);
			}
			// The pointer starts in the horizontal middle of the view.
			assertEquals(screen.viewport.offsetX + w / 2, screen.pointerX);
			Phone.disconnect(screen);
		}
	}

	@Test
	public void c_passwordsSavedAskedSavedAndRefused() throws Exception {
		Phone.connect(profile(5905, "secret", 0, 1, 0));
		Phone.disconnect(desktop());

		// none saved: the form asks, and can save it into the stored profile
		ConnectionProfile p = profile(5905, "", 0, 1, 0);
		// connect returns the list, whose selected index then finds the stored profile.
		ConnectionListScreen list = Phone.connect(p);
		Form form = (Form) Phone.waitForTitle("VNC password required");
		// Two items: the password field and the choice to save it.
		assertEquals(2, form.size());
		((TextField) form.get(0)).setString("secret");
		((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
		Phone.press(form, "OK");
		Phone.disconnect(desktop());
		assertEquals("secret", p.password);
		// A fresh list reads the connections back from storage, so this checks the store and not
		// only the profile in memory.
		java.util.Vector stored = (java.util.Vector) Phone.field(new ConnectionListScreen(Phone.midlet), "connections");
		assertEquals("secret", ((ConnectionProfile) stored.elementAt(list.getSelectedIndex())).password);

		// Connect Once has no stored profile to save into
		VncClient once = new VncClient(profile(5905, "", 0, 1, 0), null);
		once.connect();
		assertEquals(1, ((Form) Phone.waitForTitle("VNC password required")).size());
		once.disconnect();

		Phone.connect(profile(5905, "wrong", 0, 1, 0));
		// RFB 3.8 servers give their reason
		assertTrue(Phone.alertText().startsWith("Failed auth"));
		Phone.press("OK");
		Phone.waitFor(ConnectionListScreen.class);
	}

	@Test
	public void d_arrowsMoveThePointerAndScrollAndFireOrATapClicks() throws Exception {
		Phone.connect(profile(5906, "", 0, 1, 0));
		VncScreen screen = desktop();
		int right = screen.getKeyCode(Canvas.RIGHT);
		// Twenty repeats scroll the view right and stamp lastScrollTime, which must lie within the
		// last 3 s.
		for (int i = 0; i < 20; i++) {
			screen.keyRepeated(right);
		}
		assertTrue(screen.viewport.offsetX > 0);
		assertTrue(screen.lastScrollTime + 3000 > System.currentTimeMillis());
		screen.keyPressed(screen.getKeyCode(Canvas.DOWN));
		// the position goes out once input has been quiet for 800 ms
		String where = "x:" + screen.pointerX + " y:" + screen.pointerY + " ";
		String seen = "";
		// Polls xdotool for up to 5 s; the space after y in where keeps y:50 from matching y:500.
		for (int i = 0; i < 50 && !seen.startsWith(where); i++) {
			Thread.sleep(100);
			ProcessBuilder xdotool = new ProcessBuilder("xdotool", "getmouselocation");
			xdotool.environment().put("DISPLAY", ":5");
			seen = new BufferedReader(new InputStreamReader(xdotool.start().getInputStream())).readLine();
		}
		assertTrue(seen, seen.startsWith(where));

		// Starts watching before FIRE, so that click and the tap 1.5 s later both appear as
		// presses and releases of button 1.
		XEvents events = new XEvents();
		screen.keyPressed(screen.getKeyCode(Canvas.FIRE));
		Thread.sleep(1500);
		screen.pointerPressed(10, 10);
		events.expect("RawButtonPress 1\nRawButtonRelease 1\nRawButtonPress 1\nRawButtonRelease 1\n");
		// A tap puts the pointer at its x plus the view's offset.
		assertEquals(10 + screen.viewport.offsetX, screen.pointerX);
		Phone.disconnect(screen);
	}

	@Test
	public void e_keysKeyboardCtrlAltDelAndEveryExtra() throws Exception {
		Phone.connect(profile(5906, "", 0, 1, 0));
		VncScreen screen = desktop();
		new File("/tmp/vnc-keys").delete();
		shellReady(screen.session);
		String typed = "touch /tmp/vnc-keys\n";
		// Each character goes in as a key code, as the phone's keys give it; typeAndWait then
		// repeats the command through sendText.
		for (int i = 0; i < typed.length(); i++) {
			screen.keyPressed(typed.charAt(i));
		}
		waitForFile("/tmp/vnc-keys");
		typeAndWait(screen.session, "/tmp/vnc-keys");

		// Send types the text alone, Send+Enter adds the Enter, Cancel sends nothing
		new File("/tmp/vnc-keyboard").delete();
		shellReady(screen.session);
		Phone.press(screen, "Keyboard");
		TextBox box = (TextBox) Phone.waitFor(TextBox.class);
		box.setString("touch /tmp/vnc-keyboard");
		Phone.press(box, "Send");
		Phone.waitFor(VncScreen.class);
		Phone.press(screen, "Keyboard");
		box = (TextBox) Phone.waitFor(TextBox.class);
		box.setString("rm /tmp/vnc-keyboard");
		Phone.press(box, "Cancel");
		Phone.waitFor(VncScreen.class);
		Phone.press(screen, "Keyboard");
		box = (TextBox) Phone.waitFor(TextBox.class);
		Phone.press(box, "Send+Enter");
		assertSame(screen, Phone.waitFor(VncScreen.class));
		// The file appears once an Enter reaches the shell after the touch command.
		waitForFile("/tmp/vnc-keyboard");

		// the keys and clicks below go to the root window, not to the xterm's shell
		screen.pointerX = 700;
		screen.pointerY = 500;
		screen.session.sendPointerPosition();
		// Waits until X reports the pointer at 700,500 before the keys, so they reach the root
		// window.
		assertTrue(RdpConnectTest.waitUntil("DISPLAY=:5 xdotool getmouselocation", "x:700 y:500"));
		XEvents events = new XEvents();
		Phone.press(screen, "CTRL+ALT+DEL");
		// Control, Alt and Delete must be pressed in that order.
		events.expect("RawKeyPress " + keycode("Control_L") + "\nRawKeyPress " + keycode("Alt_L") + "\nRawKeyPress " + keycode("Delete") + "\n");

		String[] keys = { "Escape", "Tab", "Insert", "Home", "End", "Prior", "Next", "Up", "Down", "Left", "Right",
				"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12" };
		// The clicks of the first three extras are expected as button 1, button 3, then button 1
		// twice; extras 3 and 4 press Control or Alt around a typed key and release in reverse;
		// the rest press and release each named key.
		StringBuffer expected = new StringBuffer("RawButtonPress 1\nRawButtonRelease 1\nRawButtonPress 3\nRawButtonRelease 3\n"
				+ "RawButtonPress 1\nRawButtonRelease 1\nRawButtonPress 1\nRawButtonRelease 1\n");
		expected.append("RawKeyPress " + keycode("Control_L") + "\nRawKeyPress " + keycode("c") + "\n");
		expected.append("RawKeyRelease " + keycode("c") + "\nRawKeyRelease " + keycode("Control_L") + "\n");
		expected.append("RawKeyPress " + keycode("Alt_L") + "\nRawKeyPress " + keycode("x") + "\n");
		expected.append("RawKeyRelease " + keycode("x") + "\nRawKeyRelease " + keycode("Alt_L") + "\n");
		for (int i = 0; i < keys.length; i++) {
			expected.append("RawKeyPress " + keycode(keys[i]) + "\nRawKeyRelease " + keycode(keys[i]) + "\n");
		}
		events = new XEvents();
		// Five click and modifier entries, then the 23 keys, each given 200 ms once the screen is
		// back.
		for (int entry = 0; entry < 5 + keys.length; entry++) {
			Phone.extra(entry);
			if (entry == 3 || entry == 4) {
				TextBox key = (TextBox) Phone.waitFor(TextBox.class);
				assertEquals(entry == 3 ? "Enter key to send with CTRL" : "Enter key to send with ALT", key.getTitle());
				key.setString(entry == 3 ? "c" : "x");
				Phone.press(key, "Send");
			}
			Phone.waitFor(VncScreen.class);
			Thread.sleep(200);
		}
		events.expect(expected.toString());
		Phone.disconnect(screen);
	}

	@Test
	public void f_zoomFullScreenDataUsageAndHelp() throws Exception {
		Phone.connect(profile(5906, "", 0, 1, 0));
		VncScreen screen = desktop();
		Phone.press(screen, "Zoom Out");
		Phone.waitForCommand(screen, "Zoom In");
		assertEquals(2, screen.zoomLevel);
		// At zoom 2 the viewport covers twice the screen's width.
		assertEquals(2 * screen.getWidth(), screen.getViewportWidth());
		Phone.press(screen, "Zoom In");
		Phone.waitForCommand(screen, "Zoom Out");
		assertEquals(1, screen.zoomLevel);

		int height = screen.getHeight();
		Phone.press(screen, "Full Screen");
		assertTrue(screen.getHeight() > height);
		Phone.press(screen, "Full Screen Off");
		assertEquals(height, screen.getHeight());
		// Full Screen Off puts the Full Screen command back.
		assertNotNull(Phone.command(screen, "Full Screen"));

		Phone.press(screen, "Data Usage");
		String usage = Phone.alertText();
		// A live session must report some bytes, so "Data usage: 0 " fails.
		assertTrue(usage, usage.startsWith("Data usage: ") && !usage.startsWith("Data usage: 0 "));
		Phone.press("OK");
		Phone.waitFor(VncScreen.class);
		Phone.press(screen, "Help");
		Phone.press(Phone.waitForTitle("Mobile Desktop Help"), "Close");
		assertSame(screen, Phone.waitFor(VncScreen.class));
		Phone.disconnect(screen);
	}

	@Test
	public void g_disconnectCountsTheUsageAndAClosingServerShowsDisconnected() throws Exception {
		Phone.connect(profile(5906, "", 2, 1, 0));
		VncScreen screen = desktop();
		long before = Settings.getLong("DataUsageTotal", 0);
		Phone.press(screen, "Disconnect");
		// No keeps the session and its screen.
		Phone.press(Phone.waitFor(ConfirmAlert.class), "No");
		assertSame(screen, Phone.waitFor(VncScreen.class));
		long used = screen.session.getDataUsage();
		Phone.disconnect(screen);
		// The total may be stored after disconnect returns, so it is polled for up to 5 s and must
		// grow by exactly the session's own count read just before.
		for (int i = 0; i < 50 && Settings.getLong("DataUsageTotal", 0) == before; i++) {
			Thread.sleep(100);
		}
		assertEquals(before + used, Settings.getLong("DataUsageTotal", 0));

		// A second x11vnc on 5907, so killing it leaves 5906 for the other tests.
		Process server = new ProcessBuilder("x11vnc", "-display", ":5", "-rfbport", "5907", "-quiet").start();
		Phone.waitForPort(5907);
		Phone.connect(profile(5907, "", 0, 1, 0));
		desktop();
		server.destroyForcibly(); // on SIGTERM x11vnc can hang in its signal handler and keep the port
		assertTrue(Phone.alertText().startsWith("Disconnected"));
		Phone.press("OK");
		Phone.waitFor(ConnectionListScreen.class);
	}

	@Test
	public void h_noServerOrNoVncServerEndsInTheAlert() throws Exception {
		// Opening and closing a socket on port 0 gives a port with nothing listening, so the
		// connect is refused; "onnect" matches Connect or connect.
		ServerSocket other = new ServerSocket(0);
		int port = other.getLocalPort();
		other.close();
		Phone.connect(profile(port, "", 0, 1, 0));
		String text = Phone.alertText();
		assertTrue(text, text.startsWith("Disconnected: ") && text.indexOf("onnect") > 0);
		Phone.press("OK");
		Phone.waitFor(ConnectionListScreen.class);

		// An HTTP reply is no RFB version string.
		ServerSocket web = serveOnce("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
		Phone.connect(profile(web.getLocalPort(), "", 0, 1, 0));
		assertEquals("The server does not appear to be running a VNC Server.", Phone.alertText());
		Phone.press("OK");
		Phone.waitFor(ConnectionListScreen.class);
		web.close();

		// an RFB 3.8 server that offers no security type, and says why
		ByteArrayOutputStream refusal = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(refusal);
		// In RFB 3.8 a count of 0 security types means failure, followed by a 4-byte length and
		// the reason; "Too many connections" is 20 bytes.
		out.writeBytes("RFB 003.008\n");
		out.writeByte(0);
		out.writeInt(20);
		out.writeBytes("Too many connections");
		ServerSocket busy = serveOnce(refusal.toByteArray());
		Phone.connect(profile(busy.getLocalPort(), "", 0, 1, 0));
		text = Phone.alertText();
		assertTrue(text, text.startsWith("Disconnected") && text.endsWith("Too many connections"));
		Phone.press("OK");
		Phone.waitFor(ConnectionListScreen.class);
		busy.close();
	}

	/** A server on a free port that writes the bytes to the first connection and leaves it open. */
	static ServerSocket serveOnce(final byte[] bytes) throws Exception {
		// Port 0 takes a free port; only the first connection is served, and it is left open so
		// the client sees no end of stream; the caller closes the server.
		final ServerSocket server = new ServerSocket(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					server.accept().getOutputStream().write(bytes);
				} catch (Exception e) {
				}
			}
		}).start();
		return server;
	}

	/** Share of the phone's pixels that differ from the half-size picture of the remote pixels under them. */
	static double halfSizeMismatch(Viewport v) throws Exception {
		Image image = RdpDisplayTest.phoneImage(v);
		// & ~1 rounds each offset down to even, 7 to 6, and each shown pixel is compared with the
		// average of the 2x2 remote block at x0 + 2x, y0 + 2y.
		int w = image.getWidth(), h = image.getHeight(), x0 = v.offsetX & ~1, y0 = v.offsetY & ~1, bad = 0, all = 0;
		int[] shown = new int[w * h];
		image.getRGB(shown, 0, w, 0, 0, w, h);
		// Rows and columns stop where the block would pass the remote edge, and all counts only
		// the pixels compared.
		for (int y = 0; y < h && y0 + 2 * y + 1 < v.height; y++) {
			for (int x = 0; x < w && x0 + 2 * x + 1 < v.width; x++, all++) {
				int rx = x0 + 2 * x, ry = y0 + 2 * y;
				int a = PixelUtil.averagePixels(v.palette[v.pixels[ry][rx] & 0xff], v.palette[v.pixels[ry][rx + 1] & 0xff],
						v.palette[v.pixels[ry + 1][rx] & 0xff], v.palette[v.pixels[ry + 1][rx + 1] & 0xff]);
				bad += RdpDisplayTest.near(a, shown[y * w + x]) ? 0 : 1;
			}
		}
		return bad / (double) all;
	}

	@Test
	public void i_zoomOutAtAnOddOffsetAndFullScreenAtHalfSizeShowThePicture() throws Exception {
		Phone.connect(profile(5906, "", 0, 1, 0));
		VncScreen screen = desktop();
		int right = screen.getKeyCode(Canvas.RIGHT), down = screen.getKeyCode(Canvas.DOWN);
		for (int i = 0; i < 5; i++) {
			screen.keyRepeated(right);
			screen.keyRepeated(down);
		}
		// slow presses move the view one pixel at a time
		while (screen.viewport.offsetX % 2 == 0 || screen.viewport.offsetY % 2 == 0) {
			Thread.sleep(450);
			// Presses 450 ms apart move one pixel each, until both offsets are odd.
			screen.keyPressed(screen.viewport.offsetX % 2 == 0 ? right : down);
		}
		Phone.press(screen, "Zoom Out");
		Phone.waitForCommand(screen, "Zoom In");
		// The view keeps its odd x offset at half size, which halfSizeMismatch rounds down to the
		// even block edge.
		assertEquals(1, screen.viewport.offsetX % 2);
		assertTrue(halfSizeMismatch(screen.viewport) < 0.01);
		int height = screen.getHeight();
		Phone.press(screen, "Full Screen");
		assertTrue(screen.getHeight() > height);
		// Full screen at half size must still match.
		assertTrue(halfSizeMismatch(screen.viewport) < 0.01);
		Phone.press(screen, "Full Screen Off");
		Phone.disconnect(screen);
	}
}
