package com.mobile.biosign;

/**
 * Nombre del fichero de preferencias de usuario (SharedPreferences). AppState.prefsFileName es
 * el mismo valor.
 */
public class PreferencesLoader {
    public static final String prefsFileName = "preferencias";
}
