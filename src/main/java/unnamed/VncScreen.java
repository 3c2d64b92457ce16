/*
 * Canvas for a VNC session that builds the framebuffer viewport and collects the password through
 * a form. setScreenSize replaces the viewport with a new EncodingDecoder only when there is none
 * yet or the size differs, and then applies the current zoom. authenticate shows PasswordForm and
 * polls every 100 ms until the form's command handler sets submitted. The handler sets that flag
 * only after storing the password on the session. Any exception, including an interrupt, ends the
 * wait without notice.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class VncScreen extends RemoteDesktopCanvas {
	
	/** Access to the session for local classes */
	private static ScreenCallbacks getSession(VncScreen vncScreen) {
		// Lets the inner PasswordForm reach the outer canvas's session field.
		return vncScreen.session;
	}
	
	public VncScreen(VncClient session) {
		super(session);
	}
	
	public Integer[] getExtraKeys() {
		// Returns 28 codes in three groups of 6, 10 and 12, building a fresh array on each call.
		return new Integer[] {
			new Integer(-2),
			new Integer(-3),
			new Integer(-4),
			new Integer(-6),
			new Integer(-5),
			new Integer(27),

			new Integer(65289),
			new Integer(65379),
			new Integer(65360),
			new Integer(65367),
			new Integer(65365),
			new Integer(65366),
			new Integer(65362),
			new Integer(65364),
			new Integer(65361),
			new Integer(65363),
			
			/* Function keys */
			new Integer(65470),
			new Integer(65471),
			new Integer(65472),
			new Integer(65473),
			new Integer(65474),
			new Integer(65475),
			new Integer(65476),
			new Integer(65477),
			new Integer(65478),
			new Integer(65479),
			new Integer(65480),
			new Integer(65481)
		};
	}
	
	
	public void setScreenSize(int w, int h) {
		Log.write("Setting screen size " + w + "x" + h);
		if ((viewport == null) || (w != viewport.width) || (h != viewport.height)) {
			// The new viewport is sized to the canvas, and the zoom level is then applied to its
			// own current offsets.
			viewport = new EncodingDecoder(w, h, getWidth(), getHeight());
			viewport.setScaleOffset(zoomLevel, viewport.offsetX, viewport.offsetY);
		}
	}

	/** Pop up a form and block until a password is entered. */
	public void authenticate() {
		try {
	
			PasswordForm pwForm = new PasswordForm();
	
			/* Show dialog form, wait for result */
			MobileDesktop.showDisplayable(pwForm);
			// Busy-waits on the volatile flag that commandAction sets, so calling this on the
			// event thread would block the command that ends the wait.
			while (! pwForm.submitted) {
				Thread.sleep(100);
			}
	
			showLoading("Authenticating...");
			
		} catch (Exception e) {
			/* Give up silently */
		}
	}

	final class PasswordForm extends Form implements CommandListener {

		/** Password entry */
		private TextField passwordField;
		private ChoiceGroup saveChoice;

		/**
		 * Declared volatile so that the polling thread in authenticate sees the write made in
		 * commandAction.
		 */
		public volatile boolean submitted = false;
	
		public PasswordForm() {
			super("VNC password required");
	
			passwordField = new TextField("Password: ", "", 20, TextField.PASSWORD);
			append(passwordField);
			
			/* Append choice of whether to save password */
			saveChoice = new ChoiceGroup(null, Choice.MULTIPLE,
				new String[] { "Save password" }, null);
			// The save option is appended only when the session has a connection list to save
			// into.
			if (((VncClient) getSession(VncScreen.this)).connections != null) {
				append(saveChoice);
			}
			
			addCommand(new Command("OK", Command.OK, 1));
	
			setCommandListener(this);
		}
		
		public void commandAction(Command c, Displayable d) {
			((VncClient) getSession(VncScreen.this)).password = passwordField.getString();
			
			/* Save password if the choice form item was set */
			if (saveChoice.isSelected(0)) {
				((VncClient) getSession(VncScreen.this)).settings.password = passwordField.getString();
				// Persists the whole connection list after the settings password has been updated.
				ConnectionListScreen.saveConnections(((VncClient) getSession(VncScreen.this)).connections);
			}
			
			// Must stay last, because authenticate continues as soon as this flag is true.
			submitted = true;
		}
	}
}
