package app.prompt;

/** Tells the stroke listeners that the pad was cleared. */
class ResetNotifier implements Runnable {
    private final SignatureView view;

    ResetNotifier(SignatureView view) {
        this.view = view;
    }

    @Override
    public void run() {
        for (StrokeListener listener : view.listeners) {
            listener.onReset();
        }
    }
}
