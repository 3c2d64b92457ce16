/*
 * Static helpers for raw pixel data: one blends four packed ARGB ints into their per-channel
 * average, the other two copy blocks of bytes into rows of a byte[][] raster, from another raster
 * or from a flat buffer.
 */
package unnamed;

public final class PixelUtil
{
    public static int averagePixels(int p1, int p2, int p3, int p4)
    {
        // Input alpha is ignored; the result is always fully opaque.
        int alpha = 255;


        int red =
            (p1 >>>16 & 0xFF) +
            (p2 >>>16 & 0xFF) +
            (p3 >>>16 & 0xFF) +
            (p4 >>>16 & 0xFF) ;


        int green =
            (p1 >>>8 & 0xFF) +
            (p2 >>>8 & 0xFF) +
            (p3 >>>8 & 0xFF) +
            (p4 >>>8 & 0xFF) ;


        int blue =
            (p1 & 0xFF) +
            (p2 & 0xFF) +
            (p3 & 0xFF) +
            (p4 & 0xFF) ;

        // Each channel sum is at most 1020 and /4 truncates, so each average fits in 8 bits; reds
        // 255, 255, 0, 0 give 510 / 4 = 127.
        return
                (alpha << 24) +
                (red / 4  << 16) +
                (green / 4 << 8) +
                (blue / 4);
    }

    public static void copyRows(byte[][] src, int src_offset, int src_row,
            byte[][] dest, int dest_offset, int dest_row,
            int length, int rows)
    {
        // A copy downwards within one array goes bottom-up, so no row is overwritten before it is read.
        boolean bottomUp = dest_row > src_row;
        for (int i = 0; i < rows; i++)
        {
            int idx = bottomUp ? rows - 1 - i : i;
            System.arraycopy(src[src_row + idx], src_offset, dest[dest_row + idx], dest_offset, length);
        }
    }

    public static void copyBytesToRows(byte[] src, int src_offset, int src_row, int row_length,
            byte[][] dest, int dest_offset, int dest_row,
            int length, int rows)
    {
        // Source row r starts at src_offset + r * row_length; with src_row 2, row_length 100 and
        // src_offset 5 the first copy reads from index 205.
        for (int idx = 0; idx < rows; idx++)
            System.arraycopy(src, src_offset + ((src_row + idx) * row_length), dest[dest_row + idx], dest_offset, length);
    }
}
