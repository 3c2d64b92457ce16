/*
 * Shows the saved connection profiles as an implicit list and handles every menu command in
 * commandAction. The Vector connections and the list's items are kept in step by index, so each
 * add, replace or remove changes both at the same position. It then rewrites the whole set to
 * Settings as NumConnections plus one Connection-i byte record per entry. Connect, Edit and Delete
 * are attached only while at least one entry exists, and selecting an entry runs Connect. The
 * other commands open forms, alerts or help text, which come back through
 * MobileDesktop.showDesktop or showDisplayable(this).
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ConnectionListScreen extends List implements CommandListener {

    private MobileDesktop midlet;
    /**
     * Holds ConnectionProfile objects in the same order as the list's items, so one
     * getSelectedIndex value indexes both; addConnection keeps it sorted by name.
     */
    private Vector connections;
    /**
     * Connect, Edit and Delete are created here but attached only while at least one profile
     * exists; see loadConnections, addConnection and removeConnection.
     */
    private Command connectCommand;
    private Command newCommand;
    private Command editCommand;
    private Command deleteCommand;
    private Command settingsCommand;
    private Command dataUsageCommand;
    /**
     * OK and Clear are never added to the list itself; showDataUsage attaches them to its alert.
     */
    private Command okCommand;
    private Command clearCommand;
    private Command helpCommand;
    private Command aboutCommand;
    private Command registerCommand;
    private Command exitCommand;
    /**
     * The icons stay null if loading or scaling throws, and entries are then shown without an
     * image.
     */
    private Image vncIcon;
    private Image rdpIcon;

    public ConnectionListScreen(MobileDesktop mobileDesktop) {
        super("Mobile Desktop", List.IMPLICIT);
        this.midlet = mobileDesktop;
        try {
            // getFont needs an existing element, so a placeholder is appended and then removed,
            // whether or not the icons could be scaled to 3 pixels below the font height.
            append("blah", null);
            this.rdpIcon = ImageScaler.scaleToHeight(Image.createImage("/img/rdp.png"), getFont(0).getHeight() - 3);
            this.vncIcon = ImageScaler.scaleToHeight(Image.createImage("/img/vnc.png"), getFont(0).getHeight() - 3);
        } catch (Exception e) {
        }
        delete(0);
        this.connectCommand = new Command("Connect", Command.ITEM, 1);
        this.newCommand = new Command("New", Command.ITEM, 2);
        addCommand(this.newCommand);
        this.editCommand = new Command("Edit", Command.ITEM, 3);
        this.deleteCommand = new Command("Delete", Command.ITEM, 4);
        this.settingsCommand = new Command("Settings", Command.SCREEN, 5);
        addCommand(this.settingsCommand);
        this.dataUsageCommand = new Command("Data Usage", Command.SCREEN, 6);
        addCommand(this.dataUsageCommand);
        this.okCommand = new Command("OK", Command.OK, 1);
        this.clearCommand = new Command("Clear", Command.SCREEN, 2);
        this.helpCommand = new Command("Help", Command.SCREEN, 7);
        addCommand(this.helpCommand);
        this.registerCommand = new Command("Register", Command.SCREEN, 8);
        // Register is offered only while the paid flag in Settings is false.
        if (!Settings.getBoolean("paid", false)) {
            addCommand(this.registerCommand);
        }
        this.aboutCommand = new Command("About", Command.SCREEN, 9);
        addCommand(this.aboutCommand);
        this.exitCommand = new Command("Exit", Command.EXIT, 10);
        addCommand(this.exitCommand);
        setCommandListener(this);
        loadConnections();
    }

    /**
     * Checks the flag again instead of removing the command outright, so a call made before the
     * paid flag is stored leaves the command in place.
     */
    public final void hideRegisterCommand() {
        if (Settings.getBoolean("paid", false)) {
            removeCommand(this.registerCommand);
        }
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.connectCommand) {
            // The selected index is valid here because Connect is only attached while the list is
            // non-empty.
            ConnectionProfile connectionProfile = (ConnectionProfile) this.connections.elementAt(getSelectedIndex());
            // protocol 1 selects RDP; any other value opens VNC.
            if (connectionProfile.protocol == 1) {
                RdpSession rdpSession = new RdpSession(connectionProfile);
                rdpSession.connect();
                return;
            }
            // The VNC client also receives the shared profile vector, unlike the RDP session.
            VncClient vncClient = new VncClient(connectionProfile, this.connections);
            vncClient.connect();
            return;
        }
        if (command == this.newCommand) {
            // New passes null as the profile and Edit passes the selected one; both also pass the
            // vector and this screen.
            MobileDesktop.showDisplayable(new ConnectionEditForm(null, this.connections, this));
            return;
        }
        if (command == this.editCommand) {
            MobileDesktop.showDisplayable(new ConnectionEditForm((ConnectionProfile) this.connections.elementAt(getSelectedIndex()), this.connections, this));
            return;
        }
        if (command == this.deleteCommand) {
            MobileDesktop.showDisplayable(new ConfirmAlert("Are you sure you want to remove this connection?") {
                @Override
                public final void onYes() {
                    // Deletion happens only on Yes; both answers then return to the desktop.
                    ConnectionListScreen.this.removeConnection();
                    MobileDesktop.showDesktop();
                }

                @Override
                public final void onNo() {
                    MobileDesktop.showDesktop();
                }
            });
            return;
        }
        if (command == this.settingsCommand) {
            MobileDesktop.showDisplayable(new SettingsForm());
            return;
        }
        if (command == this.dataUsageCommand) {
            showDataUsage();
            return;
        }
        if (command == this.okCommand) {
            MobileDesktop.showDisplayable(this);
            return;
        }
        if (command == this.clearCommand) {
            // Clear zeroes the byte total and restarts the counting period at the current time
            // before returning to the list.
            Settings.setLong("DataUsageTotal", 0L);
            Settings.setDate("DataUsageStart", new Date());
            MobileDesktop.showDisplayable(this);
            return;
        }
        if (command == this.helpCommand) {
            Form form = new Form("Mobile Desktop Help");
            form.append("Examplesoft Mobile Desktop allows you to control the desktop of any computer.\n\nTo create or modify saved connection profiles, click New, Edit or Delete on the menu.\n\nTo connect using the selected connection definition, select 'Connect' on the menu.\n\nTo change global settings, click 'Settings' on the menu.\n\nTo view the total amount of network data used so far, select 'Data Usage' on the menu.");
            form.addCommand(new Command("Close", Command.CANCEL, 1));
            form.setCommandListener(new CommandListener() {
                @Override
                public final void commandAction(Command command, Displayable displayable) {
                    MobileDesktop.showDesktop();
                }
            });
            MobileDesktop.showDisplayable(form);
            return;
        }
        if (command == this.aboutCommand) {
            MobileDesktop.showDisplayable(new AboutScreen(this.midlet, new CancelListener() {
                @Override
                public final void onCancel(Displayable displayable) {
                    MobileDesktop.showDesktop();
                }
            }));
        } else if (command == this.registerCommand) {
            MobileDesktop.showDisplayable(new LicenseForm(this.midlet, this));
        } else if (command == this.exitCommand) {
            // notifyDestroyed ends the MIDlet without calling destroyApp.
            this.midlet.notifyDestroyed();
        }
    }

    private void showDataUsage() {
        // The message combines the stored byte total, formatted by
        // RemoteDesktopCanvas.formatBytes, with the stored start date.
        Alert alert = new Alert("Mobile Desktop", new StringBuffer("Data usage: ").append(RemoteDesktopCanvas.formatBytes(Settings.getLong("DataUsageTotal", 0L))).append("\nSince: ").append(Settings.getDate("DataUsageStart")).toString(), null, AlertType.INFO);
        // The alert stays until OK or Clear is chosen. Those commands come back to commandAction
        // because this screen is the listener.
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(this.okCommand);
        alert.addCommand(this.clearCommand);
        alert.setCommandListener(this);
        MobileDesktop.showDisplayable(alert);
    }

    /**
     * Inserts the profile before the first existing name that compares greater under
     * String.compareTo, which is case-sensitive and places equal names after the existing ones.
     * For names A, C, C a new C lands at index 3 and a new B at index 1. The vector and the list
     * change at the same index. Item commands are attached when this is the first profile,
     * everything is saved, and the new entry is selected.
     */
    public final void addConnection(ConnectionProfile connectionProfile) {
        int i;
        for (i = 0; i < this.connections.size() && ((ConnectionProfile) this.connections.elementAt(i)).name.compareTo(connectionProfile.name) <= 0; i++) {
        }
        this.connections.insertElementAt(connectionProfile, i);
        // Protocol 0 gets the VNC icon and any other value the RDP icon.
        insert(i, connectionProfile.name, connectionProfile.protocol == 0 ? this.vncIcon : this.rdpIcon);
        if (this.connections.size() == 1) {
            addCommand(this.connectCommand);
            addCommand(this.editCommand);
            addCommand(this.deleteCommand);
            setSelectCommand(this.connectCommand);
        }
        saveConnections();
        setSelectedIndex(i, true);
    }

    /**
     * Drops the selected profile from both the vector and the list, then re-adds the new one
     * through addConnection. A renamed profile therefore moves to its sorted position and is saved
     * and selected there.
     */
    public final void replaceConnection(ConnectionProfile connectionProfile) {
        this.connections.removeElementAt(getSelectedIndex());
        delete(getSelectedIndex());
        addConnection(connectionProfile);
    }

    /**
     * Removes the selected entry from both collections. When the last one goes, the item commands
     * and the select command are dropped so nothing acts on an empty list.
     */
    public final void removeConnection() {
        this.connections.removeElementAt(getSelectedIndex());
        delete(getSelectedIndex());
        if (this.connections.size() == 0) {
            removeCommand(this.connectCommand);
            removeCommand(this.editCommand);
            removeCommand(this.deleteCommand);
            setSelectCommand(null);
        }
        // Only the first NumConnections records are read back, so a Connection-n record left from
        // a longer list is ignored on the next load.
        saveConnections();
    }

    /**
     * Rebuilds the vector and list from Settings in stored order. It runs from the constructor
     * after the icons are set, so entries get their images.
     */
    private void loadConnections() {
        this.connections = new Vector();
        int count = Settings.getInt("NumConnections", 0);
        for (int i = 0; i < count; i++) {
            ConnectionProfile connectionProfile = new ConnectionProfile();
            connectionProfile.fromBytes(Settings.getBytes(new StringBuffer("Connection-").append(i).toString(), null));
            this.connections.addElement(connectionProfile);
            append(connectionProfile.name, connectionProfile.protocol == 0 ? this.vncIcon : this.rdpIcon);
        }
        if (count > 0) {
            addCommand(this.connectCommand);
            addCommand(this.editCommand);
            addCommand(this.deleteCommand);
            setSelectCommand(this.connectCommand);
        }
    }

    private void saveConnections() {
        saveConnections(this.connections);
    }

    /**
     * Static, so it takes any vector of profiles; it overwrites the count and the slots
     * Connection-0 to Connection-(size-1) in vector order.
     */
    public static void saveConnections(Vector vector) {
        Settings.setInt("NumConnections", vector.size());
        for (int i = 0; i < vector.size(); i++) {
            ConnectionProfile connectionProfile = (ConnectionProfile) vector.elementAt(i);
            Settings.setBytes(new StringBuffer("Connection-").append(i).toString(), connectionProfile.toBytes());
        }
    }
}
