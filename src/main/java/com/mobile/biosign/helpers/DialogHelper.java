/*
 * Shows a non-cancelable message dialog with one accept button on an activity and keeps it in a
 * shared static field. Accepting dismisses the dialog and can also finish the activity.
 */
package com.mobile.biosign.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.mobile.biosign.R;

public class DialogHelper {

    /**
     * Set to the dialog just shown and cleared when its accept button is pressed.
     */
    public static Dialog currentDialog;

    public static void showMessage(String message, final Boolean closeActivity, final Activity activity) {
        try {
            // No dialog is built for an activity that is already finishing.
            if(!activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.firma_aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if(dialog != null){
                                    dialog.dismiss();
                                    currentDialog = null;
                                }
                                // closeActivity is unboxed here, so a null value throws inside the
                                // click handler, outside the surrounding try.
                                if (closeActivity) {
                                    activity.finish();
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                currentDialog = alert;
                alert.show();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
