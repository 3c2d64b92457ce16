/*
 * Builds the form for creating or editing a saved remote-desktop connection and for starting a
 * one-off connection. The constructor fills the fields from an existing profile or sets defaults.
 * Item changes then switch the form between an RDP layout and a VNC layout, with SSH tunnel fields
 * added at the end when ticked. The show and hide methods delete and insert items by fixed index,
 * so they depend on the exact item order built here. Save checks the name and input and hands the
 * profile to the list screen, while Connect Once connects without storing anything.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ConnectionEditForm extends Form implements CommandListener,
		ItemStateListener {
	private TextField nameField;
	private TextField hostField;
	private ProtocolChoiceGroup protocolField;
	private TextField portField;
	private TextField passwordField;
	private ChoiceGroup zoomChoice;
	private ChoiceGroup viewChoice;
	private TextField usernameField;
	private TextField domainField;
	private ChoiceGroup desktopSizeChoice;
	private ChoiceGroup consoleChoice;
	private ChoiceGroup encodingChoice;
	private ChoiceGroup tunnelChoice;
	private TextField sshHostField;
	private TextField sshPortField;
	private TextField sshUsernameField;
	private TextField sshPasswordField;
	/**
	 * Profile being edited, or null for a new connection; it decides the title, the defaults, and
	 * whether saving adds or replaces.
	 */
	private ConnectionProfile connectionConfig;
	private Vector connectionList;
	private ConnectionListScreen listScreen;
	private Command saveCommand;
	private Command connectOnceCommand;
	private Command cancelCommand;
	private Command helpCommand;
	/**
	 * Tracks the layout on screen so itemStateChanged rebuilds only when the protocol really
	 * changes.
	 */
	private boolean rdpMode = true;
	/**
	 * True while the four SSH items sit at the end of the form.
	 */
	private boolean sshEnabled = false;
	/**
	 * Volatile because the protocol polling thread reads it while the UI thread sets it.
	 */
	private volatile boolean connecting = false;

	public ConnectionEditForm(ConnectionProfile connection,
			Vector connectionList, ConnectionListScreen listScreen) {
		super(connection == null ? "New Connection" : "Edit Connection");
		connectionConfig = connection;
		this.connectionList = connectionList;
		this.listScreen = listScreen;
		nameField = new TextField("Name:", "", 255, TextField.ANY);
		append(nameField);
		hostField = new TextField("Hostname/IP:", "", 255,
				TextField.URL | TextField.NON_PREDICTIVE);
		append(hostField);
		protocolField = new ProtocolChoiceGroup("Protocol:", ChoiceGroup.POPUP,
				new String[] { "RDP", "VNC" });

		append(protocolField);
		// Defaults to the RDP port because the form starts in the RDP layout.
		portField = new TextField("Port:", "3389", 5, TextField.NUMERIC);
		append(portField);
		usernameField = new TextField("User name:", "", 255, TextField.ANY);
		append(usernameField);
		passwordField = new TextField("Password:", "", 255,
				TextField.PASSWORD | TextField.NON_PREDICTIVE);
		append(passwordField);
		domainField = new TextField("Domain:", "", 255, TextField.ANY);
		append(domainField);
		desktopSizeChoice = new ChoiceGroup("Desktop Size:",
				ChoiceGroup.POPUP, new String[] { "320 x 240", "640 x 480",
						"800 x 600", "1024 x768" }, null);
		append(desktopSizeChoice);
		zoomChoice = new ChoiceGroup("Initial zoom level:",
				ChoiceGroup.POPUP, new String[] { "1:1", "2:1" }, null);
		append(zoomChoice);
		viewChoice = new ChoiceGroup("Initial view:", ChoiceGroup.POPUP,
				new String[] { "Top Left", "Center", "Bottom Left" }, null);
		append(viewChoice);
		consoleChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
				new String[] { "Attach to Console" }, null);
		append(consoleChoice);
		// Encoding, tunnel and SSH items are created here but not appended; only the VNC layout
		// and the tunnel option add them.
		encodingChoice = new ChoiceGroup("Preferred encoding:",
				ChoiceGroup.POPUP, new String[] { "ZRLE", "Hextile", "Raw" },
				null);
		tunnelChoice = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
				new String[] { "Tunnel over SSH" }, null);
		sshHostField = new TextField("SSH server hostname/IP:", "", 1000,
				TextField.URL);
		sshPortField = new TextField("SSH server port:", "22", 5,
				TextField.NUMERIC);
		sshUsernameField = new TextField("SSH username:", "", 255, TextField.ANY);
		sshPasswordField = new TextField("SSH password:", "", 255, TextField.PASSWORD);
		saveCommand = new Command("Save", Command.OK, 1);
		addCommand(saveCommand);
		connectOnceCommand = new Command("Connect Once", Command.OK, 2);
		addCommand(connectOnceCommand);
		helpCommand = new Command("Help", Command.HELP, 3);
		addCommand(helpCommand);
		cancelCommand = new Command("Cancel", Command.CANCEL, 4);
		addCommand(cancelCommand);
		setCommandListener(this);
		// New profiles default to 640 x 480 and the centred view.
		if (connection == null) {
			desktopSizeChoice.setSelectedIndex(1, true);
			viewChoice.setSelectedIndex(1, true);
		} else {
			nameField.setString(connection.name);
			hostField.setString(connection.host);
			// The protocol is stored inverted: 1 is RDP (index 0) and 0 is VNC (index 1).
			protocolField.select(1 - connection.protocol);
			portField.setString(new StringBuffer().append(connection.port)
					.toString());
			passwordField.setString(connection.password);
			usernameField.setString(connection.username);
			domainField.setString(connection.domain);
			// Any width other than 320, 800 or 1024 selects 640 x 480, matching the default in
			// fillConnection.
			switch (connection.width) {
			case 320:
				desktopSizeChoice.setSelectedIndex(0, true);
				break;
			case 800:
				desktopSizeChoice.setSelectedIndex(2, true);
				break;
			case 1024:
				desktopSizeChoice.setSelectedIndex(3, true);
				break;
			default:
				desktopSizeChoice.setSelectedIndex(1, true);
				break;
			}
			consoleChoice.setSelectedIndex(0, connection.console);
			// zoom holds the zoom index plus one, so 1 selects 1:1 and 2 selects 2:1.
			zoomChoice.setSelectedIndex(connection.zoom - 1, true);
			viewChoice.setSelectedIndex(connection.initialView, true);
			// Encoding is stored as the choice index: 0 is ZRLE, 1 is Hextile and 2 is Raw.
			encodingChoice.setSelectedIndex(connection.encoding, true);
			tunnelChoice.setSelectedIndex(0, connection.sshTunnel);
			sshHostField.setString(connection.sshHost);
			sshPortField.setString(new StringBuffer().append(
					connection.sshPort).toString());
			sshUsernameField.setString(connection.sshUsername);
			sshPasswordField.setString(connection.sshPassword);
			// All fields are filled first, so switching to the VNC layout only moves items; it
			// also appends the SSH fields if tunnelling was saved as on.
			if (connection.protocol == 0)
				showVncFields();
		}
		setItemStateListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == saveCommand) {
			saveConnection();
		} else if (c == connectOnceCommand) {
			// Connect Once fills a fresh profile that is never added to the list. It then starts
			// an RDP session when the stored protocol is 1 and a VNC client otherwise.
			if (validateInput()) {
				connecting = true;
				ConnectionProfile connection = new ConnectionProfile();
				fillConnection(connection);
				if (connection.protocol == 1) {
					RdpSession rdp = new RdpSession(connection);
					rdp.connect();
				} else {
					VncClient vnc = new VncClient(connection,null);
					vnc.connect();
				}
			}
		} else if (c == cancelCommand) {
			connecting = true;
			MobileDesktop.showDesktop();
		} else if (c == helpCommand) {
			// The help form's only command returns to this same form, so the values already
			// entered are kept.
			Form helpForm = new Form("Mobile Desktop Help");

			helpForm.append("Name - The name of the connection as you want it to appear in the connection list.\n\nHostname/IP - The hostname or IP address of the computer you want to connect to.  If you are using a BlackBerry Enterprise Server, you can enter an internal IP address inside your private network.\n\nProtocol - The type of connection to perform.  Select VNC to connect to a VNC server.  Select RDP to connect to Microsoft Terminal Services or Remote Desktop.\n\n\n\nPort - The port that the server is running on. The default is 5900 for VNC and 3389 for RDP.\n\nInitial zoom level - Select the zoom level for the initial view of the computer screen you are connecting to.  Select '1:1' to view it full size or '2:1' for half size.\n\nInitial view - Select what part of the remote computer screen will be the first to appear.\n\n* RDP settings *\n\nUser name: Enter the Windows user name that the remote computer will use to authenticate access (optional).\n\nPassword: Enter the Windows password associated with the user name account. (optional).\n\nDomain: Enter the domain name to use with the account (optional)\n\nDesktop Size: Select the dimensions you would like the desktop to be in pixels.  A smaller desktop will result in a faster connection and less data being transmitted.\n\nColors: Select the number of colors to display. Fewer colors will use less data and will be faster.\n\nAttach to Console: Connects to the console session of the specified Windows Server 2003 family operating system.\n\n* VNC settings *\n\nPassword - Optional password of the VNC server. If you do not enter it, you will be prompted to do so when you connect.\n\nPreferred encoding - Select the VNC encoding scheme to use. Hextile is the fastest but uses more data. ZRLE is slower but uses much less data.  RAW uses the most data because it performs no compression.\n\nTunnel over SSH - Select this checkbox if you want the VNC connection tunnelled over an SSH-encrypted connection.\n\nSSH server hostname/ip - Enter the hostname or IP of the SSH server to connect to.\n\nSSH server port - Enter the port number of the SSH server. The default is 22.\n\nSSH username - Enter the username to authenticate with the SSH server (optional).\n\nSSH password - Enter the password to authenticate with the SSH server (optional).\n\nTo save this information in your list of connections, click 'Save' on the menu.\n\nTo connect to the specified computer once and not save connection details, click 'Connect Once' on the menu.");
			helpForm.addCommand(new Command("Close",Command.CANCEL,1));
			helpForm.setCommandListener(new CommandListener() {
				public void commandAction(Command command, Displayable displayable) {
					MobileDesktop.showDisplayable(ConnectionEditForm.this);
				}																
			});
			MobileDesktop.showDisplayable(helpForm);
		}

	}

	/**
	 * Switching protocol rebuilds the layout and overwrites the port with that protocol's default,
	 * so a port typed before the switch is lost. Going from RDP to VNC sets 5900, and going from
	 * VNC to RDP sets 3389.
	 */
	public final void itemStateChanged(Item item) {
		Log.debug("received change event");
		if (item == protocolField) {
			if (protocolField.getSelectedIndex() == 0 && !rdpMode) {
				showRdpFields();
				portField.setString("3389");
			} else if (protocolField.getSelectedIndex() == 1 && rdpMode) {
				showVncFields();
				portField.setString("5900");
			}
		} else if (item == tunnelChoice) {
			// Adds the SSH items when the box is ticked and they are hidden; in every other case
			// it removes them if they are shown.
			if (tunnelChoice.isSelected(0) && !sshEnabled)
				showSshFields();
			else if (sshEnabled)
				hideSshFields();
		}
	}

	private void showSshFields() {
		if (!sshEnabled) {
			sshEnabled = true;
			append(sshHostField);
			append(sshPortField);
			append(sshUsernameField);
			append(sshPasswordField);
		}
	}

	/**
	 * Deletes indices 12 down to 9, the SSH items appended after the tunnel box at 8 in the VNC
	 * layout. Going from the highest index down keeps each lower index pointing at the same item.
	 */
	private void hideSshFields() {
		if (sshEnabled) {
			sshEnabled = false;
			delete(12);
			delete(11);
			delete(10);
			delete(9);
		}
	}

	/**
	 * Turns the RDP layout (name 0, host 1, protocol 2, port 3, username 4, password 5, domain 6,
	 * size 7, zoom 8, view 9, console 10) into name, host, protocol, port, password, encoding,
	 * zoom, view, tunnel. Deleting 10, 7, 6 and 4 in falling order removes console, size, domain
	 * and username without shifting the later targets. Encoding then goes in at 5, right after
	 * password.
	 */
	private void showVncFields() {
		rdpMode = false;
		delete(10);
		delete(7);
		delete(6);
		delete(4);
		insert(5, encodingChoice);
		append(tunnelChoice);
		if (tunnelChoice.isSelected(0))
			showSshFields();
	}

	/**
	 * Reverses showVncFields. The SSH items go first so the tunnel box is last at 8, then deleting
	 * 8 and 5 drops tunnel and encoding. The inserts at 4, 6 and 7 restore username, domain and
	 * size ahead of zoom and view, and console is appended at 10.
	 */
	private void showRdpFields() {
		rdpMode = true;
		if (tunnelChoice.isSelected(0))
			hideSshFields();
		delete(8);
		delete(5);
		insert(4, usernameField);
		insert(6, domainField);
		insert(7, desktopSizeChoice);
		append(consoleChoice);
	}

	/**
	 * Checks only that the host and port, and the SSH host and port when tunnelling is ticked, are
	 * not blank. It stops at the first problem, showing its alert and returning false.
	 */
	private boolean validateInput() {
		if (hostField.getString().trim().length() == 0) {
			Alert alert = new Alert("Error", "You must enter a hostname!",
					null, AlertType.ERROR);
			// The alert stays up until the user dismisses it.
			alert.setTimeout(Alert.FOREVER);
			MobileDesktop.showDisplayable(alert);
			return false;
		}
		if (portField.getString().trim().length() == 0) {
			Alert alert = new Alert("Error", "You must enter a port!",
					null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			MobileDesktop.showDisplayable(alert);
			return false;
		}
		if (tunnelChoice.isSelected(0)) {
			if (sshHostField.getString().trim().length() == 0) {
				Alert alert = new Alert("Error",
						"You must enter an ssh hostname or IP!", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				MobileDesktop.showDisplayable(alert);
				return false;
			}
			if (sshPortField.getString().trim().length() == 0) {
				Alert alert = new Alert("Error",
						"You must enter an ssh server port number!", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				MobileDesktop.showDisplayable(alert);
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks the name before the input: an empty name falls back to the trimmed host, and the save
	 * is refused if another profile already has that exact name. The identity test skips the
	 * profile being edited, so saving it under its current name passes.
	 */
	private void saveConnection() {
		String name = nameField.getString();
		if (name.trim().length() == 0)
			name = hostField.getString().trim();
		for (int i = 0; i < connectionList.size(); i++)
			if (((ConnectionProfile) connectionList.elementAt(i)).name
					.compareTo(name) == 0
					&& connectionList.elementAt(i) != connectionConfig) {
				Alert alert = new Alert("Error",
						"A connection with this name already exists!", null,
						AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				MobileDesktop.showDisplayable(alert);
				return;
			}
		if (validateInput()) {
			// An edited profile is filled in place, so the object already in the list holds the
			// new values before replaceConnection is called.
			ConnectionProfile connection = connectionConfig == null ? new ConnectionProfile()
					: connectionConfig;
			fillConnection(connection);
			if (connectionConfig == null)
				listScreen.addConnection(connection);
			else
				listScreen.replaceConnection(connection);
			connecting = true;
			MobileDesktop.showDesktop();
		}
	}

	/**
	 * Copies every field, including items hidden by the current layout, so a profile keeps
	 * whatever those hidden items last held.
	 */
	private void fillConnection(ConnectionProfile connection) {
		connection.name = nameField.getString();
		connection.host = hostField.getString();
		if (connection.name.trim().length() == 0)
			connection.name = connection.host;
		connection.protocol = 1 - protocolField.getSelectedIndex();
		// Both callers run validateInput first, since an empty port would make parseInt throw
		// NumberFormatException.
		connection.port = Integer.parseInt(portField.getString());
		connection.password = passwordField.getString();
		connection.username = usernameField.getString();
		connection.domain = domainField.getString();
		connection.encoding = encodingChoice.getSelectedIndex();
		connection.zoom = zoomChoice.getSelectedIndex() + 1;
		connection.initialView = viewChoice.getSelectedIndex();
		connection.console = consoleChoice.isSelected(0);
		// Maps the choice index back to a size, the reverse of the constructor's width switch; for
		// example, index 2 gives 800 x 600.
		switch (desktopSizeChoice.getSelectedIndex()) {
		case 0:
			connection.width = 320;
			connection.height = 240;
			break;
		case 2:
			connection.width = 800;
			connection.height = 600;
			break;
		case 3:
			connection.width = 1024;
			connection.height = 768;
			break;
		default:
			connection.width = 640;
			connection.height = 480;
			break;
		}
		connection.sshTunnel = tunnelChoice.isSelected(0);
		connection.sshHost = sshHostField.getString();
		// Parsed whether or not tunnelling is ticked; the field starts at 22. Left empty, which
		// only an unticked tunnel allows, it keeps the profile's port.
		if (sshPortField.getString().trim().length() > 0)
			connection.sshPort = Integer.parseInt(sshPortField.getString());
		connection.sshUsername = sshUsernameField.getString();
		connection.sshPassword = sshPasswordField.getString();
	}

	/**
	 * A protocol choice whose own thread notices selection changes and raises item state events
	 * for them, so itemStateChanged sees protocol switches.
	 */
	private final class ProtocolChoiceGroup extends ChoiceGroup {
		private int lastSelectedIndex = 0;

		public ProtocolChoiceGroup(String label, int choiceType,
				String[] elements) {
			super(label, choiceType, elements, null);
			// Starts from the initial selection so the poller reports nothing until the selection
			// changes.
			lastSelectedIndex = getSelectedIndex();
			// Polls the selection and reports each change to the item state listener
			new Thread(new Runnable() {
				public final void run() {
					try {
						// Polling stops once connecting is true, as the form is left by Save,
						// Connect Once or Cancel. Any exception, interruption included, also
						// ends it without a report.
						while (!connecting) {
							if (lastSelectedIndex != getSelectedIndex()) {
								lastSelectedIndex = getSelectedIndex();
								// Reaches the form's item state listener, here itemStateChanged.
								notifyStateChanged();
							}
							Thread.sleep(100);
						}
					} catch (Exception exception) {
					}
				}
			}).start();
		}

		/**
		 * Updates lastSelectedIndex before selecting, so the poller treats a selection made in
		 * code as already seen; this is why the constructor calls showVncFields itself for VNC
		 * profiles.
		 */
		public final void select(int index) {
			lastSelectedIndex = index;
			super.setSelectedIndex(index, true);
		}
	}
}
