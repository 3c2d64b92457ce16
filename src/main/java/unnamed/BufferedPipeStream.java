/*
 * Passes bytes given to append on to readers through the InputStream interface, using one array
 * and a read position that share the object's lock. append keeps only the unread tail plus the new
 * data. The single-byte read polls until bytes arrive or error is set, while the bulk read never
 * waits. Setting error, as close does, makes later reads throw it.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class BufferedPipeStream extends InputStream {
    private byte[] buffer = new byte[0];

    private int position = 0;

    public IOException error = null;

    public final void append(byte[] data) {
        synchronized (this) {
            // The new array holds only the unread bytes followed by data, so consumed bytes are
            // dropped; e.g. 10 buffered with 4 already read, plus 3 appended, gives 9 bytes at
            // position 0.
            byte[] newbuffer = new byte[buffer.length - position + data.length];
            System.arraycopy(buffer, position, newbuffer, 0, buffer.length - position);
            System.arraycopy(data, 0, newbuffer, buffer.length - position, data.length);
            buffer = newbuffer;
            position = 0;
        }
    }

    public final int read() throws IOException {
        // Polls every 100 ms outside the lock so append can run meanwhile; an interrupt is
        // swallowed and the wait goes on.
        while (position >= buffer.length) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }

            if (error != null) {
                throw error;
            }
        }

        byte result;
        synchronized (this) {
            result = buffer[position];
            position++;
        }
        // Masking gives 0 to 255 instead of a negative byte value.
        return result & 0xff;
    }

    public final int read(byte[] data) throws IOException {
        return read(data, 0, data.length);
    }

    public final int read(byte[] b, int off, int len) throws IOException {
        if (error != null) {
            throw error;
        }
        int rlength = len;
        synchronized (this) {
            // With nothing buffered this returns 0 at once instead of waiting as read() does.
            if (position >= buffer.length) {
                return 0;
            }
            // Short requests are served in full; longer ones get only what is buffered.
            if (rlength > (buffer.length - position)) {
                int count = buffer.length - position;
                System.arraycopy(buffer, position, b, off, count);
                position = buffer.length;
                return count;
            } else {
                System.arraycopy(buffer, position, b, off, rlength);
                position += rlength;
                return rlength;
            }
        }
    }

    public final boolean markSupported() {
        return false;
    }

    public final void mark(int readLimit) {
    }

    public final void reset() throws IOException {
    }

    public final long skip(long n) throws IOException {
        return n;
    }

    public final int available() throws IOException {
        synchronized (this) {
            return buffer.length - position;
        }
    }

    public final void close() throws IOException {
        synchronized (this) {
            // Reads after close end in an IOException.
            buffer = new byte[0];
            position = 0;
            error = new IOException("Stream closed");
        }
    }
}
