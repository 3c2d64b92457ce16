/*
 * Shows a yes/no confirmation alert that acts as its own command listener and passes the user's
 * choice to the subclass's onYes or onNo.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public abstract class ConfirmAlert extends Alert implements
		CommandListener {
	public static final Command yesCommand = new Command("Yes",
			Command.OK, 1);
	public static final Command noCommand = new Command("No",
			Command.CANCEL, 2);

	public ConfirmAlert(final String text) {
		super("Confirm", text, null, AlertType.CONFIRMATION);

		addCommand(yesCommand);
		addCommand(noCommand);
		setCommandListener(this);
	}

	/**
	 * Matches by identity against the shared static commands, so any other command added to the
	 * alert is ignored.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == yesCommand)
			onYes();
		else if (c == noCommand)
			onNo();
	}

	public abstract void onYes();

	public abstract void onNo();
}
