package app.prompt;

import android.view.View;

/**
 * The OK button (PromptActivity keeps it as okListener): encodes the pad,
 * shows the progress dialog and hands on to onReady; with autoDismiss the
 * prompt ends on its own after TimeoutTask.DELAY_MS.
 */
class OkListener implements View.OnClickListener {
    private final PromptActivity activity;

    OkListener(PromptActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick(View v) {
        final SignatureView sig = activity.findViewById(activity.signatureViewId);
        PromptActivity.setEncodedSignature(activity, sig.encode());
        PromptActivity.setData(activity, sig.getPngBytes());
        activity.showDialog(0);
        activity.onReady();
        if (PromptActivity.isAutoDismiss(activity)) {
            sig.postDelayed(PromptActivity.getTimeoutTask(activity), TimeoutTask.DELAY_MS);
        }
    }
}
