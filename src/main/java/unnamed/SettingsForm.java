/*
 * Builds a form for the poll interval, the splash screen and an optional application password,
 * fills it from Settings, and writes the values back on Save. The two password fields are on the
 * form only while the password box is checked. The constructor and itemStateChanged decide this
 * from the form's item count, so the three fixed items must stay first. Save checks every input
 * before storing anything, and both Save and Cancel return to the desktop through MobileDesktop.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener,
		ItemStateListener {

	private TextField intervalField;
	private ChoiceGroup splashChoice;
	private ChoiceGroup passwordChoice;
	private TextField passwordField;
	private TextField confirmField;
	private Command saveCommand;
	private Command cancelCommand;

	public SettingsForm() {
		super("Mobile Desktop Settings");

		intervalField = new TextField("VNC screen poll interval (ms): ", "0",
				7, TextField.NUMERIC);
		append(intervalField);

		splashChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Show splash screen" }, null);
		append(splashChoice);

		passwordChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Password protect application" }, null);
		append(passwordChoice);

		// These two fields are created but not appended here; they join the form only while
		// password protection is selected.
		passwordField = new TextField("Application password: ", "", 256,
				TextField.PASSWORD);
		confirmField = new TextField("Confirm password: ", "", 256,
				TextField.PASSWORD);

		saveCommand = new Command("Save", Command.OK, 1);
		addCommand(saveCommand);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		addCommand(cancelCommand);
		setItemStateListener(this);
		setCommandListener(this);

		// Converted to text because TextField holds a String; when nothing is stored, the default
		// comes from MobileDesktop.
		intervalField.setString(Settings.getInt("bufferupdate", MobileDesktop
				.getDefaultPollInterval()) + "");
		splashChoice.setSelectedIndex(0, Settings.getBoolean("showsplash", true));
		passwordChoice.setSelectedIndex(0, Settings.getBoolean(
				"enablepassword", false));
		passwordField.setString(Settings.getString("password", ""));
		confirmField.setString(Settings.getString("password", ""));

		// Size 3 means only the fixed items are shown, and size 5 means both password fields are
		// present at indices 3 and 4. They are deleted from the highest index down, so index 3
		// still points at the right item.
		if (passwordChoice.isSelected(0) && size() == 3) {
			append(passwordField);
			append(confirmField);
		} else if (!passwordChoice.isSelected(0) && size() == 5) {
			delete(4);
			delete(3);
		}
	}

	public final void itemStateChanged(Item item) {
		if (item == passwordChoice) {
			if (passwordChoice.isSelected(0) && size() == 3) {
				append(passwordField);
				append(confirmField);
			} else if (!passwordChoice.isSelected(0) && size() == 5) {
				delete(4);
				delete(3);
			}
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == saveCommand) {
			// Checked before anything is stored.
			if (intervalField.getString().length() == 0) {
				Alert alert = new Alert("Error",
						"You must enter a poll interval!", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				MobileDesktop.showDisplayable(alert);
				return;
			}
			if (passwordChoice.isSelected(0)) {
				if (passwordField.getString().trim().length() == 0) {
					Alert alert = new Alert("Error",
							"You must enter a password!", null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					MobileDesktop.showDisplayable(alert);
					return;
				}

				// The comparison is exact, unlike the trimmed empty check above, so trailing
				// spaces must match too.
				if (passwordField.getString().compareTo(
						confirmField.getString()) != 0) {
					Alert alert = new Alert("Error",
							"The passwords entered do not match!", null,
							AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					MobileDesktop.showDisplayable(alert);
					return;
				}

				Settings.setBoolean("enablepassword", true);
				Settings.setString("password", passwordField.getString());
			} else {
				Settings.setBoolean("enablepassword", false);
				Settings.setString("password", "");
			}

			// Every rejected Save returns before this point, so a failed check leaves all stored
			// settings unchanged.
			Settings.setInt("bufferupdate", Integer.parseInt(intervalField
					.getString()));
			Settings.setBoolean("showsplash", splashChoice.isSelected(0));
		}

		// Reached after a successful save or on Cancel. A rejected save has already returned, so
		// the form stays open under its alert.
		if (command == saveCommand || command == cancelCommand) {
			MobileDesktop.showDesktop();
		}
	}
}
