/*
 * Pairs a two-byte tag with an array of point records, both set by encode.
 */
package app.prompt;

public class StrokeTable {
    public byte[] tag = new byte[2]; // 2-byte format
    public PointRecord[] entries;
}
