/*
 * Keeps key/value settings in an RMS record store named "Settings", one record per key. Each
 * record begins with the key written by writeUTF, followed by the value bytes written by the
 * matching put method. The store opens lazily and stays open in a static field. findRecord returns
 * a stream positioned just after the matching key, and each typed getter reads its value from that
 * stream. A missing key, an unreadable record or a storage error gives the caller's default, or
 * null for strings and dates. Records carry no type tag, so reading a key with a different getter
 * reads its raw bytes as that type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore {
    /**
     * Shared handle. null means the store is not open or failed to open, and every access tries to
     * open it again.
     */
    private static RecordStore store;

    private static void openStore() {
        if (store == null) {
            try {
                store = RecordStore.openRecordStore("Settings", true);
            } catch (RecordStoreException ex) {
                // Stays null, so callers skip all store work until a later call manages to open
                // it.
                store = null;
            }
        }
    }


    private static DataInputStream findRecord(String key) {
        openStore();
        if (store != null) {
            try {
                byte[] data;
                DataInputStream dis;
                // Unfiltered and unsorted enumeration. Every lookup scans the records one by one
                // until it finds the key.
                RecordEnumeration rEnum = store.enumerateRecords(null, null, false);
                while (rEnum.hasNextElement()) {
                    int recordID = rEnum.nextRecordId();
                    data = store.getRecord(recordID);
                    try {
                        dis = new DataInputStream(new ByteArrayInputStream(data));
                        // Only the leading UTF key is compared. Records that fail to parse are
                        // skipped, and scanning continues.
                        if (dis.readUTF().equals(key)) {
                            return dis;
                        }
                    } catch (Exception ex) {
                        // just skip it
                    }
                }
            } catch (RecordStoreException ex) { }
        }
        return null;
    }

    private static void saveRecord(String key, byte[] bytes) {
        boolean found = false;
        openStore();
        if (store != null) {
            try {
                byte[] data;
                DataInputStream dis;
                RecordEnumeration rEnum = store.enumerateRecords(null, null, false);
                while (rEnum.hasNextElement()) {
                    int recordID = rEnum.nextRecordId();
                    data = store.getRecord(recordID);
                    try {
                        dis = new DataInputStream(new ByteArrayInputStream(data));
                        if (dis.readUTF().equals(key)) {
                            // Replaces the whole record. bytes already starts with the key, so the
                            // record can still be found afterwards.
                            store.setRecord(recordID, bytes, 0, bytes.length);
                            found = true;
                            break;
                        }
                    } catch (Exception ex) {
                        // just skip it
                    }
                }
                if (!found) {
                    // No record holds this key yet, so it is appended as a new record.
                    store.addRecord(bytes, 0, bytes.length);
                }
            } catch (RecordStoreException ex) {
                // ignore
            }
        }
    }


    public static void putBytes(String key, byte[] value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(key);
            // The value is written with no length prefix. getBytes gets it back by reading
            // everything after the key.
            dos.write(value);
            dos.close();
            saveRecord(key, bos.toByteArray());
        } catch (IOException ex) {
            // ignore
        }
    }


    public static byte[] getBytes(String key, byte[] def) {
        DataInputStream dis = findRecord(key);
        if (dis != null) {
            try {
                // available() gives the bytes left after the key, which is the whole value.
                // Example: key "k" takes 3 bytes (2-byte length plus 1); with a 5-byte value the
                // record is 8 bytes and available() is 5.
                byte[] bytes = new byte[dis.available()];
                dis.read(bytes);
                return bytes;
            } catch (IOException ex) { }
        }
        return def;
    }


    public static void reset() {
        if (store != null) {
            try {
                // The open store is closed before deleting it, because RMS will not delete a store
                // that is still open.
                store.closeRecordStore();
            } catch (RecordStoreException ex) { }
        }
        try {
            RecordStore.deleteRecordStore("Settings");
            // Reopens the store, now empty, so later calls find a live handle.
            store = RecordStore.openRecordStore("Settings", true);
        } catch (RecordStoreException ex) {
            store = null;
        }
    }


    public static boolean getBoolean(String key, boolean def) {
        DataInputStream dis = findRecord(key);
        if (dis != null) {
            try {
                // One byte is read, and any nonzero byte is true.
                boolean value = dis.readBoolean();
                return value;
            } catch (IOException ex) { }
        }
        return def;
    }

    public static void putBoolean(String key, boolean value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(key);
            dos.writeBoolean(value);
            dos.close();
            saveRecord(key, bos.toByteArray());
        } catch (IOException ex) {
            // ignore
        }
    }


    public static long getLong(String key, long def) {
        DataInputStream dis = findRecord(key);
        if (dis != null) {
            try {
                long value = dis.readLong();
                return value;
            } catch (IOException ex) { }
        }
        return def;
    }

    public static void putLong(String key, long value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(key);
            dos.writeLong(value);
            dos.close();
            saveRecord(key, bos.toByteArray());
        } catch (IOException ex) {
            // ignore
        }
    }


    /**
     * Unlike the other getters, this takes no default and returns null when the key is missing or
     * unreadable.
     */
    public static String getString(String key) {
        DataInputStream dis = findRecord(key);
        if (dis != null) {
            try {
                return dis.readUTF();
            } catch (IOException ex) { }
        }
        return null;
    }

    public static void putString(String key, String value) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(key);
            dos.writeUTF(value);
            dos.close();
            saveRecord(key, bos.toByteArray());
        } catch (IOException ex) {
            // ignore
        }
    }


    public static java.util.Date getDate(String key) {
        long ms = getLong(key, -1);
        // Only positive values count. A missing key (-1) returns null, and so does a stored time
        // of 0 or earlier.
        if (ms > 0) {
            return new java.util.Date(ms);
        }
        return null;
    }

    public static void putDate(String key, java.util.Date date) {
        // date must be non-null, since getTime is called on it.
        putLong(key, date.getTime());
    }


}
