/*
 * Holds encoded points in a fixed-size array whose slots start null.
 */
package app.prompt;

public class PointArray {
    public PointEncoding[] points;

    public PointArray(int count) {
        this.points = new PointEncoding[count];
    }
}
