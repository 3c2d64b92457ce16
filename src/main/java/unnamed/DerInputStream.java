/*
 * Reads DER-encoded values from a stream. readObject takes one tag byte, a definite length and
 * that many content bytes. It parses SEQUENCE contents into a Vector with a nested stream, turns
 * NULL into null and returns every other type as raw bytes. A null return marks both an
 * end-of-contents item and the first end of stream; eofReached makes a second read at end of
 * stream throw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class DerInputStream extends DataInputStream {

    public boolean eofReached = false;

    public DerInputStream(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Short form is one byte below 128. In long form the low 7 bits count the following length
     * bytes, so 0x82 0x01 0x00 yields 256. A lone 0x80, the indefinite form, returns -1, and more
     * than four length bytes or a negative result is rejected.
     */
    private int readLength() throws IOException {
        int read = read();
        if (read < 0) {
            throw new IOException("EOF found when length expected");
        }
        if (read == 128) {
            return -1;
        }
        if (read > 127) {
            int i = read & 127;
            if (i > 4) {
                throw new IOException("DER length more than 4 bytes");
            }
            read = 0;
            for (int i2 = 0; i2 < i; i2++) {
                int read2 = read();
                if (read2 < 0) {
                    throw new IOException("EOF found reading length");
                }
                read = (read << 8) + read2;
            }
            if (read < 0) {
                throw new IOException("corrupted steam - negative length found");
            }
        }
        return read;
    }

    /**
     * Loops because read may return fewer bytes than asked, and throws if the stream ends before
     * the array is full.
     */
    private void readContents(byte[] data) throws IOException {
        int length = data.length;
        while (true) {
            int remaining = length;
            if (remaining == 0) {
                return;
            }
            int read = read(data, data.length - remaining, remaining);
            if (read <= 0) {
                if (remaining != 0) {
                    throw new EOFException("EOF encountered in middle of object");
                }
                return;
            }
            length = remaining - read;
        }
    }

    private static Object decodeValue(int tag, byte[] data) throws IOException {
        // Bit 64 is set for application and private class tags, whose contents are returned
        // unparsed.
        if ((tag & 64) != 0) {
            return data;
        }
        switch (tag) {
            case 5:
                return null;
            case 48:
                DerInputStream derInputStream = new DerInputStream(new ByteArrayInputStream(data));
                Vector vector = new Vector();
                Object readObject = derInputStream.readObject();
                // The loop ends when the nested stream's readObject returns null at its end.
                while (true) {
                    Object obj = readObject;
                    if (obj == null) {
                        return vector;
                    }
                    vector.addElement(obj);
                    readObject = derInputStream.readObject();
                }
            default:
                return data;
        }
    }

    public final Object readObject() throws IOException {
        int read = read();
        if (read == -1) {
            if (this.eofReached) {
                throw new EOFException("attempt to read past end of file.");
            }
            this.eofReached = true;
            return null;
        }
        int readLength = readLength();
        if (readLength < 0) {
            throw new IOException("indefinite length not supported");
        }
        // Tag 0 with length 0 is the end-of-contents marker.
        if (read == 0 && readLength == 0) {
            return null;
        }
        byte[] contents = new byte[readLength];
        readContents(contents);
        return decodeValue(read, contents);
    }
}
