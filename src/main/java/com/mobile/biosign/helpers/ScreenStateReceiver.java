/*
 * Keeps a static flag of whether the screen is on, updated from screen-on and screen-off
 * broadcasts.
 */
package com.mobile.biosign.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * Starts true and changes only when one of these broadcasts arrives; any other action leaves
     * it as it is.
     */
    private static boolean screenOn = true;

    public ScreenStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOn = true;
            }
        }
        else
            screenOn = false;
    }
}
