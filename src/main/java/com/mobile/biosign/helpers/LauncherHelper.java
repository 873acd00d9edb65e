/*
 * Coordinates an external launch request. handleIntent stores the incoming intent and host
 * activity, processRequest parses the stored intent into a request and opens the launcher screen,
 * and reportResult sends a code and message back. All state lives in static fields shared across
 * screens, and reset returns most of them to their starting values. The result goes back by
 * starting this class as a short-lived activity, whose onCreate sets the result on the stored host
 * activity and then finishes.
 */
package com.mobile.biosign.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.LauncherRequest;
import com.mobile.biosign.data.LauncherResponse;
import com.mobile.biosign.events.RequestQueue;

public class LauncherHelper extends Activity {

    public static Intent pendingIntent;
    public static LauncherRequest request;
    public static LauncherResponse response;
    public static boolean listadoPending = true;
    public static boolean mainPending = true;
    public static boolean launcherPending = true;
    /**
     * active marks that a non-main intent was accepted; resultSent lets reportResult act at most
     * once until reset.
     */
    public static boolean active, resultSent, busy;
    public static boolean modoOffline;
    /**
     * Defaults used if the relay activity starts without reportResult having set them.
     */
    public static int resultCode = 1000;
    public static String resultMessage = "";

    /**
     * Set by handleIntent; reportResult and onCreate dereference it, so handleIntent must run
     * first.
     */
    private static Activity hostActivity;

    public static boolean hasOperationType() {
        return request != null && request.getTipoOperacion() > 0;
    }

    public static void processRequest(Context context) {
        // Records that the extras parsed, so an exception thrown later while launching does not
        // fall back to the URI data.
        boolean parsedFromExtras = false;
        try {
            request = new LauncherRequest(pendingIntent.getExtras());
            parsedFromExtras = true;
            modoOffline = request.getFirmarOffline();
            if (hasOperationType()) {
                LauncherRequest.launchActivityLauncher(context);
            }
        } catch (Exception extrasError) {
            // The data URI is tried only when the extras failed to parse; if that also fails, code
            // 10 is reported.
            if (!parsedFromExtras) {
                try {
                    request = new LauncherRequest(pendingIntent.getData());
                    modoOffline = request.getFirmarOffline();
                    if (hasOperationType()) {
                        LauncherRequest.launchActivityLauncher(context);
                    }
                } catch (Exception dataError) {
                    reportResult(10, "Petición no válida");
                }
            }
        }
    }

    public static void handleIntent(Intent intent, Activity activity) {
        hostActivity = activity;
        String action = intent.getAction();
        boolean isMainIntent = false;
        Boolean isGcmPayload = false;

        try {
            // Missing extras or a missing GCM key throw here and leave isGcmPayload false.
            isGcmPayload = intent.getExtras().getString("GCM").equals("GCM");
        } catch (Exception ignored) {}

        if (action != null && action.contains("MAIN") && !isGcmPayload) {
            isMainIntent = true;
        }

        // A MAIN intent clears the pending request, any other non-GCM intent becomes it and
        // activates the flow, and GCM payloads go to the queue instead.
        if (!isGcmPayload) {
            if (isMainIntent) {
                pendingIntent = null;
            } else {
                pendingIntent = intent;
                active = true;
            }
        } else {
            RequestQueue.enqueueIntent(intent, activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent result = new Intent();
        result.putExtra("codigo", resultCode);
        result.putExtra("mensaje", resultMessage);

        // The result is set on the stored host activity, not on this relay activity, which then
        // closes.
        hostActivity.setResult(resultCode, result);
        finish();
    }

    public static void reportResult(int code, String message) {
        // Does nothing once a result was sent or when no request is active.
        if (resultSent || !active) {
            return;
        }
        resultSent = true;
        resultCode = code;
        resultMessage = message;

        Intent relayIntent = new Intent(hostActivity,LauncherHelper.class);
        // Starts this class in a fresh task; its onCreate delivers the stored code and message.
        relayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        hostActivity.startActivity(relayIntent);
    }

    /**
     * Note the negation: true only after listadoPending has been cleared while active.
     */
    public static boolean isListadoDone() {
        return (!listadoPending && active);
    }

    public static boolean isMainDone() {
        return (!mainPending && active);
    }

    public static boolean isLauncherDone() {
        // Also requires AppState.selectedBorrador to be null.
        return (!launcherPending && active) && (AppState.selectedBorrador == null);
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * resultCode and resultMessage are not reset, so the last reported values remain.
     */
    public static void reset() {
        pendingIntent = null;
        request = null;
        response = null;
        listadoPending = true;
        mainPending = true;
        launcherPending = true;
        active = false;
        resultSent = false;
        busy = false;
        modoOffline = false;
    }
}
