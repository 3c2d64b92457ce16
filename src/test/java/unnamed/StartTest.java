/*
 * Drives the MIDlet's start-up through the Phone harness: the splash, the application password
 * form, the licence form and the licence check in checkPassword. The methods run in name order and
 * share the settings store, so d_ leaves the password enabled for e_, and c_ ends with a reset so
 * that d_ again ends on the licence form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up: splash, application password and the licence check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/** Shows the splash again, as the phone does when the MIDlet is started. */
	private static StartupSplash splash() throws Exception {
		// Calls startApp on what Phone.start returns, so the splash is shown afresh on each call.
		Phone.start().startApp();
		StartupSplash splash = (StartupSplash) Phone.waitFor(StartupSplash.class);
		// Polls every 20 ms until the splash reports itself visible, so no tap or key arrives
		// before it is drawn.
		while (!splash.visible) {
			Thread.sleep(20);
		}
		return splash;
	}

	@Test
	public void a_unregisteredStartGoesFromTheSplashToTheLicenseForm() throws Exception {
		Phone.start();
		Phone.waitFor(StartupSplash.class);
		// the splash goes on by itself after 5 s
		LicenseForm form = (LicenseForm) Phone.waitFor(LicenseForm.class);
		// The licence form's first item shows the device id that Transport2 reports, and its
		// second item takes the key.
		assertEquals(Transport2.getDeviceId(), ((StringItem) form.get(0)).getText());
		assertTrue(form.get(1) instanceof TextField);
		assertEquals("1.0.0", Phone.midlet.getAppProperty("MIDlet-Version"));
	}

	@Test
	public void b_splashGoesOnWithOkTapOrKeyAndKeysEightAndBangResetTheStore() throws Exception {
		Phone.press(splash(), "OK");
		Phone.waitFor(LicenseForm.class);
		splash().pointerReleased(5, 5);
		Phone.waitFor(LicenseForm.class);
		// OK, a tap and a key such as 5 each leave the splash; with nothing paid and no trial,
		// each lands on the licence form.
		splash().keyPressed(Canvas.KEY_NUM5);
		Phone.waitFor(LicenseForm.class);

		StartupSplash splash = splash();
		// Key 8 on the first pass and '!' on the second; bufferupdate is set to 7 before each, so
		// reading back the default -1 shows the store was reset, and the splash must stay current
		// instead of moving on.
		for (int key = 0; key < 2; key++) {
			Settings.setInt("bufferupdate", 7);
			splash.keyPressed(key == 0 ? Canvas.KEY_NUM8 : '!');
			assertEquals(-1, Settings.getInt("bufferupdate", -1));
			assertSame(splash, Phone.current());
		}
	}

	@Test
	public void c_licenceCheckLetsOnlyPaidOrTrialCopiesThrough() throws Exception {
		Phone.start();
		SettingsStore.reset();
		// An expiry a second past sends the check to the licence form, one a minute ahead lets the
		// trial through to the list, and paid alone does too.
		Settings.setLong("expiry", System.currentTimeMillis() - 1000);
		Phone.midlet.checkPassword();
		Phone.waitFor(LicenseForm.class);
		Settings.setLong("expiry", System.currentTimeMillis() + 60000);
		Phone.midlet.checkPassword();
		Phone.waitFor(ConnectionListScreen.class);
		SettingsStore.reset();
		Settings.setBoolean("paid", true);
		Phone.midlet.checkPassword();
		Phone.waitFor(ConnectionListScreen.class);
		SettingsStore.reset();
		assertFalse(Settings.getBoolean("paid", false));
	}

	@Test
	public void d_applicationPasswordAsksAndRefusesAWrongOne() throws Exception {
		Settings.setBoolean("enablepassword", true);
		Settings.setString("password", "pw");
		Phone.press(splash(), "OK");
		BaseMidlet.PasswordForm form = (BaseMidlet.PasswordForm) Phone.waitFor(BaseMidlet.PasswordForm.class);
		TextField field = (TextField) Phone.field(form, "passwordField");
		field.setString("wrong");
		Phone.press(form, "OK");
		assertEquals("Invalid password!", Phone.alertText());
		field.setString("pw");
		Phone.press(form, "OK");
		Phone.waitFor(LicenseForm.class);
	}

	@Test
	public void e_cancelOnThePasswordFormQuits() throws Exception {
		Phone.press(splash(), "OK");
		Phone.press(Phone.waitFor(BaseMidlet.PasswordForm.class), "Cancel");
		Phone.waitForExit();
	}
}
