/*
 * The constructor shows the device id and a code field and adds Back only for a
 * ConnectionListScreen. Register starts a thread that posts to the server and reads the whole
 * reply. It then either stores the paid flag and calls launchMain, or shows an alert with the
 * reply or a described exception.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Registration screen. Register posts the device id and the code, one per line, to the licence
 * server named by the License-Server property; only an answer of 200 with the body "OK" stores
 * "paid". Opened from the connection list, which it is handed as previous, Back returns there.
 */
public final class LicenseForm extends Form implements CommandListener {
	private BaseMidlet midlet;
	private Displayable previous;
	private String deviceId;
	private TextField codeField;
	private Command registerCommand;
	private Command backCommand;
	private Command exitCommand;

	public LicenseForm(BaseMidlet midlet, Displayable previous) {
		super("Register");
		this.midlet = midlet;
		this.previous = previous;
		// The id is read once, so the id on screen and the id posted are the same.
		deviceId = Transport2.getDeviceId();

		append(new StringItem("Device ID: ", deviceId));
		// The code is limited to 64 characters of any kind.
		codeField = new TextField("Registration code:", "", 64, TextField.ANY);
		append(codeField);

		registerCommand = new Command("Register", Command.OK, 1);
		addCommand(registerCommand);
		if (previous instanceof ConnectionListScreen) {
			backCommand = new Command("Back", Command.BACK, 2);
			addCommand(backCommand);
		}
		exitCommand = new Command("Exit", Command.EXIT, 3);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == registerCommand) {
			// The request must not block the event thread.
			new Thread(new Runnable() {
				public void run() {
					// The code is trimmed, so spaces typed around it are not sent.
					register(codeField.getString().trim());
				}
			}).start();
		} else if (c == backCommand) {
			midlet.getDisplay().setCurrent(previous);
		} else if (c == exitCommand) {
			midlet.notifyDestroyed();
		}
	}

	private void register(String code) {
		String answer;
		try {
			// Any failure to open the connection, including a missing property, ends in the catch
			// below.
			HttpConnection http = (HttpConnection) Connector.open(midlet.getAppProperty("License-Server"));
			try {
				http.setRequestMethod(HttpConnection.POST);
				OutputStream out = http.openOutputStream();
				// The body is the id, a newline and then the code, encoded with the platform
				// default encoding.
				out.write((deviceId + "\n" + code).getBytes());
				out.close();
				int status = http.getResponseCode();
				InputStream in = http.openInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;) {
					body.write(b);
				}
				in.close();
				// The body is trimmed, so "OK" followed by a newline also passes. Any other body
				// becomes the alert text.
				answer = new String(body.toByteArray()).trim();
				if (status == HttpConnection.HTTP_OK && answer.equals("OK")) {
					Settings.setBoolean("paid", true);
					midlet.launchMain();
					// Returning here skips the alert, and the finally block still closes the
					// connection.
					return;
				}
			} finally {
				http.close();
			}
		} catch (Exception e) {
			// Exceptions from any step of the request end here and are turned into text for the
			// alert.
			answer = ErrorMessages.describeError(e);
		}
		Alert alert = new Alert("Registration failed", answer, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// When the alert is dismissed, the form comes back so another code can be tried.
		midlet.getDisplay().setCurrent(alert, this);
	}
}
