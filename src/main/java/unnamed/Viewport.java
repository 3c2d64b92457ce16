/*
 * Keeps the remote framebuffer as rows of palette-index bytes and mirrors the part in view onto a
 * Surface the size of the local screen. putPixels, copyArea and fillRect change the bytes and then
 * call updateRegion. updateRegion clips the rectangle to the view and the framebuffer, maps the
 * indices through palette, and draws them either one to one or, at scale 2, as averaged 2x2
 * blocks. scrollTo shifts pixels already on the surface and redraws only the exposed strips.
 * Nothing is painted until palette is set, and dirty tells the caller that draw is needed.
 */
package unnamed;

public class Viewport {
	public byte[][] pixels;			// remote pixels
	public int width;					// remote width
	public int height;					// remote height
	public int screenWidth;			// local width
	public int screenHeight;		// local height
	public int[] palette;
	
	/**
	 * Top-left of the view in remote pixels; it is negative when the framebuffer is smaller than
	 * the scaled screen, which centres the image.
	 */
	public int offsetX = 0;				// remote coordinates
	public int offsetY = 0;

	private Surface surface;
	/**
	 * Remote pixels per screen pixel; updateRegion renders only scale 1 and scale 2.
	 */
	private int scale = 1;
	public boolean dirty = true;
	
	/** Scroll buffer */
	private int[] rowBuffer;
	
	/**
	 * 
	 * @param width the remote's width
	 * @param height the remote's height
	 * @param screenWidth the screen's width
	 * @param screenHeight the screen's height
	 */
	public Viewport(int width, int height, int screenWidth, int screenHeight) {
		this.width = width;
		this.height = height;
		// Indexed as pixels[y][x].
		pixels = new byte[height][width];
		
		setSize(screenWidth, screenHeight);
	}

	public final void setSize(int w, int h) {
		this.screenWidth = w;
		this.screenHeight = h;
		this.surface = new Surface(w, h);

		// Sized to the whole screen, which holds any clipped region at scale 1 and the
		// quarter-size output at scale 2.
		rowBuffer = new int[screenWidth * screenHeight];

		// Repaints the whole view because the new Surface starts blank.
		updateRegion(offsetX, offsetY, getScaledWidth(), getScaledHeight());
	}
	
	public final int getScaledWidth() {
		return screenWidth * scale;
	}
	
	public final int getScaledHeight() {
		return screenHeight * scale;
	}
	
	public final void setScaleOffset(int scale, int offsetX, int offsetY) {
		this.scale = scale;
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
		// For example, width 200 shown on a 240-pixel screen at scale 1 gives offsetX -20, which
		// leaves a 20-pixel border on each side.
		if ( width < getScaledWidth() ) {
			/* Center */
			this.offsetX = (width - getScaledWidth()) / 2;
		} else if ( this.offsetX < 0) {
			this.offsetX = 0;
		}
		if ( height < getScaledHeight() ) {
			this.offsetY = (height - getScaledHeight()) / 2;
		} else if ( this.offsetY < 0) {
			this.offsetY = 0;
		}
		// With a non-positive offset the full framebuffer extent is passed, and updateRegion clips
		// it.
		this.updateRegion(
				(this.offsetX > 0) ? this.offsetX : 0, 
				(this.offsetY > 0) ? this.offsetY : 0, 
				(this.offsetX > 0) ? this.getScaledWidth() : this.width, 
				(this.offsetY > 0) ? this.getScaledHeight() : this.height);
	}
		
