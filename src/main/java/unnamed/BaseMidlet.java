/*
 * Gates the start of a MIDlet behind an optional splash screen, an optional password and a license
 * check before handing control to the subclass's launchMain. startApp shows the splash when the
 * "showsplash" setting allows it, and otherwise calls checkPassword. checkPassword shows
 * PasswordForm when "enablepassword" is set, and otherwise goes on to checkLicense. checkLicense
 * launches the main screen when the app is marked paid or not yet expired, and otherwise shows a
 * LicenseForm. All of these settings are read through SettingsStore.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class BaseMidlet extends MIDlet {
    private StartupSplash splash;
    public String title = "";

    public BaseMidlet(String theTitle) {
        title = theTitle;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // do nothing
    }

    public void startApp() throws MIDletStateChangeException {
        Log.write("Started");

        // A missing setting counts as true, so a fresh install shows the splash. On that path the
        // method returns without reaching checkPassword.
        if (SettingsStore.getBoolean("showsplash", true)) {
            splash = new StartupSplash(this);
            Display display = getDisplay();
            display.setCurrent(splash);
            return;
        }
        checkPassword();
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

    public int getDefaultIndex() {
        return -1;
    }

    public final void showDebugForm() {
        Display display = getDisplay();
        // The form is given the displayable that is showing now, read before setCurrent replaces
        // it.
        display.setCurrent(new DebugForm(display.getCurrent(), display));
    }

    public void onLoad() {
    }

    public abstract void launchMain();

    public final void checkPassword() {
        // Password protection is off unless the setting was stored as true.
        if (SettingsStore.getBoolean("enablepassword", false)) {
            PasswordForm form = new PasswordForm();
            Display display = getDisplay();
            display.setCurrent(form);
        } else {
            checkLicense();
        }
    }

    // internal
    public static void checkLicense(BaseMidlet midlet) {
        // Static bridge so the inner PasswordForm can reach the private checkLicense on its owner.
        midlet.checkLicense();
    }

    private void checkLicense() {
        // "paid" takes priority over any expiry.
        if (SettingsStore.getBoolean("paid", false)) {
            launchMain();
        } else {
            // Expiry is in epoch milliseconds. A missing key gives -1, which is always earlier
            // than now, so it leads to the license form.
            if (SettingsStore.getLong("expiry", -1) > new Date().getTime()) {
                launchMain();
            } else {
                LicenseForm licenseForm = new LicenseForm(this, null);
                Display.getDisplay(this).setCurrent(licenseForm);
            }
        }
    }

    public void pauseApp() {
    }

    final class PasswordForm extends Form implements CommandListener {
        private TextField passwordField;
        private Command cancelCommand;
        private Command okCommand;
        public final BaseMidlet owner;

        public PasswordForm() {
            // Uses the outer MIDlet's title, which the constructor set.
            super(title);
            owner = BaseMidlet.this;
            
            passwordField = new TextField("Enter password:", "", 256, TextField.PASSWORD);
            append(passwordField);

            okCommand = new Command("OK", Command.OK, 1);
            addCommand(okCommand);

            cancelCommand = new Command("Cancel", Command.CANCEL, 2);
            addCommand(cancelCommand);

            setCommandListener(this);
        }

        public final void commandAction(Command command, Displayable displayable) {
            if (command == okCommand) {
                // compareTo returns 0 only when the stored password and the trimmed input are
                // exactly equal, so spaces typed at either end are ignored.
                if (SettingsStore.getString("password").compareTo(passwordField.getString().trim()) == 0) {
                    BaseMidlet.checkLicense(owner);
                } else {
                    Alert alert = new Alert(owner.title, "Invalid password!", null, AlertType.ERROR);
                    // Alert.FOREVER keeps the alert up until the user dismisses it. setCurrent
                    // with only an alert then returns to the password form, so the user can try
                    // again.
                    alert.setTimeout(Alert.FOREVER);
                    Display.getDisplay(owner).setCurrent(alert);
                }
            } else if (command == cancelCommand) {
                // Cancel ends the MIDlet right away, without going through destroyApp.
                owner.notifyDestroyed();
            }
        }
    }
}
