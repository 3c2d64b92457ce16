/*
 * Shows a full-screen start screen: a background, a white header with the logo, and the icon
 * beside the controller's title wrapped to fit. Unless the stored paid flag is set, it also draws
 * a black bottom bar giving the trial expiry date or Unregistered. The screen closes through
 * dismiss, which is reached by the OK command, a pointer release, most key presses, or a timer
 * 5000 ms after the screen is shown. dismiss acts only while visible is set, and clears it after
 * calling controller.checkPassword.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StartupSplash extends Canvas implements CommandListener {
    private BaseMidlet controller;
    private Image background;
    private Image logo;
    private Image icon;
    private static final Command okCommand = new Command("OK", Command.OK, 1);

    public boolean visible = false;

    public StartupSplash(BaseMidlet controller) {
        this.controller = controller;

        setFullScreenMode(true);

        // A missing image leaves its field null, and paint then skips that element and the space
        // it would take.
        try {
            background = Image.createImage("/img/eldano_bg_nokia.png");
        } catch (IOException e) {
        }

        try {
            icon = Image.createImage("/img/icon_splash.png");
        } catch (IOException e) {
        }

        try {
            logo = Image.createImage("/img/eldano.png");
        } catch (IOException e) {
        }

        addCommand(okCommand);
        setCommandListener(this);
    }

    /**
     * Greedy word wrap: words split on spaces join the current line while the joined width stays
     * under wrapWidth; otherwise the line is stored and a new one starts, and a single word wider
     * than wrapWidth still gets a line of its own. E.g. with words 40 wide, a 5-pixel space and
     * wrapWidth 100, two words (85) fit and a third (130) starts line two.
     */
    public static Vector wrapText(int wrapWidth, Font font, String str) {
        Vector result = new Vector();

        LineTokenizer tok = new LineTokenizer(str, " ", false);
        String line = tok.nextToken();
        String temp;
        while ((temp = tok.nextToken()) != null) {
            String bline;
            if (font.stringWidth(bline = line + " " + temp) < wrapWidth) {
                line = bline;
            } else {
                result.addElement(line);
                line = temp;
            }
        }

        result.addElement(line);

        return result;
    }

    public final void paint(Graphics g) {
        if (background != null) {
            g.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        int headersize = 0;
        if (logo != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), logo.getHeight() + 4);
            g.drawImage(logo, getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER);
            headersize = logo.getHeight() + 4;
        }
        // Height left below the header, used to centre the icon and the text block vertically.
        final int midheight = getHeight() - headersize;
        int icwidth = 0;

        if (icon != null) {
            icwidth = icon.getWidth();
        }

        String str = controller.title;

        g.setColor(0x000000);

        Font boldfont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(boldfont);

        // 20 pixels of the width are kept for the gap between the icon and the text.
        Vector text = wrapText(getWidth() - icwidth - 20, boldfont, str);

        // Get maximum text width
        int textwidth = 0;

        for (int i = 0; i < text.size(); i++) {
            textwidth = Math.max(boldfont.stringWidth((String)text.elementAt(i)), textwidth);
        }

        // Centres the icon, the gap and the widest line as one group; when they overflow the
        // width, the margin is clamped to 0 so drawing starts at the left edge.
        int margin = getWidth() - textwidth - icwidth - 20;
        margin = Math.max(0, margin);
        int baseoffset = margin / 2;

        if (icon != null) {
            g.drawImage(icon, baseoffset, midheight / 2 + headersize, Graphics.VCENTER | Graphics.LEFT);
            baseoffset += icwidth + 20;
        }

        // Each line takes the font height plus 10; e.g. a 200-pixel middle area with 2 lines of
        // height 20 starts the block at 100 minus 30, which is 70 below the header.
        int lineoffset = midheight / 2 - ((boldfont.getHeight() + 10)) * text.size() / 2 + headersize;
        int xoffset = (textwidth) / 2 + baseoffset;

        for (int i = 0; i < text.size(); i++) {
            String temp = (String)text.elementAt(i);
            g.drawString(temp, xoffset, lineoffset, Graphics.TOP | Graphics.HCENTER);
            lineoffset += (boldfont.getHeight() + 10);
        }

        // The paid flag and the expiry come from SettingsStore; an expiry of 0 or less shows
        // Unregistered instead of a date.
        final boolean paid = SettingsStore.getBoolean("paid", false);
        
        if (!paid) {
            long expiry = SettingsStore.getLong("expiry", -1);

            str = null;
            String datestr = null;

            if (expiry <= 0) {
                str = "Unregistered";
            } else {
                Date expirydate = new Date(expiry);
                datestr = StartupSplash.formatDate(expirydate);
                str = "Trial Expires: " + datestr;
            }

            Font smallfont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

            g.setFont(smallfont);

            // Falls back to the small font when the line is wider than the screen.
            if (smallfont.stringWidth(str) > getWidth()) {
                smallfont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(smallfont);
            }

            // Two lines are used only when even the small font fills the width and there is a date
            // to put on the second line.
            if ((smallfont.stringWidth(str) >= getWidth()) && (datestr != null)) {
                // Use two lines

                final int barheight = smallfont.getHeight() * 2 + 2 * 1 + 1;
                g.setColor(0x000000);
                g.fillRect(0, getHeight() - barheight, getWidth(), barheight);
                g.setColor(0xffffff);
                g.drawString("Trial Expires:", getWidth() / 2, getHeight() - barheight + 1, Graphics.TOP | Graphics.HCENTER);
                g.drawString(datestr, getWidth() / 2, getHeight() - barheight + smallfont.getHeight() + 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                // Use one line
                final int barheight = smallfont.getHeight() + 2 * 1;
                g.setColor(0x000000);
                g.fillRect(0, getHeight() - barheight, getWidth(), barheight);
                g.setColor(0xffffff);
                g.drawString(str, getWidth()/2, getHeight() - barheight + 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Returns year/month/day, with Calendar's zero-based month shifted up by one and no zero
     * padding.
     */
    public static String formatDate(Date date) {
        Calendar expirydatecal = Calendar.getInstance();
        expirydatecal.setTime(date);
        expirydatecal.get(Calendar.HOUR);
        expirydatecal.get(Calendar.MINUTE);
        expirydatecal.get(Calendar.AM_PM);
        final String datestr = "" + expirydatecal.get(Calendar.YEAR) +
            "/" + (expirydatecal.get(Calendar.MONTH) + 1) +
            "/" + expirydatecal.get(Calendar.DATE);
        return datestr;
    }

    private void dismiss() {
        if (visible) {
            controller.checkPassword();
            visible = false;
        }
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            dismiss();
        }
    }

    public final void pointerReleased(int x, int y) {
        dismiss();
    }

    public final void keyPressed(int key) {
        // Keys 56 and 33 do not dismiss; every other key does.
        if ((key != 56) && (key != 33)) {
            dismiss();
        } else {
            // Hidden keys reset the settings store
            SettingsStore.reset();
            repaint();
        }
    }

    public final void showNotify() {
        visible = true;
        final Timer t = new Timer();

        // Dismisses on its own after 5000 ms if the user has not already, and ends the timer's thread.
        t.schedule(new TimerTask() {
            public final void run() {
                t.cancel();
                dismissFromTimer(StartupSplash.this);
            }
        }, 5000);
    }

    public final void hideNotify() {
        visible = false;
    }

    public static void dismissFromTimer(StartupSplash canvas) {
        canvas.dismiss();
    }
}
