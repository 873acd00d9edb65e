package app.prompt;

/**
 * Posted by the OK button when the caller asked for autoDismiss: once the
 * time is up the prompt completes with the signature image it holds.
 */
class TimeoutTask implements Runnable {
    static final long DELAY_MS = 10000;

    private final PromptActivity activity;

    TimeoutTask(PromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (PromptActivity.getEncodedSignature(activity) != null) {
            // no signer is known here
            activity.onComplete(PromptActivity.getData(activity), null);
        }
    }
}