	public final void scrollTo(int rx, int ry) {
		Log.write("Scrolling to: " + rx + ", " + ry);
		if ((offsetX != rx) || (offsetY != ry)) {
			
			// dx and dy are positive when scrolling toward the origin; for example, moving from
			// offsetX 100 to 60 at scale 2 gives dx 40, and the surface shifts right by 20 screen
			// pixels.
			int dx = offsetX - rx;
			int dy = offsetY - ry;
			
			int copyX = dx / scale;
			int copyY = dy / scale;
			
			int sx, sy, dx2, dy2;
			
			sx = (copyX < 0) ? -copyX : 0;
			sy = (copyY < 0) ? -copyY : 0;
			dx2 = (copyX < 0) ? 0 : copyX;
			dy2 = (copyY < 0) ? 0 : copyY;
			
			// Part of the surface still valid after the shift; when the move is a screen or more,
			// nothing is copied and the strip updates cover the view.
			int hBound = surface.getWidth() - Math.abs(copyX);
			int vBound = surface.getHeight() - Math.abs(copyY);
			
			if ((vBound > 0) && (hBound > 0)) {
				surface.copyArea(sx, sy, hBound, vBound, dx2, dy2);
			}
			
			// Offsets must change before the strip updates, because updateRegion clips against the
			// new view.
			offsetX = rx;
			offsetY = ry;
			
			// A move down (dy < 0) exposes a strip at the bottom; a move up exposes one at the
			// top.
			if (dy < 0) {
				updateRegion(offsetX, offsetY + getScaledHeight() + dy, getScaledWidth(), -dy);
			} else if (dy > 0){
				updateRegion(offsetX, offsetY, getScaledWidth(), dy);
			}
			if (dx < 0) {
				updateRegion(offsetX + getScaledWidth() + dx, offsetY, -dx, getScaledHeight());
			} else if (dx > 0){
				updateRegion(offsetX, offsetY, dx, getScaledHeight());
			}
		}
		Log.write("done scrolling");
	}
	
	public final void draw(Object g) {
		surface.drawTo(g);
		dirty = false;
	}
	
	public final void updateRegion(int rx, int ry, int rw, int rh) {

		// Correct region for scrolling window
		if(ry < offsetY) {
			rh = rh + ry - offsetY;
			ry = offsetY;
		}
		if(ry+rh > (offsetY + getScaledHeight())) {
			rh = offsetY + getScaledHeight() - ry;
		}
		if(rx < offsetX) {
			rw = rw + rx - offsetX;
			rx = offsetX;
		}
		if (rx+rw > (offsetX + getScaledWidth())) {
			rw = offsetX + getScaledWidth() - rx;
		}
		if (rx < 0) {
		    rx = 0;
		}
		if (rx + rw > width) {
		    rw = width - rx;
		}
		if (ry < 0) {
		    ry = 0;
		}
		if (ry + rh > height) {
		    rh = height - ry;
		}
		
		if ((rw > 0) && (rh > 0)) {
			
			if ((pixels != null) && (palette != null)) {
				if (scale == 1) {

					byte pixel;

					for (int y = 0 ; y < rh ; y++) {
						for (int x = 0 ; x < rw ; x++) {
							pixel = pixels[ry + y][rx + x];

							// Bytes are signed, so negative values are shifted by 256 to index
							// palette entries 0 to 255; byte -1 reads entry 255.
							rowBuffer[(y * rw) + x]
									= palette[pixel >= 0 ? (int)pixel : 256+(int)pixel];
						}						
					}

					// Destination is relative to the view's top-left corner.
					surface.drawPixels(rowBuffer, rx - offsetX, ry - offsetY, rw, rh);

				} else if (scale == 2) {
					/* handle effects of scrolling while zoomed */
					if (rx % 2 == 1) {
						// Aligns to even remote coordinates so that each 2x2 block maps to one
						// screen pixel; for example, rx 5 with rw 3 becomes rx 4 with rw 4.
						rx--; rw++;
					}
					if (ry % 2 == 1) {
						ry--; rh++;
					}
					if (rw % 2 == 1) {
						rw++;
					}
					if (rh % 2 == 1) {
						rh++;
					}
					/* the aligned region stays within the scaled screen and the framebuffer */
					rw = Math.min(Math.min(rw, getScaledWidth()), (width - rx) / 2 * 2);
					rh = Math.min(Math.min(rh, getScaledHeight()), (height - ry) / 2 * 2);
					updateRegionBlended(rx, ry, rw, rh);

				}
			}
		}

		/* fill in scrolling edges */
		if (offsetX < 0) {
			// Paints the centering borders on both sides in the current colour, dividing by scale
			// because offsets are in remote units; offsetX -20 at scale 1 fills 20 columns at each
			// edge.
			surface.fillRect(0, 0, -offsetX/scale, screenHeight);
			surface.fillRect(screenWidth + offsetX/scale, 0, -offsetX/scale, screenHeight);
		}
		if (offsetY < 0) {
			surface.fillRect(0, 0, screenWidth, -offsetY/scale);
			surface.fillRect(0, screenHeight + offsetY/scale, screenWidth, -offsetY/scale);
		}
		
		// Marks the surface for the next draw call, whether or not any pixels fell in range.
		dirty = true;
	}
	
