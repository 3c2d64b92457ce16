package unnamed;

/**
 * Used to allow all parts to have access to these services
 */
public final class RdpServices {

    /**
     * Static registry; each field must be assigned before another part reads it.
     */
    public static Rdp5OrderProcessor orders;
    
    public static McsConnection channels;
    
    public static BitmapCache screen;
    
    public static ViewerCanvas input;
    
    public static RdpSession clipboard;
}
