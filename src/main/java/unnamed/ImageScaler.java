/*
 * Scales an MIDP Image by nearest-neighbour sampling. scaleToHeight derives a width that keeps the
 * aspect ratio, and scaleTo reads the source into an ARGB array. resample allocates the target
 * array, and resampleInto picks one source pixel for each target pixel by stepping in 8-bit fixed
 * point. The result becomes a new image with alpha enabled.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageScaler {
	
	/* private constructor ensures this object cannot be created */
	private ImageScaler(){}
	
	private static int[] resample(int[] srcData, int srcW, int srcH, int newW, int newH) {
		if (newW <= 0 || newH <= 0) {
			throw new IllegalArgumentException() ;
		}
		int[] newData = new int[newW * newH] ;
		resampleInto(srcData, srcW, srcH, newData, newW, newH);
		return newData ;
	}
	
	private static void resampleInto(int[] srcData, int srcW, int srcH, int[] dest, int newW, int newH) {
		if (srcW <= 0 || srcH <= 0 || newW <= 0 || newH <= 0) {
			throw new IllegalArgumentException() ;
		}
		
		// Horizontal step in 24.8 fixed point; for example, srcW 100 scaled to newW 50 gives 512,
		// which is two source pixels per target pixel.
		int xs = (srcW << 8) / newW ;
		
		for (int y = 0, offset = 0; y < newH; ++y, offset += newW) {
			// Row start is the source row y*srcH/newH times srcW, shifted into fixed point so that
			// xs can be added to it.
			int sy = (y * srcH / newH * srcW) << 8 ;
			for (int x = 0; x < newW; ++x, sy += xs) {
				dest[offset + x] = srcData[sy >> 8] ;
			}
		}
	}
	
	public static Image scaleToHeight(Image src, int height) { 
		if (height <= 0) {
			throw new IllegalArgumentException() ;
		}
		
		// Width keeps the aspect ratio: 200x100 scaled to height 50 gives width 100. Division
		// rounds down, and a width of 0 makes resample throw.
		int width = (height * src.getWidth()) / src.getHeight() ;
		return scaleTo(src, width, height) ;
	}
	
	private static Image scaleTo(Image src, int newW, int newH) {  
		int[] srcData = new int[src.getWidth() * src.getHeight()] ;
		
		src.getRGB(srcData, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		
		int[] newData = resample(srcData, src.getWidth(), src.getHeight(), newW, newH) ;
		return Image.createRGBImage(newData, newW, newH, true) ;
	}
	
}