	public final void updateRegionBlended(int rx, int ry, int rw, int rh) {

		// Create subsampled image
		int sw = rw / 2, sh = rh / 2;

		byte p1, p2, p3, p4;
		int i1, i2, i3, i4;
		
		// Each step reads a 2x2 block, so rw and rh must be even and every block must lie inside
		// the framebuffer; updateRegion arranges this before calling.
		for (int y = 0 ; (y < rh) && (ry+y < height) ; y += 2) {
			for (int x = 0 ; (x < rw) && (x + rx < width) ; x += 2) {

				p1 = pixels[ry + y][rx + x];
				p2 = pixels[ry + y][rx + x + 1];
				p3 = pixels[ry + y + 1][rx + x];
				p4 = pixels[ry + y + 1][rx + x + 1];

				i1 = (p1 < 0) ? (256 + p1) : p1;
				i2 = (p2 < 0) ? (256 + p2) : p2;
				i3 = (p3 < 0) ? (256 + p3) : p3;
				i4 = (p4 < 0) ? (256 + p4) : p4;
				
				i1 = palette[i1];
				i2 = palette[i2];
				i3 = palette[i3];
				i4 = palette[i4];
				
				// The output row stride is rw/2, and since y steps by 2, y*rw/4 equals
				// (y/2)*(rw/2); for example, rw 8, y 4 and x 6 give index 8+3 = 11.
				rowBuffer[y * rw / 4 + x / 2] = PixelUtil.averagePixels(i1, i2, i3, i4);
			}
		}

		// Remote offsets are halved to screen pixels; rx 10 with offsetX 4 lands at screen x 3.
		surface.drawPixels(rowBuffer, (rx - offsetX) / 2, (ry - offsetY) / 2, sw, sh);
	}
	
	/** Whether the given rectangle lies entirely within the remote framebuffer */
	private boolean isInside(int x, int y, int w, int h) {
		// Comparing x with width - w, rather than x + w with width, keeps large arguments from
		// overflowing.
		return (x >= 0) && (y >= 0) && (w >= 0) && (h >= 0)
				&& (x <= this.width - w) && (y <= this.height - h);
	}

	public final void putPixels(byte[] r_data, int rx, int ry,
			int rw, int rh) {

		// Returns without drawing when the rectangle is outside the framebuffer or r_data is null
		// or holds fewer than rw*rh bytes.
		if (!isInside(rx, ry, rw, rh) || (r_data == null) || (r_data.length < rw * rh)) {
			return;
		}
		PixelUtil.copyBytesToRows(r_data, 0, 0, rw,
				pixels, rx, ry, rw, rh);
		updateRegion(rx, ry, rw, rh);
	}
	
	public final void copyArea(int srcX, int srcY, int w, int h, int destX, int destY) {
		if (!isInside(srcX, srcY, w, h) || !isInside(destX, destY, w, h)) {
			return;
		}
		// Both rectangles are checked first, so copyRows gets in-range arguments; only the
		// destination is redrawn.
		PixelUtil.copyRows(pixels, srcX, srcY, pixels, destX, destY, w, h);
		updateRegion(destX, destY, w, h);
	}

	/**
	 * The parameters width and height shadow the framebuffer fields, while isInside uses
	 * this.width and this.height.
	 */
	public final void fillRect(byte index, int x, int y, int width, int height) {
		if (!isInside(x, y, width, height)) {
			return;
		}
		for(int row=0; row < height; ++row) {
			for(int col=0; col < width; ++col) {
				pixels[y + row][x + col] = index;
			}
		}
		updateRegion(x, y, width, height);
	}
}
