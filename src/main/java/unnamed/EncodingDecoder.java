package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is where all the encoding methods from RFCs are stored.
 */
public final class EncodingDecoder extends Viewport {

	/**
	 * Creates a new local display.
	 */
	public EncodingDecoder(int width, int height, int screenWidth, int screenHeight) {
		super(width, height, screenWidth, screenHeight);
	}

	/**
	 * Ensures that the given rectangle lies within the pixel buffer.
	 */
	private void checkRegion(int xpos, int ypos, int width, int height)
			throws IOException {
		if (xpos < 0 || ypos < 0 || width < 0 || height < 0
				|| height > pixels.length - ypos)
			throw new IOException("Rectangle exceeds display bounds");
		for (int y = ypos; y < ypos + height; y++) {
			if (width > pixels[y].length - xpos)
				throw new IOException("Rectangle exceeds display bounds");
		}
	}

	/**
	 * Reads raw bytes from an input stream into a memory buffer, and then draws
	 * them to the screen.
	 * 
	 * @throws IOException
	 *             If it wasn't possible to read the bytes from the input
	 *             stream
	 */
	public final void decodeRaw(int xpos, int ypos, int width, int height,
			InputStream in) throws IOException {
		Log.log("doing decodeRaw");
		checkRegion(xpos, ypos, width, height);

		// Read bytes into the array
		// (readFully: a socket may hand over less than a row at a time)
		DataInputStream data = new DataInputStream(in);
		for (int y = 0; y < height; y++) {
			data.readFully(pixels[ypos + y], xpos, width);
		}

		// Update
		updateRegion(xpos, ypos, width, height);
	}

	/**
	 * Fills the region with a single color.
	 * 
	 * @throws IOException
	 *             If it wasn't possible to read a pixel from the input stream
	 */
	public final void decodeSolid(int xpos, int ypos, int width, int height,
			InputStream in) throws IOException {
		Log.log("doing decodeSolid");
		checkRegion(xpos, ypos, width, height);
		fillRect((byte) in.read(), xpos, ypos, width, height);
	}

	/**
	 * Decodes a run-length encoded palette image.
	 * 
	 * @throws IOException
	 *             If it wasn't possible to read a pixel, rle bit or rle length
	 *             from the input stream
	 */
	public final void decodePaletteRLE(int xpos, int ypos, int width,
			int height, int paletteSize, InputStream in) throws IOException {
		Log.log("doing decodePaletteRLE " + xpos + "," + ypos);
		checkRegion(xpos, ypos, width, height);
		if (paletteSize < 128)
			throw new IOException("Invalid palette size");
		byte[] palette = new byte[paletteSize -= 128];

		// Read palette
		new DataInputStream(in).readFully(palette, 0, paletteSize);

		// Read RLE palette bytes
		int rleStart = 0;
		int rleByte;

		while (rleStart < (width * height) && (rleByte = in.read()) != -1) {
			// If the flag is set, we have a run length
			int rleFlag = (rleByte >>> 7) & 0x01;

			if (rleFlag == 1) {
				int paletteIndex = rleByte & 127;
				int rleLength = 0, n = 0;

				while ((n = in.read()) == 255)
					rleLength += 255;

				rleLength += (n + 1); // This length will be used to 'fill in'
				// the colored pixels

				if (paletteIndex >= palette.length || rleLength < 0
						|| rleLength > (width * height) - rleStart)
					throw new IOException("Invalid palette RLE data");

				// Fill the pixels with the run length colors
				byte paletteColor = palette[paletteIndex];
				for (int i = 0; i < rleLength; i++) {
					pixels[(rleStart + i) / width + ypos][(rleStart + i)
							% width + xpos] = paletteColor;
				}

				// Update the rle Pointer offset by the rle length
				rleStart += rleLength;
			} else {
				// Current pixel equals palette[value]
				if (rleByte >= palette.length)
					throw new IOException("Invalid palette index");
				pixels[rleStart / width + ypos][rleStart % width + xpos] = palette[rleByte];
				rleStart++;
			}
		}

		// Update
		updateRegion(xpos, ypos, width, height);
	}

	/**
	 * Decodes a packed palette.
	 * 
	 * @throws IOException
	 *             If it wasn't possible to read a pixel from the input stream
	 */
	public final void decodePackedPalette(int xpos, int ypos, int width,
			int height, int paletteSize, InputStream in) throws IOException {
		Log.log("doing decodePackedPalette");
		checkRegion(xpos, ypos, width, height);
		if (paletteSize < 0)
			throw new IOException("Invalid palette size");
		byte[] palette = new byte[paletteSize];
		int bitsPerPixel, bitsCollector;

		if (paletteSize == 2) // use bitmask 00000001b
		{
			bitsPerPixel = 1; // 1 BPP
			bitsCollector = 1;
		} else if (paletteSize <= 4) // use bitmask 00000011b
		{
			bitsPerPixel = 2; // 2 BPP
			bitsCollector = 3;
		} else {
			bitsPerPixel = 4; // 4 BPP, use bitmask 00001111b
			bitsCollector = 15;
		}

		// Get palette
		DataInputStream data = new DataInputStream(in);
		data.readFully(palette, 0, paletteSize);

		// Calculate the number of pixels to read per received byte
		int PPB = 8 / bitsPerPixel;

		// Create a scanline buffer
		byte[] scanline = new byte[MathUtil.divideRoundUp(width, PPB)];

		// Get packed palette values from input stream one row at a time
		for (int Y = 0; Y < height; Y++) {
			data.readFully(scanline);

			for (int X = 0; X < width; X++) {
				int currentByte = (X / PPB);
				int currentShift = 8 - (((X % PPB) + 1) * bitsPerPixel);
				int paletteEntry = (scanline[currentByte] >>> currentShift) & bitsCollector;
				if (paletteEntry >= paletteSize)
					throw new IOException("Invalid palette index");
				pixels[ypos + Y][xpos + X] = palette[paletteEntry];
			}
		}

		updateRegion(xpos, ypos, width, height);
	}

