package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.eldano.mobiledesktop.MobileDesktop;

/** The remote desktop on the RDP canvas, against the X display behind xrdp. */
public class RdpDisplayTest {
	/** The colour of a remote pixel on the canvas. */
	static int rgb(Viewport v, int x, int y) {
		return v.palette[v.pixels[y][x] & 0xff] & 0xffffff;
	}

	static boolean near(int a, int b) {
		int d = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			d += Math.abs(((a >> shift) & 0xff) - ((b >> shift) & 0xff));
		}
		return d < 96;
	}

	/** The share of sampled pixels of the canvas near the colour of :5's, in percent. */
	static int matching(Viewport v) throws Exception {
		RdpConnectTest.run("DISPLAY=:5 import -window root /tmp/rdp-screen.png");
		BufferedImage screen = ImageIO.read(new File("/tmp/rdp-screen.png"));
		int same = 0, all = 0;
		for (int y = 5; y < v.height; y += 10) {
			for (int x = 5; x < v.width; x += 10, all++) {
				same += near(rgb(v, x, y), screen.getRGB(x, y)) ? 1 : 0;
			}
		}
		return same * 100 / all;
	}

	/** The picture the phone shows: the viewport's image. */
	static Image phoneImage(Viewport v) throws Exception {
		return (Image) Phone.field(Phone.field(v, "surface"), "image");
	}

	static ViewerCanvas connect(int width, int height, int zoom, int view) throws Exception {
		ConnectionProfile p = RdpConnectTest.profile("display" + width);
		p.width = width;
		p.height = height;
		p.zoom = zoom;
		p.initialView = view;
		ViewerCanvas canvas = RdpConnectTest.connect(p);
		// the whole screen arrives in a few updates
		Thread.sleep(2500);
		return canvas;
	}

	@Test
	public void theXtermShowsAtEachSizeViewAndZoomAndTypingShows() throws Exception {
		ViewerCanvas canvas = connect(800, 600, 1, 0);
		Viewport v = canvas.viewport;
		assertTrue(matching(v) > 97);
		// the phone's picture is the top-left of the remote one at zoom 1
		int[] shown = new int[1];
		phoneImage(v).getRGB(shown, 0, 1, 20, 20, 1, 1);
		assertEquals(rgb(v, 20, 20), shown[0] & 0xffffff);
		// typing shows the text: the canvas changes and still matches the display
		byte[][] before = new byte[600][];
		for (int y = 0; y < 600; y++) {
			before[y] = (byte[]) v.pixels[y].clone();
		}
		VncTest.shellReady(canvas.session);
		canvas.session.sendText(" echo shown-on-the-phone");
		Thread.sleep(2000);
		int changed = 0;
		for (int y = 0; y < 600; y++) {
			for (int x = 0; x < 800; x++) {
				changed += before[y][x] != v.pixels[y][x] ? 1 : 0;
			}
		}
		assertTrue(changed > 50);
		assertTrue(matching(v) > 97);
		canvas.session.sendCtrlKey('u');
		Phone.disconnect(canvas);

		// 640 x 480, zoom 2:1, centred
		canvas = connect(640, 480, 2, 1);
		v = canvas.viewport;
		assertEquals(640, v.width);
		assertEquals(2, canvas.zoomLevel);
		assertEquals((640 - canvas.getViewportWidth()) / 2, v.offsetX);
		assertTrue(matching(v) > 97);
		Phone.disconnect(canvas);

		// 320 x 240, bottom left
		canvas = connect(320, 240, 1, 2);
		v = canvas.viewport;
		assertEquals(240, v.height);
		assertTrue(matching(v) > 97);
		Phone.disconnect(canvas);
	}

	@Test
	public void canvasJobsWorkOverRdp() throws Exception {
		ViewerCanvas canvas = connect(800, 600, 1, 0);
		Process events = Runtime.getRuntime().exec(new String[] { "sh", "-c",
				"DISPLAY=:5 exec stdbuf -oL xinput test-xi2 --root > /tmp/rdp-keys.txt" });
		Thread.sleep(1000);
		String file = "/tmp/rdp-canvas-" + System.currentTimeMillis();

		// Show Extras: Ctrl + u clears the line; Keyboard text; Home from the extras
		VncTest.shellReady(canvas.session);
		canvas.session.sendText("junk");
		Phone.extra(3);
		TextBox key = (TextBox) Phone.waitFor(TextBox.class);
		key.setString("u");
		Phone.press(key, "Send");
		Phone.press(Phone.waitFor(ViewerCanvas.class), "Keyboard");
		TextBox text = (TextBox) Phone.waitFor(TextBox.class);
		text.setString("cho canvas > " + file);
		Phone.press(text, "Send");
		Phone.extra(8);
		Phone.press(Phone.waitFor(ViewerCanvas.class), "Keyboard");
		text = (TextBox) Phone.waitFor(TextBox.class);
		text.setString("e");
		Phone.press(text, "Send+Enter");
		assertTrue(RdpConnectTest.waitUntil("cat " + file + " 2>/dev/null", "canvas"));

		// CTRL+ALT+DEL arrives as the three keys
		Phone.press(canvas, "CTRL+ALT+DEL");
		Thread.sleep(1500);
		events.destroy();
		String keys = RdpConnectTest.run("grep -A2 'EVENT type 13 ' /tmp/rdp-keys.txt | grep detail | tail -3");
		assertEquals("    detail: 37\n    detail: 64\n    detail: 119\n", keys);

		// The pointer's shape is the one the server sent (32x32), not the canvas's own image
		assertEquals(32, ((CursorImage) Phone.field(canvas, "cursor")).width);

		// Pointer moves scroll the view (the overview box shows) and reach the display
		canvas.pointerX = 100;
		canvas.pointerY = 100;
		canvas.session.sendPointerPosition();
		assertTrue(RdpConnectTest.waitUntil("DISPLAY=:5 xdotool getmouselocation", "x:100 y:100"));
		int right = canvas.getKeyCode(Canvas.RIGHT);
		int down = canvas.getKeyCode(Canvas.DOWN);
		for (int i = 0; i < 10; i++) {
			canvas.keyRepeated(right);
			canvas.keyRepeated(down);
		}
		assertEquals(400, canvas.pointerX);
		assertTrue(canvas.viewport.offsetX > 0 && canvas.lastScrollTime > 0);
		assertTrue(RdpConnectTest.waitUntil("DISPLAY=:5 xdotool getmouselocation", "x:400 y:400"));

		// Zoom Out and In, Full Screen on and off
		Phone.press(canvas, "Zoom Out");
		Phone.waitForCommand(canvas, "Zoom In");
		assertEquals(2, canvas.zoomLevel);
		Phone.press(canvas, "Zoom In");
		Phone.waitForCommand(canvas, "Zoom Out");
		assertEquals(1, canvas.zoomLevel);
		Phone.press(canvas, "Full Screen");
		Phone.press(canvas, "Full Screen Off");
		assertTrue(Phone.command(canvas, "Full Screen") != null);

		// Data Usage, Help, Disconnect
		Phone.press(canvas, "Data Usage");
		assertTrue(Phone.alertText().startsWith("Data usage: "));
		MobileDesktop.showDisplayable(canvas);
		Phone.press(Phone.waitFor(ViewerCanvas.class), "Help");
		Form help = (Form) Phone.waitFor(Form.class);
		Phone.press(help, "Close");
		Phone.disconnect((ViewerCanvas) Phone.waitFor(ViewerCanvas.class));
		assertTrue(!canvas.session.isConnected());
	}
}
