package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet on MicroEmulator's headless device, once per test JVM, and drives its screens the
 * way the phone's soft keys do: by the commands each screen shows.
 */
public final class Phone {
	public static MobileDesktop midlet;

	public static synchronized MobileDesktop start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--appclassloader", "system",
					"com.eldano.mobiledesktop.MobileDesktop", "--propertiesjad", System.getProperty("jad") });
			while ((midlet = (MobileDesktop) field(MobileDesktop.class, null, "instance")) == null) {
				Thread.sleep(50);
			}
		}
		return midlet;
	}

	/** Starts the MIDlet and goes behind the licence check, to the connection list. */
	public static ConnectionListScreen list() throws Exception {
		start().launchMain();
		return (ConnectionListScreen) waitFor(ConnectionListScreen.class);
	}

	/** Adds the profile to the connection list and connects to it from there. */
	public static ConnectionListScreen connect(ConnectionProfile profile) throws Exception {
		ConnectionListScreen list = list();
		list.addConnection(profile);
		press(list, "Connect");
		return list;
	}

	/** Chooses the entry at index in the desktop's Show Extras list. */
	public static void extra(int index) throws Exception {
		press(waitFor(RemoteDesktopCanvas.class), "Show Extras");
		SelectionList extras = (SelectionList) waitFor(SelectionList.class);
		Field selected = SelectionList.class.getDeclaredField("selected");
		selected.setAccessible(true);
		selected.setInt(extras, index);
		press(extras, "OK");
	}

	/** Disconnect, confirmed with Yes, back to the list. */
	public static void disconnect(Displayable desktop) throws Exception {
		press(desktop, "Disconnect");
		press(waitFor(ConfirmAlert.class), "Yes");
		waitFor(ConnectionListScreen.class);
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits up to 20 s for a screen of the given class. */
	public static Displayable waitFor(Class type) throws Exception {
		for (int i = 0; i < 400; i++) {
			Displayable d = current();
			if (type.isInstance(d)) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Expected " + type.getName() + " but the screen is " + current());
	}

	/** Waits up to 20 s for a screen with the given title. */
	public static Displayable waitForTitle(String title) throws Exception {
		for (int i = 0; i < 400; i++) {
			Displayable d = current();
			if (title.equals(d.getTitle())) {
				return d;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Expected " + title + " but the screen is " + current().getTitle());
	}

	/** Waits up to 5 s for the screen to show the command with the given label, as the zoom commands swap. */
	public static void waitForCommand(Displayable d, String label) throws Exception {
		for (int i = 0; i < 100 && command(d, label) == null; i++) {
			Thread.sleep(50);
		}
		if (command(d, label) == null) {
			throw new AssertionError("No command " + label + " on " + d);
		}
	}

	/** Waits up to 20 s for a server to listen on the port of this machine. */
	public static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 200; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("Nothing listens on port " + port);
	}

	/** Waits up to 20 s for the MIDlet to be destroyed, as Exit does. */
	public static void waitForExit() throws Exception {
		for (int i = 0; i < 400 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
			Thread.sleep(50);
		}
		if (MIDletBridge.getMIDletContext(midlet) != null) {
			throw new AssertionError("The MIDlet is still running");
		}
	}

	/** Waits for an alert and returns its text. */
	public static String alertText() throws Exception {
		return ((Alert) waitFor(Alert.class)).getString();
	}

	/** Chooses the command with the given label on the current screen. */
	public static void press(String label) throws Exception {
		press(current(), label);
	}

	public static void press(Displayable d, String label) throws Exception {
		Command command = command(d, label);
		if (command == null) {
			throw new AssertionError("No command " + label + " on " + d);
		}
		((CommandListener) call(d, "getCommandListener")).commandAction(command, d);
	}

	/** The command with the given label that the screen shows, or null. */
	public static Command command(Displayable d, String label) throws Exception {
		Vector commands = (Vector) call(d, "getCommands");
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			if (command.getLabel().equals(label)) {
				return command;
			}
		}
		return null;
	}

	static Object call(Object target, String name) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, new Class[0]);
				m.setAccessible(true);
				return m.invoke(target, new Object[0]);
			} catch (NoSuchMethodException e) {
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A field of target (or a static one of type when target is null), private ones too. */
	public static Object field(Class type, Object target, String name) throws Exception {
		for (Class c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object field(Object target, String name) throws Exception {
		return field(target.getClass(), target, name);
	}
}
