package app.prompt;

/** One encoded point: x, y, time and pressure, two little-endian bytes each. */
public class PointEncoding {
    public byte[] bytes;

    public PointEncoding(int fields) {
        this.bytes = new byte[2 * fields];
    }

    /** No lookup table: ByteUtil writes and reads the plain bytes. */
    public static int[] getTable() {
        return null;
    }
}
