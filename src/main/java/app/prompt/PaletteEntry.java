/*
 * Plain record of one kind byte and two raw two-byte fields.
 */
package app.prompt;

public class PaletteEntry {
    public byte kind = 0;
    public byte[] firstWord = new byte[2];
    public byte[] secondWord = new byte[2];
}
