package app.prompt;

import java.util.ArrayList;

/** The points of one stroke, from touch down to release. */
class Stroke {
    private final ArrayList<TimedPoint> points;

    Stroke(SignatureView view, ArrayList<TimedPoint> points) {
        this.points = points;
    }

    public ArrayList<TimedPoint> getPoints() {
        return points;
    }
}
