/*
 * The screen shows a message above a cycling logo. startAnimation starts one thread that advances
 * frame and repaints every 500 ms until stopAnimation clears animating. paint draws into an
 * off-screen image and copies it to the screen in one call. Cancel is passed to the listener.
 * canvasWidth and canvasHeight are static, so every instance shares them.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Title: LoadingScreen</p>
 * <p>Description: Animated splash screen with a status message</p>
 */

public final class LoadingScreen extends Canvas implements CommandListener {
		
	/* Off-screen buffer */
	private Image buffer;
	
	/**
	 * All four loads share one try, so a failure leaves that logo and every later one null.
	 */
	private Image[] logos;
	private int frame = 0;
	/**
	 * startAnimation is synchronized, so two calls can't both see false and start two threads.
	 */
	private boolean animating = false;
	
	/**
	 * Both values stay -1 until the first paint. After that, paint centres text on canvasWidth.
	 */
	public static int canvasHeight = -1;
	public static int canvasWidth = -1;
	
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);	
	private CancelListener listener;
	private String message;
	
	public LoadingScreen(CancelListener backRecipient) {
		listener = backRecipient;
		
		setCommandListener(this);
		addCommand(cancelCommand);
		
		logos = new Image[4];
		
		try {
			this.logos[0] = Image.createImage("/img/logo1.png");
			this.logos[1] = Image.createImage("/img/logo2.png");
			this.logos[2] = Image.createImage("/img/logo3.png");
			this.logos[3] = Image.createImage("/img/logo4.png");
		} catch (IOException e) {
			/* Logos that failed to load stay null */
		}
	}
	
	/* Set and display a human-readable message for the user to read */
	public void setMessage(String message) {
		this.message = message;
		repaint();
	}
	/* Callback for canvas */
	public void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			if (listener != null) {
				listener.onCancel(this);
			}
		}
	}
	
	public synchronized void startAnimation() {
		if(!animating) {
			animating = true;
			Runnable r = new Runnable() {
				public void run() {
					while(animating) {
						// one assignment, so paint never sees a frame past the last logo
						frame = (frame + 1) % logos.length;
						repaint();
						
						// At 500 ms per frame, the four logos loop every two seconds.
						try { Thread.sleep(500); } catch (Exception e) { }
					}
				}
			};
			new Thread(r).start();
		}
	}
	public void stopAnimation() {
		// The thread ends at its next loop check, at most one sleep later.
		animating = false;
	}
		
	public void paint(Graphics g) {
		if (canvasHeight <= 0) {
			canvasHeight = getHeight();
		}
		if (canvasWidth <= 0) {
			canvasWidth = getWidth();
		}
		
		/* Create buffer */
		if (buffer == null) {
			// The buffer is sized at the first paint and reused afterwards.
			buffer = Image.createImage(getWidth(), getHeight());
		}
		Graphics offscreen = buffer.getGraphics();
		
		offscreen.setColor(0xFFFFFF);
		offscreen.fillRect(0, 0, getWidth(), getHeight());
		
		int start = 5;
		
		Font useFont = Font.getDefaultFont();
		offscreen.setFont(useFont);
		offscreen.setColor(0x000000);
		// The wrap width leaves 4 px of margin on each side.
		Vector text = StartupSplash.wrapText(getWidth() - 8, useFont, message);
		
		if(logos[frame] != null) {
			offscreen.drawImage(logos[frame], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			// The text is centred in the band above the logo. On a 208 px screen with a 100 px
			// logo and two 15 px lines, start = ((108 / 2) - 30) / 2 = 12. Without a logo, start
			// stays at 5.
			start = ((getHeight() - logos[frame].getHeight()) / 2);
			start -= text.size() * useFont.getHeight();
			start /= 2;
		}

		for (int i = 0; (text != null) && (i < text.size()); ++i) {
			offscreen.drawString((String)text.elementAt(i), 
				canvasWidth / 2, start, Graphics.HCENTER | Graphics.TOP);
			// Each line moves down by the font height plus 3 px.
			start += useFont.getHeight() + 3;
		}
		
		// Copying the finished buffer in one draw keeps a half-drawn frame off the screen.
		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
