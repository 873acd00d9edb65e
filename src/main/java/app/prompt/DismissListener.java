package app.prompt;

import android.content.DialogInterface;

/**
 * The progress dialog went away. Unless the prompt is closing (onComplete),
 * the user backed out of the wait: the timeout is dropped with the encoded
 * signature, and onAbort is called; the pad stays for another try.
 */
class DismissListener implements DialogInterface.OnDismissListener {
    private final PromptActivity activity;

    DismissListener(PromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // the timeout was posted on the pad
        activity.findViewById(activity.signatureViewId).removeCallbacks(PromptActivity.getTimeoutTask(activity));
        if (!activity.isFinishing()) {
            PromptActivity.setEncodedSignature(activity, null);
            PromptActivity.setData(activity, null);
            activity.onAbort();
        }
    }
}
