/*
 * Plain holder of raw image header fields, filled by SignatureView.encode.
 */
package app.prompt;

public class ImageHeader {
    public byte[] magic = new byte[4];
    public byte[] versionInfo = new byte[4];
    public byte[] fileSize = new byte[4];
    public byte[] numPlanes = new byte[2];
    public byte flags = 0;
}
