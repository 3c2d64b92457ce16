/*
 * Holds the bitmaps of a brush set: left and right go to the BinaryNode superclass with the flag
 * true, and pattern, background, foreground, shadow and highlight sit in public fields.
 */
package unnamed;

public final class BrushSet extends BinaryNode
{
    public Bitmap background;
    public Bitmap foreground;

    public Bitmap shadow;
    public Bitmap highlight;

    public Bitmap pattern;

    public BrushSet(Bitmap left, Bitmap middle, Bitmap right, Bitmap pattern, Bitmap background, Bitmap foreground, Bitmap shadow, Bitmap highlight)
    {
        super(true, left, right);
        this.pattern = pattern;
        this.background = background;
        this.foreground = foreground;
        this.shadow = shadow;
        this.highlight = highlight;
    }
}
