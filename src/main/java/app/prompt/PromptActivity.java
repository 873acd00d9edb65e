/*
 * Builds a signature-capture screen in code. onCreate reads sizes, texts and flags from the
 * launching Intent, falls back to defaults, and stacks a title, a SignatureView, an optional
 * message and OK/Cancel buttons in a RelativeLayout anchored to the bottom of the window. Clicks,
 * dialog dismissal and a timeout are handled by separate listener and task objects, which reach
 * this activity's private state through the static accessors. Intent extra keys, the window
 * service name and default texts come from the labels table, which the static initializer fills
 * when the class loads.
 */
package app.prompt;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.settings.store.Prefs;

public class PromptActivity extends Activity implements Dismissable {

    /**
     * Bytes stored and read by collaborators through setData and getData; nothing in this class
     * reads it directly.
     */
    private byte[] data;

    private EncodedSignature encodedSignature;

    /**
     * Stays null until onCreateDialog runs, which is why onComplete checks it before dismissing.
     */
    protected ProgressDialog progressDialog = null;

    /** Custom title for progress dialog, or a default title. */
    private String title;

    /** Custom message for progress dialog, or a default message. */
    private String message;

    /**
     * Set from an Intent extra in onCreate and exposed only through isAutoDismiss.
     */
    private boolean autoDismiss = false;

    /**
     * RelativeLayout rules such as ABOVE and ALIGN_TOP find siblings by these ids, so each must
     * stay distinct within the layout; signatureViewId alone is package-visible.
     */
    private final int layoutId = 10;
    final int signatureViewId = 11;
    private final int titleId = 12;
    private final int messageId = 13;
    private final int okId = 14;
    private final int cancelId = 15;

    /**
     * These static accessors let the listener and task objects, which are handed this activity,
     * read and write its private fields; each setter returns the value it stored.
     */
    static EncodedSignature setEncodedSignature(PromptActivity activity, EncodedSignature encodedSignature) {
        activity.encodedSignature = encodedSignature;
        return encodedSignature;
    }

    static boolean isAutoDismiss(PromptActivity activity) {
        return activity.autoDismiss;
    }

    static byte[] setData(PromptActivity activity, byte[] data) {
        activity.data = data;
        return data;
    }

    static Runnable getTimeoutTask(PromptActivity activity) {
        return activity.timeoutTask;
    }

    static EncodedSignature getEncodedSignature(PromptActivity activity) {
        return activity.encodedSignature;
    }

    static byte[] getData(PromptActivity activity) {
        return activity.data;
    }

    /**
     * Empty hook for subclasses.
     */
    protected void onReady() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before the layout is built, so the toggle at the end of onCreate changes the
        // static setting without changing how this screen is laid out.
        final boolean compatMode = SignatureView.isCompatMode();

        // The screen size in pixels is the default for both the portrait and the landscape pad
        // size when the Intent supplies none.
        final Display display = ((WindowManager) getSystemService(labels[1])).
                getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int width = size.x;
        final int height = size.y;

        int padding = 0;

        int okMarginSide = 0;
        int okMarginTop = 0;

        int textPaddingSide = 0;
        int textPaddingTop = 0;
        int textPaddingBottom = 0;

        int textSize = 0;

        String okBtnText = "";
        String cancelBtnText = "";

        String titleText = "";
        String msgText = "";

        int imgWidth = 0;
        int imgHeight = 0;
        int imgWidthLand = 0;
        int imgHeightLand = 0;

        boolean transparent = false;
        boolean stylusOnly = false;

        final Intent intent = getIntent();
        if (intent != null) {

            final String action = intent.getStringExtra(labels[22]);
            // A missing or different action requests finish, but the method does not return here,
            // so the layout below is still built before the activity closes.
            if (action == null || !action.equals(labels[25])) {
                finish();
            }

            stylusOnly = intent.getBooleanExtra(labels[19], false);
            transparent = intent.getBooleanExtra(labels[4], false);

            // Landscape and portrait sizes are read separately; the branch after this block
            // decides which pair is used.
            imgWidthLand = intent.getIntExtra(labels[7], width);
            imgHeightLand = intent.getIntExtra(labels[18], height);

            imgWidth = intent.getIntExtra(labels[2], width);
            imgHeight = intent.getIntExtra(labels[20], height);

            // Margin and padding defaults are 6 for the top, 4 for the sides and 5 for the bottom,
            // all in pixels; the text size default of 16 is in scaled pixels.
            okMarginTop = intent.getIntExtra(labels[0], 6);
            okMarginSide = intent.getIntExtra(labels[15], 4);
            padding = intent.getIntExtra(labels[13], 5);

            textPaddingTop = intent.getIntExtra(labels[16], 6);
            textPaddingSide = intent.getIntExtra(labels[21], 4);
            textPaddingBottom = intent.getIntExtra(labels[16], 5);

            textSize = intent.getIntExtra(labels[6], 16);

            // Button texts fall back to entries in labels, while msgText and titleText may stay
            // null, which the later length checks allow for.
            okBtnText = intent.getStringExtra(labels[24]);
            if (okBtnText == null) {
                okBtnText = labels[10];
            }

            cancelBtnText = intent.getStringExtra(labels[12]);
            if (cancelBtnText == null) {
                cancelBtnText = labels[23];
            }

            msgText = intent.getStringExtra(labels[5]);
            titleText = intent.getStringExtra(labels[17]);

            autoDismiss = intent.getBooleanExtra(labels[14], false);

            title = intent.getStringExtra(labels[8]);
            if (title == null) {
                title = labels[3];
            }

            message = intent.getStringExtra(labels[11]);
            if (message == null) {
                message = labels[9];
            }
        }

