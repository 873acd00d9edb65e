package app.prompt;

/** Tells the stroke listeners that the signature began. */
class DownNotifier implements Runnable {
    private final SignatureView view;

    DownNotifier(SignatureView view) {
        this.view = view;
    }

    @Override
    public void run() {
        for (StrokeListener listener : view.listeners) {
            listener.onDown();
        }
    }
}
