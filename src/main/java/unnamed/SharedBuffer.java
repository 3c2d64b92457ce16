/*
 * Keeps one static byte array that any code can set and read.
 */
package unnamed;

public final class SharedBuffer {

    private static byte[] data = null;

    public static byte[] getData() {
        return data;
    }

    public static void setData(byte[] data) {
        SharedBuffer.data = data;
    }
}
