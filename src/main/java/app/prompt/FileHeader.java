/*
 * Holds a block header as fixed-length byte arrays (4, 9, 1, 1, 3 bytes), plus palette and stroke
 * tables that start null.
 */
package app.prompt;

public class FileHeader {
    public byte[] size = new byte[4];
    public byte[] date = new byte[9];
    public byte headerByte3 = 0;
    public byte[] reserved = new byte[1];
    public byte[] padding = new byte[1];
    public PaletteTable palette;
    public StrokeTable strokeTable;
    public byte[] pointCount = new byte[3];
}
