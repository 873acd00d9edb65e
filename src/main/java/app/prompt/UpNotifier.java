package app.prompt;

/** Tells the stroke listeners that a stroke ended. */
class UpNotifier implements Runnable {
    private final SignatureView view;

    UpNotifier(SignatureView view) {
        this.view = view;
    }

    @Override
    public void run() {
        for (StrokeListener listener : view.listeners) {
            listener.onUp();
        }
    }
}
