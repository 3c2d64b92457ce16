/*
 * Forwards each InputStream call, including mark, reset and markSupported, unchanged to the stream
 * given to the constructor. A subclass can override single methods and keep pass-through behaviour
 * for the rest. Nothing is buffered or counted here.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple wrapper for an input stream that passes every call on to the
 * wrapped stream.
 */
public class StreamWrapper extends InputStream {
	private InputStream source;

	public StreamWrapper(InputStream s) {
		source = s;
	}

	public int read() throws IOException {
		return source.read();
	}

	public int read(byte[] buffer) throws IOException {
		return source.read(buffer);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		return source.read(buffer, offset, length);
	}

	public long skip(long n) throws IOException {
		return source.skip(n);
	}

	public int available() throws IOException {
		return source.available();
	}

	public void close() throws IOException {
		source.close();
	}

	public void mark(int readlimit) {
		source.mark(readlimit);
	}

	public void reset() throws IOException {
		source.reset();
	}

	public boolean markSupported() {
		return source.markSupported();
	}
}
