/*
 * Adapts OutputStream writes to SshSession.write, passing each call's bytes as one array; flush
 * does nothing and close only drops the session reference.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class ConnectionOutputStream extends OutputStream {

    private SshSession session;

    public ConnectionOutputStream(SshSession session) {
        this.session = session;
    }

    @Override
    public final void write(int i) throws IOException {
        this.session.write(new byte[]{(byte) i});
    }

    @Override
    public final void write(byte[] data) throws IOException {
        this.session.write(data);
    }

    @Override
    public final void write(byte[] data, int offset, int length) throws IOException {
        byte[] chunk = data;
        // A copy is made only for a sub-range; a whole-array write passes the caller's array
        // through unchanged.
        if (offset > 0 || length < data.length) {
            chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
        }
        this.session.write(chunk);
    }

    @Override
    public final void flush() throws IOException {
    }

    @Override
    public final void close() throws IOException {
        this.session = null;
    }
}
