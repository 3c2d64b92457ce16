package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * VNC through OpenSSH's sshd (.ci/hosts: password sign-in on 2222, keyboard-interactive on 2223)
 * to x11vnc on 5906, driven through the connection list as a user does.
 */
public class SshTunnelTest {
	static final String HOSTS = "/tmp/mobiledesktop-hosts/";

	static ConnectionProfile profile(String name, int sshPort, String user, String password, int vncPort) {
		ConnectionProfile profile = new ConnectionProfile();
		profile.name = name;
		profile.host = "127.0.0.1";
		profile.port = vncPort;
		profile.encoding = 1; // Hextile
		profile.sshTunnel = true;
		profile.sshHost = "127.0.0.1";
		profile.sshPort = sshPort;
		profile.sshUsername = user;
		profile.sshPassword = password;
		return profile;
	}

	/** Waits for the next screen that is neither the one given nor the loading animation. */
	static Displayable next(Displayable previous) throws Exception {
		for (int i = 0; i < 600; i++) {
			Displayable d = Phone.current();
			if (d != previous && !(d instanceof LoadingScreen) && !(d instanceof ConnectionListScreen))
				return d;
			Thread.sleep(50);
		}
		throw new AssertionError("No screen after " + Phone.current());
	}

	/** Waits until the desktop shows with a picture in its viewport. */
	static VncScreen desktop() throws Exception {
		VncScreen screen = (VncScreen) Phone.waitFor(VncScreen.class);
		for (int i = 0; i < 400; i++) {
			if (screen.viewport != null && distinct(screen.viewport.pixels) > 1)
				return screen;
			Thread.sleep(50);
		}
		throw new AssertionError("The desktop shows no picture");
	}

	static int distinct(byte[][] pixels) {
		boolean[] seen = new boolean[256];
		int count = 0;
		for (int y = 0; y < pixels.length; y++)
			for (int x = 0; x < pixels[y].length; x++)
				if (!seen[pixels[y][x] & 0xff]) {
					seen[pixels[y][x] & 0xff] = true;
					count++;
				}
		return count;
	}

	/** Waits for the Disconnected alert and returns its text; its OK leads back to the list. */
	static String disconnected() throws Exception {
		for (int i = 0; i < 600 && !"Disconnected".equals(Phone.current().getTitle()); i++)
			Thread.sleep(50);
		Displayable alert = Phone.current();
		Phone.press(alert, "OK");
		Phone.waitFor(ConnectionListScreen.class);
		return ((Alert) alert).getString();
	}

	/** Caches sshd's host key blob under 127.0.0.1, as Accept and Cache does. */
	static void cacheHostKey() throws Exception {
		Phone.start();
		String line = new String(Files.readAllBytes(new File(HOSTS + "host_rsa.pub").toPath()));
		Settings.setBytes("SSHKey-127.0.0.1", Base64.getDecoder().decode(line.split(" ")[1]));
	}

	static void fill(Displayable form, String text) throws Exception {
		Form f = (Form) form;
		for (int i = 0; i < f.size(); i++) {
			if (f.get(i) instanceof TextField)
				((TextField) f.get(i)).setString(text);
			if (f.get(i) instanceof ChoiceGroup)
				((ChoiceGroup) f.get(i)).setSelectedIndex(0, true);
		}
		Phone.press(form, "OK");
	}

	@Test
	public void savedCredentialsReachTheDesktopWhereTypingArrives() throws Exception {
		// The other tests cache the key under 127.0.0.1; this one asks under another name.
		ConnectionProfile profile = profile("tunnel", 2222, "vncuser", "vncpass", 5906);
		profile.sshHost = "localhost";
		Phone.connect(profile);
		Displayable question = next(null);
		assertTrue(((Alert) question).getString().startsWith("Would you like to accept the server key?"));
		Phone.press(question, "Accept and Cache");
		VncScreen screen = desktop();

		File typed = new File("/tmp/ssh-tunnel-typed");
		typed.delete();
		VncTest.shellReady(screen.session);
		((VncClient) screen.session).sendText("echo through the tunnel > " + typed + "\n");
		for (int i = 0; i < 100 && typed.length() == 0; i++)
			Thread.sleep(100);
		assertEquals("through the tunnel\n", new String(Files.readAllBytes(typed.toPath())));

		Phone.press(screen, "Data Usage");
		assertTrue(Phone.alertText().matches("Data usage: [1-9][0-9]* (bytes|KB)"));
		Phone.disconnect(screen);

		// The cached key is not asked again; a changed one is, with the warning, and Cancel ends it.
		profile = profile("tunnel again", 2222, "vncuser", "vncpass", 5906);
		profile.sshHost = "localhost";
		Phone.connect(profile);
		Phone.disconnect(desktop());
		Settings.setBytes("SSHKey-localhost", new byte[] { 1, 2, 3 });
		profile = profile("tunnel changed", 2222, "vncuser", "vncpass", 5906);
		profile.sshHost = "localhost";
		Phone.connect(profile);
		question = next(null);
		assertTrue(((Alert) question).getString().startsWith("WARNING, the server key has changed!"));
		Phone.press(question, "Cancel");
		assertEquals("Unknown host key", disconnected());
	}

