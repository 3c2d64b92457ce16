/*
 * Reports feature support; this check always answers true, on every device.
 */
package unnamed;

public final class Capabilities
{
	public static boolean isSupported()
	{
		return true;
	}
}
