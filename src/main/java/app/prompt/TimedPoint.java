package app.prompt;

/** A touch point of the pad: where, how hard and how long after the previous one. */
class TimedPoint {
    public float x;
    public float y;
    public float pressure;
    public float size;
    /** Milliseconds since the previous point. */
    public long timestamp;

    TimedPoint(SignatureView view, float x, float y, float pressure, float size, long dt) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.size = size;
        this.timestamp = dt;
    }
}
