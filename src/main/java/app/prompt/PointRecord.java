/*
 * Plain record of one kind byte and five raw two-byte fields.
 */
package app.prompt;

public class PointRecord {
    public byte kind = 0;
    public byte[] firstWord = new byte[2];
    public byte[] secondWord = new byte[2];
    public byte[] thirdWord = new byte[2];
    public byte[] fourthWord = new byte[2];
    public byte[] fifthWord = new byte[2];
}
