/*
 * Holds a byte count and, only when that count is nonzero, an entries array of that length.
 */
package app.prompt;

public class PaletteTable {
    public byte count;
    public PaletteEntry[] entries;
    public PaletteTable(byte size) {
        this.count = size;
        if(this.count != 0) {
            this.entries = new PaletteEntry[size];
        }
    }
}
