/*
 * Drives registration through the emulated phone screens against a licence server process from
 * stubs/LicenseServer.java on port 8765. Each attempt sends code 12345-67890 and expects the "not
 * accepted" alert, with the "paid" setting still false. Name-ascending order runs a_, b_, c_ in
 * turn: b_ uses the app a_ started, and c_ ends it with Exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.impl.ui.CommandManager;

/** Registration against the licence server stand-in, which refuses every code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {
	private static Process server;

	@BeforeClass
	public static void startLicenceServer() throws Exception {
		// Tests only start once the port accepts connections, since Register talks to it.
		server = new ProcessBuilder("java", "stubs/LicenseServer.java").inheritIO().start();
		Phone.waitForPort(8765);
	}

	@AfterClass
	public static void stopLicenceServer() {
		server.destroy();
	}

	private static void registerIsRefused(LicenseForm form) throws Exception {
		((TextField) form.get(1)).setString("12345-67890");
		Phone.press(form, "Register");
		assertEquals("Registration code not accepted", Phone.alertText());
		Phone.press("OK");
		Phone.waitFor(LicenseForm.class);
		assertFalse(Settings.getBoolean("paid", false));
	}

	/** Chooses a command the way MicroEmulator's Menu soft key delivers it: through its own menu list. */
	private static void chooseFromMenu(String label) throws Exception {
		// CMD_MENU opens the emulator's own "Menu" list; if no entry matches the label, the
		// selection is left as it was.
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		List menu = (List) Phone.waitForTitle("Menu");
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getString(i).equals(label)) {
				menu.setSelectedIndex(i, true);
			}
		}
		Phone.press(menu, "Select");
	}

	@Test
	public void a_registeringFromTheStartIsRefused() throws Exception {
		Phone.start();
		LicenseForm form = (LicenseForm) Phone.waitFor(LicenseForm.class);
		// When the form is the first screen there is no Back command, so Register or Exit are the
		// only ways on.
		assertNull(Phone.command(form, "Back"));
		registerIsRefused(form);
	}

	@Test
	public void b_registeringFromTheListIsRefusedAndBackReturnsToIt() throws Exception {
		ConnectionListScreen list = Phone.list();
		chooseFromMenu("Register");
		LicenseForm form = (LicenseForm) Phone.waitFor(LicenseForm.class);
		registerIsRefused(form);
		Phone.press(form, "Back");
		Phone.waitFor(ConnectionListScreen.class);
		assertNotNull(Phone.command(list, "Register"));
	}

	@Test
	public void c_exitOnTheLicenseFormQuits() throws Exception {
		// checkPassword brings the licence form back, as the following wait shows.
		Phone.midlet.checkPassword();
		Phone.press(Phone.waitFor(LicenseForm.class), "Exit");
		Phone.waitForExit();
	}
}
