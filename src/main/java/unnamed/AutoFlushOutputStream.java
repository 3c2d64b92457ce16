/*
 * Buffers written bytes in memory and lets a background thread, started by the constructor, copy
 * them to the wrapped stream. The copy happens after flush() is called or after more than a second
 * with no write. The thread checks every 10 ms and stops once close() sets the wrapped stream to
 * null. A new instance can replace an old one, keeping its byte count and closing it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class AutoFlushOutputStream extends OutputStream {
	/**
	 * Volatile so the flusher thread's loop condition sees close() setting it to null.
	 */
	private volatile OutputStream out = null;
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private long lastWriteTime = 0;
	private boolean flushPending = false;
	private IOException error = null;
	/**
	 * Counts bytes accepted into the buffer, whether or not they have reached the wrapped stream
	 * yet.
	 */
	public long bytesWritten;

	public AutoFlushOutputStream(OutputStream out, AutoFlushOutputStream old) {
		this.out = out;
		if (old != null) {
			bytesWritten = old.bytesWritten;
			try {
				old.close();
			} catch (IOException e) {
			}
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					while (out != null) {
						// With lastWriteTime starting at 0 this holds at once, but an empty buffer
						// makes the call do nothing; a write at time T goes out at the first check
						// after T + 1000 ms.
						if (flushPending
								|| lastWriteTime + 1000 < System
										.currentTimeMillis()) {
							flushBuffer();
						}
						Thread.sleep(10);
					}
				} catch (IOException e) {
					// Kept so that the next write, flush or flushBuffer rethrows it; the thread
					// then ends.
					error = e;
					Log.error(e);
				} catch (Exception e) {
					Log.error(e);
				}
				Log.debug("OutputFlusher Thread Ended");
			}
		}).start();
	}

	public void write(int b) throws IOException {
		if (error != null)
			throw error;
		synchronized (this) {
			buffer.write(b);
			lastWriteTime = System.currentTimeMillis();
		}
		bytesWritten++;
	}

	public void write(byte[] b) throws IOException {
		if (error != null)
			throw error;
		synchronized (this) {
			buffer.write(b);
			lastWriteTime = System.currentTimeMillis();
		}
		bytesWritten += b.length;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (error != null)
			throw error;
		synchronized (this) {
			buffer.write(b, off, len);
			lastWriteTime = System.currentTimeMillis();
		}
		bytesWritten += len;
	}

	public void flush() throws IOException {
		if (error != null)
			throw error;
		// Only sets a flag, so flush() returns before the data leaves; the thread writes it out on
		// its next check, within about 10 ms.
		flushPending = true;
	}

	public void flushBuffer() throws IOException {
		if (error != null)
			throw error;
		synchronized (this) {
			flushPending = false;
			// The out check comes first, so a call after close() returns before touching the
			// buffer that close() has set to null.
			if (out != null && buffer.size() > 0) {
				Log.debug(new StringBuffer().append(
						"Flushing output buffer: ").append(buffer.size())
						.toString());
				out.write(buffer.toByteArray());
				out.flush();
				buffer.reset();
			}
		}
	}

	/**
	 * Writes what is still buffered, then closes the wrapped stream, even when that write or an
	 * earlier one failed.
	 */
	public synchronized void close() throws IOException {
		try {
			flushBuffer();
		} finally {
			buffer.close();
			out.close();
			out = null;
			buffer = null;
		}
	}

}
