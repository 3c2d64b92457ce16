/*
 * Wraps a mutable off-screen Image and its Graphics, both created once in the constructor and
 * reused for every operation. Pixel writes go through drawRGB without alpha, and fills use the
 * Graphics object's current colour. drawTo copies the whole buffer to the origin of a
 * caller-supplied Graphics that is passed as Object.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Title: Surface</p>
 * <p>Description: Off-screen image buffer that hides the MIDP Image class.</p>
 */

public final class Surface {
	
	private Image image;
	private Graphics graphics;
	
	public Surface(int width, int height) {
		image = Image.createImage(width, height);
		graphics = image.getGraphics();
	}
	
	public int getWidth() { return image.getWidth(); }
	public int getHeight() { return image.getHeight(); }
	
	public void copyArea(int x_src, int y_src, int width, int height, int x_dest, int y_dest) {
		int[] pixels = new int[width * height];
		// The source block is read fully into a temporary array before drawing, so overlapping
		// source and destination areas copy correctly.
		image.getRGB(pixels, 0, width, x_src, y_src, width, height);
		graphics.drawRGB(pixels, 0, width, x_dest, y_dest, width, height, false);
	}
	
	public void drawPixels(int[] rgb, int x, int y, int width, int height) {
		graphics.drawRGB(rgb, 0, width, x, y, width, height, false);
	}
	
	public void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}
	
	/**
	 * The argument must be a Graphics; any other type throws ClassCastException.
	 */
	public void drawTo(Object g) {
		((Graphics)g).drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
	}
}
