/*
 * Tunnels VNC over SSH-1 to x11vnc on port 5906, through a server from stubs/Ssh1Server.java on
 * port 2225 that takes user vncuser with password vncpass. Each connection first answers the host
 * key alert; the tests then either reach the desktop and check the cached key, or read the text of
 * the disconnected alert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** VNC through the SSH-1 server stand-in (stubs/Ssh1Server.java) to x11vnc on 5906. */
public class Ssh1TunnelTest {
	static final int PORT = 2225;
	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Ssh1Server.java", "" + PORT, "vncuser", "vncpass")
				.directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
		// Blocks until the server's first output line, so no test connects before it listens;
		// redirectErrorStream puts its error output on the same stream.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		assertEquals("SSH-1 stand-in on port " + PORT, line);
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	/** Connects and answers the host key question with the given command. */
	static Displayable connect(String name, String password, String answer) throws Exception {
		Phone.connect(SshTunnelTest.profile(name, PORT, "vncuser", password, 5906));
		Displayable question = SshTunnelTest.next(null);
		// indexOf > 0 also requires text before the fingerprint.
		assertTrue(((Alert) question).getString().indexOf("Key fingerprint is: 1024 ") > 0);
		Phone.press(question, answer);
		return question;
	}

	@Test
	public void tunnelReachesTheDesktopAfterTheKeyQuestionAndThePasswordForm() throws Exception {
		Form password = (Form) SshTunnelTest.next(connect("ssh-1", "", "Accept and Cache"));
		assertEquals("SSH password:", password.get(0).getLabel());
		SshTunnelTest.fill(password, "vncpass");
		Phone.disconnect(SshTunnelTest.desktop());
		// the host key itself is cached, not the server key's exponent
		assertTrue(Settings.getBytes("SSHKey-127.0.0.1", null).length > 128);
		// Clearing the settings makes later connections meet the key question again.
		SettingsStore.reset();
	}

	@Test
	public void wrongPasswordAndRefusedKeyEndInTheDisconnectedAlert() throws Exception {
		connect("ssh-1 wrong password", "wrong", "Accept");
		assertEquals("SSH authentication failed", SshTunnelTest.disconnected());
		// Cancel refuses the key, which ends the session even though the password is right.
		connect("ssh-1 refused key", "vncpass", "Cancel");
		assertEquals("Unknown host key", SshTunnelTest.disconnected());
	}
}
