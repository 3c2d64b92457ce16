package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutScreen extends Canvas implements CommandListener
{
	private BaseMidlet app;
	private static final Command closeCommand = new Command("Close", Command.CANCEL, 1);
	private CancelListener screenListener;
	private Image iconImage, backgroundImage;
	
	public AboutScreen(BaseMidlet app, CancelListener screenListener)
	{
		this.app = app;
		this.screenListener = screenListener;
		
		// Load failures are swallowed. A missing image makes paint fill the whole canvas white and
		// start the text at x = 9, with no icon.
		try { backgroundImage = Image.createImage("/img/eldano_bg_nokia.png");} catch (Exception e) {}
		try { iconImage = Image.createImage("/img/icon_splash.png");} catch (Exception e) {}
		
		addCommand(closeCommand);
		setCommandListener(this);
	}
	
	public final void commandAction(Command c, Displayable s)
	{
		if (screenListener != null) screenListener.onCancel(this);
	}
	
	public final void keyPressed(int keyCode)
	{
		if (keyCode==KEY_NUM8)
			this.app.showDebugForm();
		else if (screenListener != null)
			screenListener.onCancel(this);
	}
	
	public final void paint(Graphics g)
	{
		int x = 5, y = 3;
		
		if (backgroundImage != null && iconImage != null)
		{
			g.drawImage(backgroundImage,getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
			
			g.setColor(0xFFFFFF);
			// The panel starts after a 5 px margin on each side of the icon; a 32 px wide icon
			// gives w = 42.
			int w = 5 + iconImage.getWidth() + 5;
			g.fillRect(w, 0, getWidth() - w, getHeight());
			g.setColor(0x000000);
			g.drawLine(w, 0, w, getHeight());
		}
		else
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0,0,getWidth(),getHeight());
		}
		
		if (iconImage != null)
		{
			g.drawImage(iconImage, 5, 10, Graphics.TOP|Graphics.LEFT);
			x = 5 + iconImage.getWidth() + 5;
		}
		
		g.setColor(0x000000);
		// Text sits 4 px inside the panel and keeps a 5 px right margin. Without an icon x becomes
		// 9, so on a 128 px canvas the wrap width is 114.
		x += 4;
		int w = getWidth() - x - 5;
		Font f = Font.getDefaultFont();
		g.setFont(f);
		Vector titleLines = StartupSplash.wrapText(w, f, new StringBuffer().append(this.app.title).append(" ").append(this.app.getAppProperty("MIDlet-Version")).toString());
		String copyright = "Copyright 2006 Sample Software Ltd.";
		Vector copyrightLines = StartupSplash.wrapText(w,f, copyright);
		
		// Each line takes the font height plus 3, and 5 more is the gap between the blocks. If
		// that exceeds the canvas height, both blocks are rewrapped once in the small system font,
		// with no further check.
		if ((f.getHeight()+3) * (titleLines.size() + copyrightLines.size()) + 5 > getHeight())
		{
			f = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_SMALL);
			
			g.setFont(f);
			
			titleLines = StartupSplash.wrapText(w, f, new StringBuffer().append(this.app.title).append(" ").append(this.app.getAppProperty("MIDlet-Version")).toString());
			copyrightLines = StartupSplash.wrapText(w, f, copyright);
		}
		
		for (Enumeration e = titleLines.elements(); e.hasMoreElements();)
		{
			String t = (String) e.nextElement();
			g.drawString(t, x, y, Graphics.TOP | Graphics.LEFT);
			
			y += f.getHeight() + 3;
		}
		
		// This 5 px gap matches the + 5 in the height check above.
		y += 5;
		
		for (Enumeration e = copyrightLines.elements(); e.hasMoreElements();)
		{
			String t = (String) e.nextElement();
			g.drawString(t, x, y, Graphics.TOP | Graphics.LEFT);
			
			y += f.getHeight() + 3;
		}
	}
}
