/*
 * Wraps one socket or SSL connection with a blocking send and a burst-collecting receive. It also
 * builds a stable device identifier kept in the DEVICEID record store. connect must run before
 * send or receive. close releases the streams and the socket separately and clears the fields, so
 * isConnected reports false afterward. The two create methods return fresh default protocol
 * objects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Transport2 {
    public SocketConnection connection;
    public DataInputStream input;
    public DataOutputStream output;
    /**
     * Reused by every receive call; callers get a copy, so a later receive does not change earlier
     * results.
     */
    public byte[] buffer = new byte[8192];

    /**
     * Each resource is closed in its own try, so a failure on one still lets the others close; a
     * field is nulled only when its close succeeds.
     */
    public final void close() throws IOException {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
        } catch (IOException unused) {
        }
        try {
            if (this.output != null) {
                this.output.close();
                this.output = null;
            }
        } catch (IOException unused2) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        } catch (IOException unused3) {
        }
    }

    /**
     * Returns the stored identifier if the DEVICEID store already has a record. Any failure there,
     * including a missing store, falls through to building a new id and saving it.
     */
    public static String getDeviceId() {
        try {
            RecordStore store = RecordStore.openRecordStore("DEVICEID", false);
            String id = new String(store.enumerateRecords(null, null, false).nextRecord());
            store.closeRecordStore();
            return id;
        } catch (Exception unused) {
            String property = System.getProperty("IMSI");
            if (property == null) {
                property = System.getProperty("com.nokia.mid.imei");
            }
            if (property == null) {
                property = System.getProperty("com.nokia.IMEI");
            }
            StringBuffer stringBuffer = new StringBuffer();
            if (property != null) {
                // Collects the characters at even positions, then keeps taking the odd ones, until seven are gathered
                int start = 0;
                collect:
                while (true) {
                    // For 123456789 the first pass yields 13579 and the second adds 24, giving
                    // 1357924. A short value such as 1234 goes round the odd pass more than once
                    // and gives 1324242.
                    int index = start;
                    do {
                        if (stringBuffer.length() >= 7) {
                            break collect;
                        }
                        stringBuffer.append(property.charAt(index));
                        index += 2;
                    } while (index <= property.length() - 1);
                    start = 1;
                }
                // The suffix P marks an id taken from a property, and R one made from random
                // digits.
                stringBuffer.append("P");
            } else {
                Random random = new Random();
                for (int i = 0; i < 7; i++) {
                    // The remainder lies between -9 and 9, so its absolute value adds exactly one
                    // digit per step.
                    stringBuffer.append(String.valueOf(Math.abs(random.nextInt() % 10)));
                }
                stringBuffer.append("R");
            }
            String deviceId = stringBuffer.toString();
            try {
                byte[] bytes = deviceId.getBytes();
                RecordStore writableStore = RecordStore.openRecordStore("DEVICEID", true);
                RecordEnumeration records = writableStore.enumerateRecords(null, null, false);
                // An existing record is overwritten, so the store keeps a single id. A failure to
                // save is ignored and the new id is still returned.
                if (records.hasNextElement()) {
                    writableStore.setRecord(records.nextRecordId(), bytes, 0, bytes.length);
                } else {
                    writableStore.addRecord(bytes, 0, bytes.length);
                }
                writableStore.closeRecordStore();
            } catch (Exception unused2) {
            }
            return deviceId;
        }
    }

    public final PacketProtocol createSsh1Protocol() {
        return new DefaultPacketProtocol();
    }

    public final Ssh2Transport createCodec() {
        return new DefaultSsh2Transport();
    }

    public final boolean isConnected() {
        return this.connection != null && this.output != null && this.input != null;
    }

    public final boolean connect(String host, int port, boolean useSsl) throws IOException {
        // The true flag asks Connector for timeout exceptions. Open failures arrive as
        // IOException, so a normal return yields true.
        this.connection = (SocketConnection) Connector.open(new StringBuffer().append(useSsl ? "ssl://" : "socket://").append(host).append(":").append(port).toString(), Connector.READ_WRITE, true);
        this.input = this.connection.openDataInputStream();
        this.output = this.connection.openDataOutputStream();
        return this.connection != null;
    }

    public final void send(byte[] data) throws IOException {
        // Does nothing before connect or after close, when output is null.
        if (this.output != null) {
            this.output.write(data);
            this.output.flush();
        }
    }

    /**
     * Blocks until at least one byte arrives. Once data is there, it keeps reading, with a 20 ms
     * pause between reads, while more is available and the 8192-byte buffer has room. It never
     * returns an empty array, and returns null once the server has closed the connection.
     */
    public final byte[] receive() throws IOException {
        int total = 0;
        // The blocking single-byte read happens only when nothing is available yet; bytes that are
        // already waiting are read by the loop right away.
        if (this.input.available() == 0) {
            int next = this.input.read();
            if (next < 0) {
                return null;
            }
            this.buffer[total++] = (byte) next;
        }
        int available;
        while ((available = this.input.available()) > 0 && total < this.buffer.length) {
            // Each read asks for the smaller of what is available and the room left, so 10000
            // available bytes into an empty buffer reads at most 8192.
            int read = this.input.read(this.buffer, total, available < this.buffer.length - total ? available : this.buffer.length - total);
            if (read > 0) {
                total += read;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException unused) {
            }
        }
        byte[] result = new byte[total];
        System.arraycopy(this.buffer, 0, result, 0, result.length);
        return result;
    }
}
