package unnamed;

import java.io.InputStream;

/**
 * Static utility methods for creating stream "filters"
 *
 */
public final class StreamWrappers {
	
	/**
	 * Callers read from the returned stream, which reads from the given one.
	 */
	public static InputStream wrap(InputStream in) {
		return new DecryptingInputStream(in);
	}
}
