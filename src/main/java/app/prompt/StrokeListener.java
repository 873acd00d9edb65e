package app.prompt;

/** Told by SignatureView, off the UI thread, what happens on the pad. */
public interface StrokeListener {
    /** The first stroke of the signature began. */
    void onDown();

    /** A stroke ended or was cancelled. */
    void onUp();

    /** The pad was cleared. */
    void onReset();
}
