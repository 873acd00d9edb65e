/*
 * Pairs a point array, initially null, with a zero-filled device byte buffer.
 */
package app.prompt;

public class PointData {
    public PointArray pointArray;
    public byte[] deviceData;

    public PointData(int deviceDataLength) {
        this.deviceData = new byte[deviceDataLength];
    }
}
