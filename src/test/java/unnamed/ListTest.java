/*
 * Drives the connection list through its screens on the emulated phone: each test presses commands
 * by label, reads private fields by reflection, and checks what the screens show and what the
 * record store and settings keep. The tests run in name order and share one MIDlet, so later tests
 * rely on state left by earlier ones. The alpha entry saved by the first test makes the
 * duplicate-name check in the form test fail as expected. The exit test comes last because the
 * MIDlet is started only once per JVM and cannot be brought back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The connection list, its form, the settings and the list's menu, behind the licence check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListTest {
	/**
	 * Looks the field up by its declared name, so renaming the field in the form breaks the test
	 * with NoSuchFieldException rather than a wrong assertion.
	 */
	private static TextField text(Object form, String name) throws Exception {
		return (TextField) Phone.field(form, name);
	}

	private static ChoiceGroup choice(Object form, String name) throws Exception {
		return (ChoiceGroup) Phone.field(form, name);
	}

	/** Fills the form of New or Edit and saves it. */
	private static void save(String command, String name, String host) throws Exception {
		// Each step waits for its screen, because commands act on the display asynchronously and
		// the next field access would otherwise hit the wrong screen.
		Phone.press(Phone.waitFor(ConnectionListScreen.class), command);
		ConnectionEditForm form = (ConnectionEditForm) Phone.waitFor(ConnectionEditForm.class);
		text(form, "nameField").setString(name);
		text(form, "hostField").setString(host);
		Phone.press(form, "Save");
		Phone.waitFor(ConnectionListScreen.class);
	}

	/** Reads the error alert and dismisses it with OK, back to the form. */
	private static String error() throws Exception {
		// Waiting for any Form, not the exact class, lets the same helper serve both the
		// connection form and the settings form.
		String text = Phone.alertText();
		Phone.press("OK");
		Phone.waitFor(Form.class);
		return text;
	}

	/**
	 * Joins the visible entries with single spaces and trims the trailing one, so two entries give
	 * "alpha beta" and an empty list gives "".
	 */
	private static String names(javax.microedition.lcdui.List list) {
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			names.append(list.getString(i)).append(' ');
		}
		return names.toString().trim();
	}

	@Test
	public void a_newEditAndDeleteKeepTheListSortedAndStored() throws Exception {
		ConnectionListScreen list = Phone.list();
		// Edit is expected to be absent while the list has nothing to edit.
		assertNull(Phone.command(list, "Edit"));
		save("New", "beta", "host-b");
		save("New", "alpha", "host-a");
		// Saved in the order beta, then alpha, the entries still come out sorted by name.
		assertEquals("alpha beta", names(list));
		assertNotNull(list.getImage(0));
		list.setSelectedIndex(1, true);
		// Renaming beta (index 1) to aaa moves it to the front, giving "aaa alpha".
		save("Edit", "aaa", "host-c");
		assertEquals("aaa alpha", names(list));

		list.setSelectedIndex(0, true);
		// The selection is still index 0 (aaa), so both Delete presses target aaa; No must leave
		// both entries in place.
		Phone.press(list, "Delete");
		Phone.press(Phone.waitFor(ConfirmAlert.class), "No");
		Phone.waitFor(ConnectionListScreen.class);
		assertEquals(2, list.size());
		Phone.press(list, "Delete");
		Phone.press(Phone.waitFor(ConfirmAlert.class), "Yes");
		Phone.waitFor(ConnectionListScreen.class);
		assertEquals("alpha", names(list));

		// the next start reads the same list back from the record store
		ConnectionListScreen again = new ConnectionListScreen(Phone.midlet);
		// A fresh screen has no state of its own, so the only source for "alpha" is the record
		// store.
		assertEquals("alpha", names(again));
		// The host is not shown in the list, so it is read from the private connections vector.
		ConnectionProfile stored = (ConnectionProfile) ((Vector) Phone.field(again, "connections")).elementAt(0);
		assertEquals("host-a", stored.host);
	}

	@Test
	public void b_equalNamesGoAfterTheExistingOne() throws Exception {
		ConnectionListScreen list = Phone.list();
		ConnectionProfile first = new ConnectionProfile();
		first.name = "same";
		ConnectionProfile second = new ConnectionProfile();
		second.name = "same";
		// The list still holds alpha from the previous test, so this also checks that equal names
		// insert correctly among other entries.
		list.addConnection(first);
		list.addConnection(second);
		Vector connections = (Vector) Phone.field(list, "connections");
		// The later of two equal names must sit directly after the earlier one, not before it.
		assertSame(second, connections.elementAt(connections.indexOf(first) + 1));
	}

	@Test
	public void c_profileSurvivesTheRoundTripThroughItsBytes() {
		// Every field gets a distinct value, so a field dropped or read into the wrong slot by
		// fromBytes changes the second toBytes.
		ConnectionProfile p = new ConnectionProfile();
		p.name = "n";
		p.host = "h";
		p.port = 1;
		p.password = "pw";
		p.colorDepth = 2;
		p.encoding = 3;
		p.zoom = 4;
		p.initialView = 5;
		p.protocol = 6;
		p.username = "u";
		p.sshTunnel = true;
		p.sshHost = "l";
		p.sshPort = 7;
		p.sshUsername = "gh";
		p.sshPassword = "gu";
		p.domain = "gp";
		p.proxyType = 8;
		p.console = true;
		p.width = 9;
		p.height = 10;
		ConnectionProfile q = new ConnectionProfile();
		q.fromBytes(p.toBytes());
		assertEquals(new String(p.toBytes()), new String(q.toBytes()));
		// domain and height are set near the end of the field list and are checked directly as
		// well.
		assertEquals("gp", q.domain);
		assertEquals(10, q.height);
	}

	@Test
	public void d_formSwapsLayoutsFollowsTheTunnelAndChecksItsFields() throws Exception {
		Phone.press(Phone.list(), "New");
		ConnectionEditForm form = (ConnectionEditForm) Phone.waitFor(ConnectionEditForm.class);
		// The RDP layout has 11 items, with username at index 4 and the console choice at index
		// 10.
		assertEquals(11, form.size());
		assertSame(text(form, "usernameField"), form.get(4));
		assertSame(choice(form, "consoleChoice"), form.get(10));

		// the protocol choice reports its own changes
		choice(form, "protocolField").setSelectedIndex(1, true);
		// The form notices the protocol change on its own, so the test polls for up to 100 × 20 ms
		// = 2 s until the layout shrinks to 9 items.
		for (int i = 0; i < 100 && form.size() != 9; i++) {
			Thread.sleep(20);
		}
		assertEquals(9, form.size());
		// Switching protocol also replaces the port with that protocol's default.
		assertEquals("5900", text(form, "portField").getString());
		assertSame(choice(form, "encodingChoice"), form.get(5));
		ChoiceGroup tunnel = choice(form, "tunnelChoice");
		assertSame(tunnel, form.get(8));
		tunnel.setSelectedIndex(0, true);
		// itemStateChanged is called by hand because setSelectedIndex does not notify the tunnel
		// choice's listener; with the tunnel on, the form grows from 9 to 13 items.
		form.itemStateChanged(tunnel);
		assertEquals(13, form.size());
		assertSame(text(form, "sshPasswordField"), form.get(12));

		// Each Save below must stop with the alert for the field just emptied or left unset, and
		// error() returns to the form for the next fix.
		text(form, "hostField").setString("");
		Phone.press(form, "Save");
		assertEquals("You must enter a hostname!", error());
		text(form, "hostField").setString("h");
		text(form, "portField").setString("");
		Phone.press(form, "Save");
		assertEquals("You must enter a port!", error());
		text(form, "portField").setString("5900");
		Phone.press(form, "Save");
		assertEquals("You must enter an ssh hostname or IP!", error());
		text(form, "sshHostField").setString("s");
		text(form, "sshPortField").setString("");
		Phone.press(form, "Save");
		assertEquals("You must enter an ssh server port number!", error());
		text(form, "nameField").setString("alpha");
		Phone.press(form, "Save");
		// alpha still exists from the first test, so reusing its name is refused.
		assertEquals("A connection with this name already exists!", error());

		// back to RDP: the SSH fields go first, then the RDP layout is rebuilt
		choice(form, "protocolField").setSelectedIndex(0, true);
		// Same 2 s poll as before, this time waiting for the 11-item RDP layout.
		for (int i = 0; i < 100 && form.size() != 11; i++) {
			Thread.sleep(20);
		}
		assertEquals("3389", text(form, "portField").getString());
		assertSame(text(form, "domainField"), form.get(6));
		assertSame(choice(form, "desktopSizeChoice"), form.get(7));

		Phone.press(form, "Help");
		Phone.press(Phone.waitForTitle("Mobile Desktop Help"), "Close");
		// Closing help must return to the very same form instance, keeping what was typed.
		assertSame(form, Phone.waitFor(ConnectionEditForm.class));
		Phone.press(form, "Cancel");
		Phone.waitFor(ConnectionListScreen.class);

		// every form left by Save or Cancel, here and in the tests before, stops polling its protocol
		for (int i = 0; i < 20 && protocolPollers() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, protocolPollers());
	}

	private static int protocolPollers() {
		// The array has 10 spare slots for threads started between activeCount and enumerate;
		// enumerate returns how many it filled.
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		int pollers = 0;
		for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
			StackTraceElement[] stack = threads[i].getStackTrace();
			for (int j = 0; j < stack.length; j++) {
				// A prefix match also counts anonymous or inner classes nested in
				// ProtocolChoiceGroup; break counts each thread once.
				if (stack[j].getClassName().startsWith("unnamed.ConnectionEditForm$ProtocolChoiceGroup")) {
					pollers++;
					break;
				}
			}
		}
		return pollers;
	}

	@Test
	public void e_settingsAreCheckedSavedAndReadBack() throws Exception {
		Phone.press(Phone.list(), "Settings");
		SettingsForm form = (SettingsForm) Phone.waitFor(SettingsForm.class);
		text(form, "intervalField").setString("250");
		choice(form, "splashChoice").setSelectedIndex(0, false);
		ChoiceGroup password = choice(form, "passwordChoice");
		password.setSelectedIndex(0, true);
		// As with the tunnel choice, the listener is called by hand; turning the password on adds
		// its two fields, giving 5 items.
		form.itemStateChanged(password);
		assertEquals(5, form.size());
		Phone.press(form, "Save");
		assertEquals("You must enter a password!", error());
		text(form, "passwordField").setString("pw");
		text(form, "confirmField").setString("px");
		Phone.press(form, "Save");
		assertEquals("The passwords entered do not match!", error());
		text(form, "confirmField").setString("pw");
		text(form, "intervalField").setString("");
		Phone.press(form, "Save");
		assertEquals("You must enter a poll interval!", error());
		text(form, "intervalField").setString("250");
		Phone.press(form, "Save");
		Phone.waitFor(ConnectionListScreen.class);

		// A new form reads everything back from settings, including the extra password fields,
		// hence 5 items again.
		SettingsForm again = new SettingsForm();
		assertEquals("250", text(again, "intervalField").getString());
		assertFalse(choice(again, "splashChoice").isSelected(0));
		assertTrue(choice(again, "passwordChoice").isSelected(0));
		assertEquals(5, again.size());
		assertEquals("pw", Settings.getString("password", null));
	}

	@Test
	public void f_dataUsageHelpAboutAndTheDebugForm() throws Exception {
		ConnectionListScreen list = Phone.list();
		// 12345 stored bytes must be shown in whole kilobytes as "12 KB".
		Settings.setLong("DataUsageTotal", 12345);
		Phone.press(list, "Data Usage");
		assertTrue(Phone.alertText().startsWith("Data usage: 12 KB\nSince: "));
		Phone.press("Clear");
		Phone.waitFor(ConnectionListScreen.class);
		assertEquals(0, Settings.getLong("DataUsageTotal", -1));
		Phone.press(list, "Data Usage");
		assertTrue(Phone.alertText().startsWith("Data usage: 0 bytes"));
		Phone.press("OK");
		Phone.waitFor(ConnectionListScreen.class);

		Phone.press(list, "Help");
		Phone.press(Phone.waitForTitle("Mobile Desktop Help"), "Close");
		Phone.waitFor(ConnectionListScreen.class);

		Phone.press(list, "About");
		AboutScreen about = (AboutScreen) Phone.waitFor(AboutScreen.class);
		// The 8 key on the About screen opens the debug form.
		about.keyPressed(Canvas.KEY_NUM8);
		DebugForm debug = (DebugForm) Phone.waitFor(DebugForm.class);
		String shown = ((StringItem) debug.get(0)).getText();
		assertTrue(shown.indexOf("Total Memory: ") >= 0 && shown.indexOf("Device: ") >= 0);
		Phone.press(debug, "Clear");
		// Clear must empty the shared log buffer itself, not just the text shown.
		assertEquals("", Log.buffer.toString());
		Phone.press(debug, "Cancel");
		Phone.press(Phone.waitFor(AboutScreen.class), "Close");
		Phone.waitFor(ConnectionListScreen.class);
	}

	@Test
	public void g_anEmptySelectionListPaintsAndConfirmsNothing() throws Exception {
		final Displayable[] confirmed = new Displayable[1];
		// The cancel listener records which screen it was called with.
		SelectionList list = new SelectionList(new String[0], new Object[0], Display.getDisplay(Phone.start()), new CancelListener() {
			public void onCancel(Displayable d) {
				confirmed[0] = d;
			}
		});
		// Painting with no entries must not throw; 176 × 208 is just a phone-sized canvas.
		list.paint(Image.createImage(176, 208).getGraphics());
		// FIRE is a game action, so it is mapped to the device key code before being pressed.
		list.keyPressed(list.getKeyCode(Canvas.FIRE));
		// With nothing to pick, confirming acts as a cancel and leaves result null.
		assertSame(list, confirmed[0]);
		assertNull(list.result);
	}

	@Test
	public void h_exitQuits() throws Exception {
		// Exit destroys the MIDlet, which Phone.start will not restart, so this must be the last
		// test.
		Phone.press(Phone.list(), "Exit");
		Phone.waitForExit();
	}
}
