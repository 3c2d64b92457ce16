package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper class for another InputStream which limits the number of bytes read
 * to the specified limit.
 *                
 */
public final class LimitedInputStream extends InputStream {
	/**
	 * Stores the number of bytes read from the stream
	 */
	private int consumed = 0;

	/**
	 * The underlying stream
	 */
	private InputStream source;

	/**
	 * The maximum number of bytes this stream will allow
	 */
	private int limit = 0;

	/**
	 * Creates an empty LimitedInputStream object
	 */
	public LimitedInputStream() {

	}

	/**
	 * Sets the source and limit of this stream.
	 * @param source The source stream
	 * @param limit The maximum number of bytes this stream will allow
	 */
	public final void setSource(InputStream source, int limit) {

		// Resetting the count lets one instance be reused for successive segments.
		consumed = 0;
		this.limit = limit;
		this.source = source;
	}

	/**
	 * @see java.io.InputStream#markSupported()
	 */
	public final boolean markSupported() {
		return false;
	}

	/**
	 * @see java.io.InputStream#mark(int)
	 */
	public final void mark(int readLimit) {
		// Not needed as markSuppored() always returns false
	}

	/**
	 * @see java.io.InputStream#reset()
	 */
	public final void reset() throws IOException {
		// Not needed as markSuppored() always returns false

	}

	/**
	 * @see java.io.InputStream#skip(long)
	 */
	public final long skip(long num) throws IOException {
		long skipped = source.skip(Math.min(num, limit - consumed));
		consumed += skipped;
		return skipped;
	}

	/**
	 * @see java.io.InputStream#available()
	 */
	public final int available() throws IOException {

		int avail = source.available();
		if(avail > limit - consumed) {
			return limit - consumed;
		}
		else {
			return avail;
		}
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	public final int read() throws IOException {

		int c;
		// Reports end of stream once limit bytes are consumed, even if the source has more.
		if(consumed >= limit) {
			return -1;
		}
		else if((c = source.read()) >= 0) {
			consumed++;
		}
		return c;
	}

	/**
	 * @see java.io.InputStream#read(byte[])
	 */
	public final int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public final int read(byte[] b, int offset, int length) throws IOException {

		// Requests are cut to the remaining allowance. For example, limit 10, consumed 7 and
		// length 8 ask the source for 3.
		int bytesLeft = limit - consumed;

		if(bytesLeft <= 0) {
			return -1;
		}
		else if(bytesLeft < length) {
			int count = source.read(b, offset, bytesLeft);

			consumed += count;
			return count;
		}
		else {
			int count = source.read(b, offset, length);
			consumed += count;
			return count;
		}
	}

	/**
	 * @see java.io.InputStream#close()
	 */
	public final void close() throws IOException {
		// Not needed

	}
}
