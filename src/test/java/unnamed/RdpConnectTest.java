/*
 * Connects through the phone's screens to a local RDP server on port 3390 and checks the session
 * from both ends. The phone side is checked through the viewport, the connection state and the
 * data counters, and the server side through its log and the remote X display. Helpers run shell
 * commands and poll their output, because the server reacts asynchronously. Logging on, typed
 * input, pointer events and both ways a connection can end are each covered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import com.eldano.mobiledesktop.MobileDesktop;

/** RDP sessions with the xrdp of .ci/hosts, started from the connection list as a user does. */
public class RdpConnectTest {
	/**
	 * Tests read only the bytes appended after a recorded length, so older sessions in the log do
	 * not count.
	 */
	static final String LOG = "/var/log/xrdp.log";

	/**
	 * Fixed credentials and a 640 × 480 desktop; tests change fields on the returned profile
	 * before connecting.
	 */
	static ConnectionProfile profile(String name) {
		ConnectionProfile p = new ConnectionProfile();
		p.name = name;
		p.protocol = 1;
		p.host = "127.0.0.1";
		p.port = 3390;
		p.username = "na";
		p.password = "secret";
		p.width = 640;
		p.height = 480;
		p.zoom = 1;
		p.initialView = 0;
		return p;
	}

	/** Connects from the list and waits for the desktop. */
	static ViewerCanvas connect(ConnectionProfile p) throws Exception {
		Phone.connect(p);
		return (ViewerCanvas) Phone.waitFor(ViewerCanvas.class);
	}

	/** What xrdp logged after the given length of its log. */
	static String logSince(long from) throws Exception {
		RandomAccessFile f = new RandomAccessFile(LOG, "r");
		// ISO-8859-1 maps each byte to one char, so any log bytes decode without error.
		byte[] b = new byte[(int) (f.length() - from)];
		f.seek(from);
		f.readFully(b);
		f.close();
		return new String(b, "ISO-8859-1");
	}

	static String run(String command) throws Exception {
		// Running through sh -c allows pipes and redirection in the command; only standard output
		// is collected.
		Process p = Runtime.getRuntime().exec(new String[] { "sh", "-c", command });
		BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuffer out = new StringBuffer();
		for (String line; (line = r.readLine()) != null;) {
			out.append(line).append('\n');
		}
		p.waitFor();
		return out.toString();
	}

