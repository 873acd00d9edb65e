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
        // 11 is the pad's id (progressId), where the timeout was posted
        activity.findViewById(11).removeCallbacks(PromptActivity.getTimeoutTask(activity));
        if (!activity.isFinishing()) {
            PromptActivity.setLoader(activity, null);
            PromptActivity.setData(activity, null);
            activity.onAbort();
        }
    }
}
