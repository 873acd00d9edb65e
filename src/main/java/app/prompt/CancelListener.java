package app.prompt;

import android.view.View;

/** The Cancel button (PromptActivity keeps it as cancelListener): aborts and closes the prompt. */
class CancelListener implements View.OnClickListener {
    private final PromptActivity activity;

    CancelListener(PromptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onAbort();
        activity.finish();
    }
}
