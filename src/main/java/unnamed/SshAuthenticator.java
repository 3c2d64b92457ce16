package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * connect runs on its own thread, and each prompt blocks that thread until the user answers. So
 * the prompting methods must be called from the connect thread, never from the UI event thread,
 * which has to deliver the command that ends each wait. Set statusListener before any prompt,
 * since each prompt reports progress through it.
 */
public abstract class SshAuthenticator {

	private KeyConfirmDialog keyDialog;
	private UsernameForm usernameForm;
	private PasswordForm passwordForm;
	private InfoPromptForm infoForm;


	private boolean saveCredentials;

	private byte[] acceptedKey = null;

	private String host = null;

	private String username = null;
	private String password = null;
	private String presetUsername = null;
	private String presetPassword = null;

	private String[] infoResponses = null;

	public boolean running = false;

	public RemoteDesktopCanvas statusListener;

	public SshAuthenticator(String host, String username, String password, boolean saveCredentials) {
		this.host = host;
		this.presetUsername = username;
		this.presetPassword = password;
		this.saveCredentials = saveCredentials;
	}

	final public void start() {
		running = true;

		new Thread(
			new Runnable() {
				public void run() { connect(); }
			}
		).start();
	}

	public abstract void onStatus(String status);

	public abstract void onError(String type, Exception ex, boolean isFatal);

	public abstract void onTunnelData(byte[] data);

	public abstract void onCredentials(String username, String password);

	public abstract void connect();

	/**
	 * Verifies the server's public key against locally stored keys
	 * @param fingerprint The fingerprint of the host key, shown to the user
	 * @param key The host key as a byte array
	 * @return True if the key matches a local key or was accepted by the user, false otherwise
	 */
	public final boolean verifyHostKey(String fingerprint, byte[] key) {

		// A key accepted earlier in this session is trusted without asking again, even if it
		// differs from the stored one.
		if(acceptedKey != null && keysEqual(acceptedKey, key)) {
			return true; // this key was already accepted this session
		}

		// One stored key per host name.
		byte[] existingKey = Settings.getBytes("SSHKey-" + this.host, null);

		if(existingKey != null) {

			if(keysEqual(existingKey, key)) {
				return true;
			}

			// Ask the user if they want to add the key
			keyDialog = new KeyConfirmDialog("WARNING, the server key has changed!\nWould you like to accept the server key?\nKey fingerprint is: " + fingerprint);
		}
		else {

			// Ask the user if they want to add the key
			keyDialog = new KeyConfirmDialog("Would you like to accept the server key?\nKey fingerprint is: " + fingerprint);
		}

		MobileDesktop.showDisplayable(keyDialog);
		
		int choice = keyDialog.waitForChoice();
		
		statusListener.showLoading("Sending key...");
		
		keyDialog = null;

		// Choices come from KeyConfirmDialog: 0 is cancel, 1 accepts for this session only, and 2
		// also stores the key for later sessions.
		if(choice == 0) { //No
			return false;
		}
		else if (choice == 2) {
			acceptedKey = key;
			//cache host key
			Settings.setBytes("SSHKey-" + this.host, acceptedKey);
			return true;
		}
		else {

			acceptedKey = key;
			return true;
		}
	}

	/**
	 * Keys are equal only when the lengths match and every byte matches.
	 */
	private static boolean keysEqual(byte[] k1, byte[] k2) {

		if(k1.length != k2.length) {
			return false;
		}

		for(int i = 0; i < k1.length; i++) {
			if(k1[i] != k2[i]) {
				return false;
			}
		}

		return true;
	}

	final public String getUsername() {

		if(username == null) {
			// An empty preset means ask the user, and the preset must not be null. The answer is
			// kept, so later calls return it without prompting.
			if(presetUsername.length() > 0)
				username = presetUsername;
			else {
				usernameForm = new UsernameForm();

				MobileDesktop.showDisplayable(usernameForm);
				
				try {
					// Polls every 100 ms until OK sets submitted. An interruption ends the wait
					// early and may leave null to return.
					while(!usernameForm.submitted) {
						Thread.sleep(100);
					}
				}
				catch(Exception e) {}
				
				usernameForm = null;
				
				statusListener.showLoading("Sending username...");
			}
		}

		return username;
	}

	final public String getPassword() {

		if(password == null) {

			// Same rule as getUsername: an empty preset prompts, and the result is kept for later
			// calls.
			if(presetPassword.length() > 0) {
				password = presetPassword;
			}
			else {
				passwordForm = new PasswordForm();

				MobileDesktop.showDisplayable(passwordForm);
				
				try {
					while(!passwordForm.submitted) {
						Thread.sleep(100);
					}
				}
				catch(Exception e) {}
				
				passwordForm = null;
				
				statusListener.showLoading("Sending password...");
			}
		}

		return password;
	}

