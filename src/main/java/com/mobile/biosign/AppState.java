package com.mobile.biosign;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.data.UserData;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Estado estático de la aplicación y caché de las preferencias de usuario.
 */
public class AppState {

    /**
     * Dirección del servidor de configuración, terminada en "/". SignApplication la toma del
     * recurso config_url al arrancar.
     */
    public static String configUrl;
    /**
     * Valor enviado en el parámetro "date" de todas las llamadas al servidor.
     */
    public static String serverKey = "";

    public static Documento selectedDocumento;
    /**
     * Borrador abierto en el editor externo; se limpia al terminar la edición.
     */
    public static Borrador selectedBorrador;
    public static boolean reloadPending;
    public static boolean pendingSync;
    public static boolean cancelDownload;

    private static boolean loginInProgress;
    private static Preferencias preferencias;
    /**
     * Código, login y contraseña guardados antes de aplicar unas credenciales nuevas, para poder
     * restaurarlos si el servidor las rechaza.
     */
    private static String[] sessionCredentials = new String[3];

    /**
     * Devuelve las preferencias en memoria; si no hay, las lee del fichero de preferencias.
     */
    public static Preferencias getPreferencias(Context context) {
        if (preferencias == null) {
            SharedPreferences settings = context.getSharedPreferences(PreferencesLoader.prefsFileName, Context.MODE_PRIVATE);
            UserData user = new Preferencias().getStoredUserData(context);
            Preferencias p = new Preferencias(user.getCodigo(), user.getUser(), user.getPassword(),
                    settings.getString(Preferencias.PREFS_PARAMETER_IDIOMA, ""));
            p.setIdUsuario(settings.getString(Preferencias.PREFS_PARAMETER_ID_USER, ""));
            p.setLogoEmpresa(settings.getString(Preferencias.PREFS_PARAMETER_LOGO_EMPRESA, null));
            p.setGcmId(settings.getString(Preferencias.PREFS_PARAMETER_GCM_ID, ""));
            p.setGcmIdRegisteredAtSyncDevices(settings.getBoolean(Preferencias.PREFS_PARAMETER_GCM_REGISTERED_AT_SYNC_DEVICES, false));
            preferencias = p;
        }
        return preferencias;
    }

    /**
     * Sustituye las preferencias en memoria; con null, la siguiente lectura vuelve al fichero.
     */
    public static void setPreferencias(Preferencias p) {
        preferencias = p;
    }

    /**
     * Escribe las preferencias en el fichero y las deja en memoria.
     */
    public static void savePreferencias(Context context, Preferencias p) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PreferencesLoader.prefsFileName, Context.MODE_PRIVATE).edit();
        editor.putString(Preferencias.PREFS_PARAMETER_CODE, p.getCodigo());
        editor.putString(Preferencias.PREFS_PARAMETER_USER, p.getLogin());
        editor.putString(Preferencias.PREFS_PARAMETER_PASSWORD, p.getPass());
        editor.putString(Preferencias.PREFS_PARAMETER_IDIOMA, p.getIdioma());
        editor.putString(Preferencias.PREFS_PARAMETER_ID_USER, p.getIdUsuario());
        editor.putString(Preferencias.PREFS_PARAMETER_LOGO_EMPRESA, p.getLogoEmpresa());
        editor.putString(Preferencias.PREFS_PARAMETER_GCM_ID, p.getGcmId());
        editor.putBoolean(Preferencias.PREFS_PARAMETER_GCM_REGISTERED_AT_SYNC_DEVICES, Boolean.TRUE.equals(p.getGcmIdRegisteredAtSyncDevices()));
        editor.commit();
        preferencias = p;
    }

    public static String[] getSessionCredentials() {
        return sessionCredentials;
    }

    public static void setSessionCredentials(String codigo, String login, String pass) {
        sessionCredentials = new String[]{codigo, login, pass};
    }

    public static void setLoginInProgress(boolean inProgress) {
        loginInProgress = inProgress;
    }

    public static boolean isCancelDownload() {
        return cancelDownload;
    }

    public static void setCancelDownload(boolean cancel) {
        cancelDownload = cancel;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Paquete del editor de PDF externo en el que se editan los borradores.
     */
    public static String getAdobeReaderPackage() {
        return "com.adobe.reader";
    }

    /**
     * Fecha y hora actuales, como se muestran en el panel de firma.
     */
    public static String formatCurrentDate() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
    }
}