	static boolean waitUntil(String command, String expected) throws Exception {
		// Polls up to 50 times at 200 ms, about 10 s, until the output contains the expected text.
		for (int i = 0; i < 50; i++) {
			if (run(command).indexOf(expected) >= 0) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	@Test
	public void connectFromListAndConnectOnceLogOnWithTheFormsSettings() throws Exception {
		// The log's length before connecting marks where this session's lines begin.
		long from = new File(LOG).length();
		ConnectionProfile p = profile("xrdp");
		p.width = 800;
		p.height = 600;
		p.domain = "workgroup";
		ViewerCanvas canvas = connect(p);
		assertTrue(canvas.session.isConnected());
		assertEquals(800, canvas.viewport.width);
		assertEquals(600, canvas.viewport.height);
		// tail -c +N starts at the Nth byte counted from 1, so with from = 1000 it prints from
		// byte offset 1000, the first new one.
		assertTrue(waitUntil("tail -c +" + (from + 1) + " " + LOG, "VNC connection complete"));
		String log = logSince(from);
		assertTrue(log.indexOf("Client requested auto logon.") >= 0);
		assertTrue(log.indexOf("Client supplied domain: workgroup") >= 0);
		assertTrue(log.indexOf("Client supplied username: na") >= 0);
		Phone.disconnect(canvas);
		assertTrue(!canvas.session.isConnected());

		// Connect Once from the form, with 320 x 240 and Attach to Console
		from = new File(LOG).length();
		// After the disconnect the current screen is the connection list.
		Phone.press(Phone.current(), "New");
		ConnectionEditForm form = (ConnectionEditForm) Phone.waitFor(ConnectionEditForm.class);
		((TextField) Phone.field(form, "hostField")).setString("127.0.0.1");
		((TextField) Phone.field(form, "portField")).setString("3390");
		((TextField) Phone.field(form, "usernameField")).setString("na");
		((TextField) Phone.field(form, "passwordField")).setString("secret");
		((ChoiceGroup) Phone.field(form, "desktopSizeChoice")).setSelectedIndex(0, true);
		((ChoiceGroup) Phone.field(form, "consoleChoice")).setSelectedIndex(0, true);
		// Connect Once connects from the form without the test saving the entry first.
		Phone.press(form, "Connect Once");
		canvas = (ViewerCanvas) Phone.waitFor(ViewerCanvas.class);
		// Desktop size index 0 gives the 320-wide viewport, and console index 0 sets the console
		// flag.
		assertEquals(320, canvas.viewport.width);
		assertTrue(RdpConfig.console);
		assertTrue(waitUntil("tail -c +" + (from + 1) + " " + LOG, "VNC connection complete"));
		Phone.disconnect(canvas);
	}

	@Test
	public void typedKeysPointerAndClicksReachTheRemoteDisplay() throws Exception {
		ViewerCanvas canvas = connect(profile("input"));
		// The time in the name keeps a file left by an earlier run from matching.
		String file = "/tmp/rdp-input-" + System.currentTimeMillis();
		// Keyboard text with a shifted bar, a Ctrl+U that clears "junk", Home from the extras
		VncTest.shellReady(canvas.session);
		// Ctrl+U erases "junk", the command is typed without its leading e, and Home moves to the
		// line start for "e\n". The shell then runs "echo Typed-Text | tr T t", which writes
		// typed-text.
		canvas.session.sendText("junk");
		canvas.session.sendCtrlKey('u');
		canvas.session.sendText("cho Typed-Text | tr T t > " + file);
		canvas.sendKey(199);
		canvas.session.sendText("e\n");
		assertTrue(waitUntil("cat " + file + " 2>/dev/null", "typed-text"));

		// Pointer moves arrive at the position; clicks as button events
		Process events = Runtime.getRuntime().exec(new String[] { "sh", "-c",
				"DISPLAY=:5 exec stdbuf -oL xinput test-xi2 --root > /tmp/rdp-events.txt" });
		// Gives xinput time to start listening before the pointer moves; stdbuf -oL flushes each
		// event line, and exec makes destroy stop xinput itself.
		Thread.sleep(1000);
		canvas.pointerX = 500;
		canvas.pointerY = 400;
		canvas.session.sendPointerPosition();
		assertTrue(waitUntil("DISPLAY=:5 xdotool getmouselocation", "x:500 y:400"));
		canvas.session.leftClick();
		canvas.session.rightClick();
		canvas.session.doubleClick();
		Thread.sleep(1500);
		events.destroy();
		// Raw button presses: left, then right, then the two of the double click
		String log = run("grep -A2 'EVENT type 15 ' /tmp/rdp-events.txt | grep detail");
		// X numbers the left button 1 and the right button 3, so the sequence left, right and the
		// two presses of the double click reads 1, 3, 1, 1.
		assertEquals("    detail: 1\n    detail: 3\n    detail: 1\n    detail: 1\n", log);
		Phone.disconnect(canvas);
	}

	static int count(String text, String part) {
		int n = 0;
		// Searching again from i + 1 counts overlapping matches, so "aa" occurs 3 times in "aaaa".
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}

	@Test
	public void dataUsageCountsAndTheEndOfTheConnectionShowsDisconnected() throws Exception {
		ViewerCanvas canvas = connect(profile("usage"));
		Thread.sleep(1000);
		Phone.press(canvas, "Data Usage");
		String text = Phone.alertText();
		long bytes = RdpServices.mcs.transport.getBytesTransferred();
		// After a second of desktop updates the transport must have counted more than 10000 bytes;
		// the alert text is the failure message.
		assertTrue(text, text.startsWith("Data usage: ") && bytes > 10000);
		// Going back to the desktop means the coming alert reports the dropped connection, not the
		// data-usage alert.
		MobileDesktop.showDisplayable(canvas);
		// The server's side of the connection is closed
		run("ss -K sport = :3390");
		assertEquals("Disconnected", ((Alert) Phone.waitFor(Alert.class)).getTitle());
		Phone.press(Phone.current(), "OK");
		Phone.waitFor(ConnectionListScreen.class);

		// Nothing listening
		ConnectionProfile p = profile("closed");
		// Nothing listens on 3399, so connecting must fail with the same Disconnected alert.
		p.port = 3399;
		ConnectionListScreen list = (ConnectionListScreen) Phone.current();
		list.addConnection(p);
		Phone.press(list, "Connect");
		assertEquals("Disconnected", ((Alert) Phone.waitFor(Alert.class)).getTitle());
		Phone.press(Phone.current(), "OK");
		Phone.waitFor(ConnectionListScreen.class);
	}
}
