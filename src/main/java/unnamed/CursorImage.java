package unnamed;

import javax.microedition.lcdui.Image;

public final class CursorImage {

	public Image image;
	public int hotX, hotY;
	public int width, height;
	
	/** 
	 * @param pixels ARGB array
	 */
	public CursorImage(int[] pixels, int hotX, int hotY, int width, int height) {
		this.image = Image.createRGBImage(pixels, width, height, true);
		this.hotX = hotX;
		this.hotY = hotY;
		this.width = width;
		this.height = height;
	}
	public CursorImage(Image image, int hotX, int hotY) {
		this.image = image;
		this.hotX = hotX;
		this.hotY = hotY;
		this.width = image.getWidth();
		this.height = image.getHeight();
	}

	/* Builds a cursor from a 1-bit mask and 3-byte-per-pixel color data, rows bottom-up */
	public static CursorImage decode(int hotX, int hotY, int width, 
		int height, byte[] bitmask, byte[] pixelData) {
		
		int size = width * height;
		int bitmaskRowWidth = (width + 7) / 8;

		/* Read alpha mask */
		byte[] alphaMask = new byte[size]; // 0 = transparent, 1 = opaque
		int[] data = new int[size];
		int maskRowIndex = 0, pixelRowIndex = 0, bitmaskIndex = 0, colorIndex = 0;

		maskRowIndex = size;

		for (int r = 0; r < height; ++r) {
			maskRowIndex -= width;
			int sub = maskRowIndex;
			for (int c = 0; c < bitmaskRowWidth; ++c, ++bitmaskIndex) {
				int b = 0x80;
				// the last byte of a row may hold fewer than eight pixels
				while (b > 0 && sub < maskRowIndex + width) {
					if ((bitmask[bitmaskIndex] & b) != 0) {
						alphaMask[sub++] = 0;
					} else {
						alphaMask[sub++] = 1;
					}
					b >>= 1;
				}
			}
		}
				
		/* Read color data */
		pixelRowIndex = size;
		for (int r = 0; r < height; ++r) {
			pixelRowIndex -= width;
			int sub = pixelRowIndex;
			for (int c = 0; c < width; ++c, ++sub, colorIndex += 3) {
				data[sub] = (((int)pixelData[colorIndex+2] << 16) & 0x00FF0000) | 
							(((int)pixelData[colorIndex+1] << 8) & 0x0000FF00) | 
							((int)pixelData[colorIndex] & 0x000000FF);
			}
		}

		/* Combine mask and colors into ARGB */
		int i = 0, x = 0;
		for (int r = 0; r < height; ++r) {
			for (int c = 0; c < width; ++c, ++i, ++x) {
				if ((alphaMask[i] == 0) && (data[x] != 0)) {
					data[x] ^= 0xFFFFFFFF;
					data[x] |= 0xFF000000;
				} 
				else if ((alphaMask[i] == 1) || (data[x] != 0)) {
					data[x] |= 0xFF000000;
				}
			}
		}

		return new CursorImage(data, hotX, hotY, width, height);
	}
}
