package com.mobile.biosign;

/**
 * Nombre del fichero de preferencias de usuario (SharedPreferences).
 */
public class PreferencesLoader {
    public static final String prefsFileName = "preferencias";
}