        /* adjust for landscape mode and compatibility */
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE || !compatMode) {
            // For example, compatMode true in portrait keeps the portrait pair; compatMode false
            // uses the landscape pair in every orientation.
            imgWidth = imgWidthLand;
            imgHeight = imgHeightLand;
        }

        final RelativeLayout layout = new RelativeLayout(this);
        final SignatureView sig = new SignatureView(this);
        final Button okBtn = new Button(this);
        final Button cancelBtn = new Button(this);
        final TextView titleView = new TextView(this);
        final TextView msg = new TextView(this);

        // The outer layout is as wide as the pad and sits at the bottom centre of the window, so
        // children stack upward from the bottom edge.
        final RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams(imgWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layout.setLayoutParams(layoutParams);
        layout.setPadding(0, 0, 0, padding);
        layout.setId(layoutId);

        // The title gets its natural height only when it is non-empty and compatMode is on;
        // otherwise height 0 hides it but keeps it as the anchor beneath the pad.
        final RelativeLayout.LayoutParams titleParams;
        if (titleText != null && titleText.length() > 0) {
            if (compatMode) {
                titleParams = new RelativeLayout.LayoutParams(imgWidth,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
            } else {
                titleParams = new RelativeLayout.LayoutParams(imgWidth, 0);
            }
        } else {
            titleParams = new RelativeLayout.LayoutParams(imgWidth, 0);
        }
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        titleView.setLayoutParams(titleParams);
        titleView.setText(titleText);
        titleView.setId(titleId);
        titleView.setBackgroundColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layout.addView(titleView);

        final RelativeLayout.LayoutParams sigParams = new
                RelativeLayout.LayoutParams(imgWidth, imgHeight);
        // The pad sits directly above the title, which puts it flush with the bottom of the layout
        // when the title is collapsed.
        sigParams.addRule(RelativeLayout.ABOVE, titleView.getId());
        sigParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        sig.setLayoutParams(sigParams);
        sig.setId(signatureViewId);
        sig.setBackgroundColor(Color.WHITE);
        sig.setStylusOnly(stylusOnly);
        sig.setTransparent(transparent);
        layout.addView(sig);

        // The message view is added only for non-empty text and sits above the pad; without it no
        // view in the layout uses messageId.
        if (msgText != null && msgText.length() > 0) {
            final RelativeLayout.LayoutParams msgParams = new
                    RelativeLayout.LayoutParams(imgWidth,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            msgParams.addRule(RelativeLayout.ABOVE, sig.getId());
            msgParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            msg.setPadding(textPaddingSide, textPaddingTop, textPaddingSide,
                    textPaddingBottom);
            msg.setTextSize(textSize);
            msg.setTextColor(Color.BLACK);
            msg.setLayoutParams(msgParams);
            msg.setText(msgText);
            msg.setId(messageId);
            msg.setBackgroundColor(Color.WHITE);
            msg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            layout.addView(msg);
        }

        final RelativeLayout.LayoutParams okParams = new
                RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // OK overlays the pad's top-right corner, inset by okMarginTop and okMarginSide.
        okParams.addRule(RelativeLayout.ALIGN_TOP, sig.getId());
        okParams.addRule(RelativeLayout.ALIGN_RIGHT, sig.getId());
        okParams.setMargins(0, okMarginTop, okMarginSide, 0);
        okBtn.setOnClickListener(okListener);
        okBtn.setId(okId);
        okBtn.setLayoutParams(okParams);
        okBtn.setVisibility(View.VISIBLE);
        okBtn.setText(okBtnText);
        layout.addView(okBtn);

        final RelativeLayout.LayoutParams cancelParams = new
                RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Cancel mirrors OK at the pad's top-left corner, using the same margins with the side
        // margin on the left.
        cancelParams.addRule(RelativeLayout.ALIGN_TOP, sig.getId());
        cancelParams.addRule(RelativeLayout.ALIGN_LEFT, sig.getId());
        cancelParams.setMargins(okMarginSide, okMarginTop, 0, 0);
        cancelBtn.setOnClickListener(cancelListener);
        cancelBtn.setId(cancelId);
        cancelBtn.setLayoutParams(cancelParams);
        cancelBtn.setVisibility(View.VISIBLE);
        cancelBtn.setText(cancelBtnText);
        layout.addView(cancelBtn);

        setContentView(layout);

        /* With no stored value, switch the compatibility mode for the
            next launch. */
        if (Prefs.getStoredValue() == null) {
            SignatureView.setCompatMode(!compatMode);
        }
    }

    /**
     * A progress dialog is shown rather than a progress bar.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // The id is ignored, so every request builds a new indeterminate dialog from the title and
        // message set in onCreate.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Because the dialog is cancelable, a back press also dismisses it and so reaches
        // dismissListener.
        progressDialog.setCancelable(true);
        progressDialog.setProgress(0);
        progressDialog.setOnDismissListener(dismissListener);
        return progressDialog;
    }

    protected void onAbort() { }

    /**
     * Both arguments are unused here; the method closes any dialog, drops dialog 0 so a later
     * request rebuilds it, and then finishes.
     */
    protected void onComplete(byte[] sig, byte[] signer) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Without removeDialog the activity would keep and reuse the old dialog instance for
            // id 0.
            removeDialog(0);
        }
        finish();
    }

    /**
     * Filled once by the static block; entries are read by fixed positions 0 through 25.
     */
    private static final String[] labels;

    /**
     * These instance fields are set when the activity is constructed, after labels is ready, and
     * each helper keeps a reference to this activity.
     */
    private Runnable timeoutTask = new TimeoutTask(this);

    protected DialogInterface.OnDismissListener dismissListener = new
            DismissListener(this);

    protected View.OnClickListener okListener = new OkListener(this);

    protected View.OnClickListener cancelListener = new CancelListener(this);

    static {
        // Holds one string for each of the 26 indices read elsewhere in the class.
        final String[] decoded = new String[26];
        int length = 19;
        int cursor = -1;
        int index = 0;

        // The source is read in segments: each one starts one past the previous cursor, and its
        // length comes from the character right after the previous segment; the first covers
        // positions 0 to 18, then charAt(19) gives the next length and that segment starts at 20.
        while (true) {
            final int start = cursor + 1;
            cursor = length + start;
            final char[] chars = ""
                    .substring(start, cursor).toCharArray();
            for (int count = 0; count < chars.length; count++) {
                final int key;
                // The key repeats every seven characters by position within the segment; XOR with
                // 0x56 ^ key reverses itself, so applying it again restores the input.
                switch (count % 7) {
                    case 0: key = 13; break;
                    case 1: key = 31; break;
                    case 2: key = 13; break;
                    case 3: key = 66; break;
                    case 4: key = 216; break;
                    case 5: key = 243; break;
                    default: key = 155; break;
                }
                chars[count] = (char) (chars[count] ^ (0x56 ^ key));
            }
            // Interning lets equal entries share one instance.
            decoded[index++] = new String(chars).intern();

            // Once the main cursor reaches 348, reading moves to a second source with its own
            // segment lengths, starting at 8, and XOR base 0x32; that inner loop ends when
            // partCursor reaches 45.
            if (cursor >= 348) {
                int partLength = 8;
                int partCursor = -1;
                while (true) {
                    final int partStart = partCursor + 1;
                    partCursor = partLength + partStart;
                    final char[] partChars = ""
                            .substring(partStart, partCursor).toCharArray();
                    for (int count = 0; count < partChars.length; count++) {
                        final int key;
                        switch (count % 7) {
                            case 0: key = 13; break;
                            case 1: key = 31; break;
                            case 2: key = 13; break;
                            case 3: key = 66; break;
                            case 4: key = 216; break;
                            case 5: key = 243; break;
                            default: key = 155; break;
                        }
                        partChars[count] = (char) (0x32 ^ key ^ partChars[count]);
                    }
                    decoded[index++] = new String(partChars).intern();
                    if (partCursor >= 45) {
                        break;
                    }
                    // As in the main loop, the character just after a segment supplies the next
                    // segment's length.
                    partLength = ""
                            .charAt(partCursor);
                }
                break;
            }
            length = ""
                    .charAt(cursor);
        }
        // The table is published only after both loops finish, so no code sees a partly filled
        // labels.
        labels = decoded;
    }
}