	/**
	 * Prompts the user for keyboard-interactive authentication responses.
	 * 
	 * @param name title of the prompt
	 * @param instruction instruction shown to the user
	 * @param prompts one label per requested response
	 * @param echo per prompt, selects which kind of text field is used
	 * @return Array of responses
	 */
	final public String[] promptInfo(String name, String instruction, String[] prompts, boolean[] echo) {

		// If we haven't been given details to login
		// Prompt the user.
		if(infoResponses == null)
		{
				// Responses are kept after the first submission, so later calls return the same
				// answers without showing the form.
				infoForm = new InfoPromptForm(name, instruction, prompts, echo);
				MobileDesktop.showDisplayable(infoForm);
				
				try {
					while(!infoForm.submitted) {
						Thread.sleep(100);
					}
				}
				catch(Exception e) {}
				
				infoForm = null;

				statusListener.showLoading("Sending info...");
		}

		return infoResponses;
	}

	public final String getPassphrase() {return null;}

	final class UsernameForm extends Form implements CommandListener {

			public volatile boolean submitted = false;
			
			private TextField usernameField;

			public UsernameForm() {
				super("SSH Authentication");
				
				// Set up the components
				usernameField = new TextField("SSH username:", "", 256, TextField.ANY);
				append(usernameField);

				addCommand(new Command("OK", Command.OK, 1));

				setCommandListener(this);
			}
			
			public void commandAction(Command c, Displayable d) {
				SshAuthenticator.this.username = usernameField.getString();
				
				submitted = true;
			}
	}

	final class PasswordForm extends Form implements CommandListener {

			public volatile boolean submitted = false;
			
			private ChoiceGroup saveOption;
			private TextField passwordField;

			public PasswordForm() {
				super("SSH Authentication");
				
				// Set up the components
				passwordField = new TextField("SSH password:", "", 20, TextField.PASSWORD);
				append(passwordField);

				// Created even when it is not appended, so commandAction can always query it. If
				// it is never shown, its item stays unselected and nothing is saved.
				saveOption = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{"Save password"}, null);
				if(SshAuthenticator.this.saveCredentials) {
					append(saveOption);
				}

				addCommand(new Command("OK", Command.OK, 1));

				setCommandListener(this);
			}
			
			public void commandAction(Command c, Displayable d) {
				SshAuthenticator.this.password = passwordField.getString();

				//Check if the user wishes to save this username/password combination
				if(saveOption.isSelected(0)) {
					SshAuthenticator.this.onCredentials(SshAuthenticator.this.username, SshAuthenticator.this.password);
				}
				
				submitted = true;
			}
	}

	final class InfoPromptForm extends Form implements CommandListener {

			public volatile boolean submitted = false;
			
			private TextField[] fields;
			
			public InfoPromptForm(String name, String instruction, String[] prompts, boolean[] echo) {
				super(name);

				// Append the instruction
				append(instruction);

				// Add a field for each prompt
				fields = new TextField[prompts.length];
				for(int i = 0; i < prompts.length; i++) {
					if(echo[i]) {
						fields[i] = new TextField(prompts[i] + " ", "", 2000, TextField.ANY);
					}
					else {
						fields[i] = new TextField(prompts[i] + " ", "", 2000, TextField.PASSWORD);
					}

					append(fields[i]);
				}

				addCommand(new Command("OK", Command.OK, 1));

				setCommandListener(this);
			}
			
			public void commandAction(Command c, Displayable d) {
				// One response per prompt, in prompt order.
				SshAuthenticator.this.infoResponses = new String[fields.length];
				
				// Save all the fields into the response array
				for(int i = 0; i < fields.length; i++) {

					SshAuthenticator.this.infoResponses[i] = fields[i].getString();
				}
				
				submitted = true;
			}
	}

	final class KeyConfirmDialog extends Alert implements CommandListener {
		private Command acceptCommand = new Command("Accept", Command.OK, 1);
		private Command acceptAndCacheCommand = new Command("Accept and Cache", Command.SCREEN, 1);
		private Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
		private int selectedChoice = 0;
		private boolean chosen = false;

		public KeyConfirmDialog(String confirmMsg) {
			super(null, confirmMsg, null, AlertType.CONFIRMATION);
			addCommand(acceptCommand);
			addCommand(acceptAndCacheCommand);
			addCommand(cancelCommand);
			setCommandListener(this);
		}

		public void commandAction(Command cmd, Displayable d) {
			// Any command other than the two accept commands counts as cancel (0).
			selectedChoice = cmd == acceptCommand ? 1 : (cmd == acceptAndCacheCommand ? 2 : 0);
			notifyWaiter();
		}

		private synchronized void notifyWaiter() {
			chosen = true;
			notify();
		}

		public synchronized int waitForChoice() {
			// Returns once commandAction has run, even before this wait began. An interruption
			// returns the current choice, which is 0 unless one was made.
			try { while (!chosen) wait(); } catch (InterruptedException ie) { }
			return selectedChoice;
		}
	}

}
