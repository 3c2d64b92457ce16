/*
 * Shows the contents of the shared Log buffer, total memory and the platform name on a form.
 * Cancel returns to the screen that was shown before. Any other command empties the log and the
 * form.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DebugForm extends Form implements CommandListener {

	private Displayable previousDisplayable;
	private Display display;

	public DebugForm(Displayable previousDisplayable, Display display) {

		super("Debug");

		String log = Log.buffer.toString();

		append(log + "\nTotal Memory: " + Runtime.getRuntime().totalMemory() +
				"\nDevice: " + System.getProperty("microedition.platform"));

		this.previousDisplayable = previousDisplayable;
		this.display = display;

		addCommand(new Command("Cancel", Command.CANCEL, 1));
		addCommand(new Command("Clear", Command.SCREEN, 1));

		setCommandListener(this);
	}


	public void commandAction(Command c, Displayable d) {

		if(c.getCommandType() == Command.CANCEL) {
			
			// Without both references there is nowhere to return to, so Cancel does nothing.
			if(previousDisplayable == null || display == null) {
				return;
			}
			
			display.setCurrent(previousDisplayable);
		}
		else {
			// Replaces the static buffer rather than clearing the form alone, so later log output
			// starts from empty as well.
			Log.buffer = new StringBuffer();
			deleteAll();
			append(Log.buffer.toString());
		}
	}
}
