package unnamed;

/**
 * Used to allow all parts to have access to these services
 */
public final class RdpServices {

    /**
     * Static registry; each field must be assigned before another part reads it.
     */
    public static Rdp5OrderProcessor orders;
    
    public static McsConnection mcs;
    
    public static SecurityLayer security;
    
    public static ViewerCanvas canvas;
    
    public static RdpSession session;
}