	@Test
	public void emptyCredentialsAreAskedForAndSaved() throws Exception {
		cacheHostKey();
		ConnectionProfile profile = profile("asked", 2222, "", "", 5906);
		Phone.connect(profile);
		Displayable user = next(null);
		assertEquals("SSH Authentication", user.getTitle());
		fill(user, "vncuser");
		Displayable password = next(user);
		assertEquals("SSH password:", ((Form) password).get(0).getLabel());
		fill(password, "vncpass");
		Phone.disconnect(desktop());
		assertEquals("vncuser", profile.sshUsername);
		assertEquals("vncpass", profile.sshPassword);

		// The server on 2223 asks by keyboard-interactive: the info form shows its prompt.
		Phone.connect(profile("keyboard", 2223, "vncuser", "", 5906));
		Form info = (Form) next(null);
		assertTrue(info.get(1).getLabel().startsWith("Password:"));
		assertEquals(TextField.PASSWORD, ((TextField) info.get(1)).getConstraints() & TextField.PASSWORD);
		fill(info, "vncpass");
		Phone.disconnect(desktop());
	}

	@Test
	public void failuresEndInTheDisconnectedAlert() throws Exception {
		cacheHostKey();
		Phone.connect(profile("wrong password", 2222, "vncuser", "wrong", 5906));
		assertEquals("SSH authentication failed", disconnected());
		Phone.connect(profile("no ssh server", 2299, "vncuser", "vncpass", 5906));
		assertTrue(disconnected().startsWith("Disconnected: "));
		Phone.connect(profile("no vnc server", 2222, "vncuser", "vncpass", 5999));
		assertEquals("The SSH server could not open the tunnel: Connection refused", disconnected());
		// the tunnel leads to the SSH server itself, which is no VNC server
		Phone.connect(profile("not vnc", 2222, "vncuser", "vncpass", 2222));
		assertEquals("The server does not appear to be running a VNC Server.", disconnected());
		// a server that takes the connection and closes it without a word
		final ServerSocket closing = new ServerSocket(0);
		new Thread(new Runnable() {
			public void run() {
				try {
					closing.accept().close();
				} catch (Exception e) {
				}
			}
		}).start();
		Phone.connect(profile("closing server", closing.getLocalPort(), "vncuser", "vncpass", 5906));
		assertEquals("Socket closed", disconnected());
		closing.close();
	}

	@Test
	public void disconnectClosesTheChannelAndTheConnection() throws Exception {
		cacheHostKey();
		long before = Settings.getLong("DataUsageTotal", 0L);
		Phone.connect(profile("closed", 2223, "vncuser", "", 5906));
		fill(next(null), "vncpass");
		VncScreen screen = desktop();
		VncClient vnc = (VncClient) screen.session;
		SshSession ssh = VncClient.getSshConnection(vnc);
		int port = ssh.transport.connection.getLocalPort();
		long vncBytes = vnc.getDataUsage();
		Phone.disconnect(screen);
		String closed = "Received disconnect from 127.0.0.1 port " + port + ":11: Disconnected by user";
		String log = "";
		for (int i = 0; i < 100 && log.indexOf(closed) < 0; i++) {
			Thread.sleep(100);
			log = new String(Files.readAllBytes(new File(HOSTS + "sshd-kbd.log").toPath()));
		}
		int accepted = log.indexOf("Accepted keyboard-interactive/pam for vncuser from 127.0.0.1 port " + port + " ");
		int channelClosed = log.indexOf("channel 0: rcvd close", accepted);
		assertTrue(accepted >= 0 && channelClosed > accepted && channelClosed < log.indexOf(closed));
		assertFalse(ssh.isConnected());
		// Data Usage counts what VNC sent and received, not the SSH packets around it.
		long counted = Settings.getLong("DataUsageTotal", 0L) - before;
		assertTrue(counted >= vncBytes && counted < ssh.bytesReceived);
	}
}
