package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.jcraft.jzlib.InflaterInputStream;

/**
 * Static utility methods for creating stream "filters"
 *
 */
public final class StreamWrappers {
	
	/**
	 * Callers read from the returned stream, which reads from the given one.
	 */
	public static InputStream wrap(InputStream in) throws IOException {
		return new InflaterInputStream(in);
	}
}
