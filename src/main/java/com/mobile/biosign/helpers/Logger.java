package com.mobile.biosign.helpers;

import android.util.Log;

/**
 * Traza de depuración del visor.
 */
public class Logger {

    public static void log(String mensaje) {
        Log.d("Logger", mensaje);
    }
}
