/*
 * Holds connection, display and channel settings in static fields that the rest of the program
 * reads and writes directly. bytesPerPixel is derived from colorDepth.
 */
package unnamed;

/**
 * Model class
 */
public final class RdpConfig {
	public static int keyboardLayout = 0x0409; // US, the layout of the scan codes in KeyMap
	public static String username = "root";
	public static String domain = "";
	public static String password = "";
	
	public static String host = "";
	public static boolean sshTunnel = false;
	public static String sshHost;
	public static int sshPort = 0;
	public static String sshUsername;
	public static String sshPassword;
	
	public static String alternateShell = "";
	public static String workingDirectory = "";
	
	public static int width = 800;
	public static int height = 600;
	public static int port = 3389;
	
	//bitmap options
	public static boolean fullScreen = false;
	public static boolean compression = false;
	public static boolean persistentBitmaps = false;
	public static boolean bitmapCacheEnabled = true;
	
	public static int colorDepth = 24;
	/**
	 * Rounds bits up to whole bytes: 24 gives 31/8 = 3, 15 gives 22/8 = 2, and 8 gives 15/8 = 1.
	 */
	public static int bytesPerPixel = (colorDepth+7)/8;               
	public static int serverColorDepth = 0;
	
	
	//keyboard & mouse input opitons
	public static boolean sendMouseMotion = true;
	
	//security options
	public static boolean encryption = false;
	public static boolean tls = false;
	public static boolean nla = false;

	//channel options
	public static boolean sendClipboard = true;
	public static boolean sendSound = true;
	public static boolean console = false;

	//channel options
	public static int orderFlags = OrderLayer.ORDER_FLAG_CACHE | OrderLayer.ORDER_FLAG_STREAM | OrderLayer.ORDER_FLAG_SECONDARY | OrderLayer.ORDER_FLAG_ALTSEC | OrderLayer.ORDER_FLAG_PRIMARY;
	
	/**
	 * Use this instead of assigning colorDepth directly, so bytesPerPixel is recomputed and stays
	 * in step with it.
	 */
	public static void setColorDepth(int colorDepth) {
		RdpConfig.colorDepth = colorDepth;
		bytesPerPixel = (RdpConfig.colorDepth+7)/8;
	}
	
	
}