	/**
	 * Decodes run length encoding.
	 * 
	 * @throws IOException
	 *             If it wasn't possible to read a pixel or rle length from the
	 *             input stream
	 */
	public final void decodeRLE(int xpos, int ypos, int width, int height,
			InputStream in) throws IOException {
		Log.log("doing decodeRLE");
		checkRegion(xpos, ypos, width, height);
		int numpixels = width * height;
		int filledpixels = 0;
		while (filledpixels < numpixels) {
			// Get the color for the pixels in the buffer
			byte color = (byte) in.read();

			// Count the number of times it repeats
			int length = 0, n = 0;
			while ((n = in.read()) == 255) {
				length += 255;
			}
			if (n < 0)
				throw new EOFException();

			// Convert length from zero-based, and add the last n chunk
			length += n + 1;
			if (length < 0 || length > numpixels - filledpixels)
				throw new IOException("Invalid RLE length");

			// Fill up the pixel array with the sequential set of bytes
			for (int i = 0; i < length; i++) {
				pixels[(filledpixels + i) / width + ypos][(filledpixels + i)
						% width + xpos] = color;
			}

			// Update offset
			filledpixels += length;
		}

		// Update
		updateRegion(xpos, ypos, width, height);
	}

	/**
	 * Decodes Hextile encoding.
	 * 
	 * @throws IOException
	 */
	public final void decodeHextile(int xpos, int ypos, int width, int height,
			CountingInputStream in) throws IOException {
		Log.log("Doing decodeHextile");
		checkRegion(xpos, ypos, width, height);

		// Declarations - we need to keep track of existing colors
		byte background = 0x00;
		byte foreground = 0x00;

		// Initialize
		int numTilesX = MathUtil.divideRoundUp(width, 16);
		int numTilesY = MathUtil.divideRoundUp(height, 16);

		// Go through tiles
		for (int TY = 0; TY < numTilesY; TY++) {
			int y_offset = TY * 16;
			int tileHeight = (TY == numTilesY - 1) ? height % 16 : 16;
			if (tileHeight == 0)
				tileHeight = 16;

			for (int TX = 0; TX < numTilesX; TX++) {
				int x_offset = TX * 16;
				int tileWidth = (TX == numTilesX - 1) ? width % 16 : 16;
				if (tileWidth == 0)
					tileWidth = 16;

				// Get the sub-encoding flags from the input stream
				int inputData = in.read();

				// If raw encoding then read tileWidth*tileHeight* bytes per
				// pixel into the pixels array
				if ((inputData & 0x01) == 0x01) {
					for (int y = 0; y < tileHeight; y++) {
						in.readFully(this.pixels[ypos + y_offset + y], xpos
								+ x_offset, tileWidth);
					}
				} else { // The rectangle is not raw, so we're free to do our
							// rre/2-color encoding!
					// Default values
					int subRegionCount = 0;
					boolean useColorData = false;

					// Action flags in the sub-encoding flag
					if ((inputData & 0x02) == 0x02)
						background = in.readByte();
					if ((inputData & 0x04) == 0x04)
						foreground = in.readByte();
					if ((inputData & 0x08) == 0x08)
						subRegionCount = in.read();
					if ((inputData & 0x010) == 0x10)
						useColorData = true;

					// Fill the tile with the background color
					for (int y = 0; y < tileHeight; y++) {
						for (int x = 0; x < tileWidth; x++) {
							pixels[ypos + y_offset + y][xpos + x_offset + x] = background;
						}
					}

					// Paint the subregions
					for (int j = 0; j < subRegionCount; j++) {
						// Use either the foreground or the value from stream
						byte color = (useColorData) ? in.readByte()
								: foreground;

						// Read coordinates
						int xy = in.read();
						int wh = in.read();
						int x = (xy >>> 4) & 0x0F;
						int y = xy & 0x0F;
						int sw = ((wh >>> 4) & 0x0F) + 1;
						int sh = (wh & 0x0F) + 1;
						if (x + sw > tileWidth || y + sh > tileHeight)
							throw new IOException("Subrectangle exceeds tile bounds");

						// Draw subregion
						for (int y2 = y; y2 < y + sh; y2++) {
							for (int x2 = x; x2 < x + sw; x2++) {
								pixels[ypos + y_offset + y2][xpos + x_offset
										+ x2] = color;
							}
						}
					}
				}
			}
		}

		// Update
		updateRegion(xpos, ypos, width, height);
	}
}
