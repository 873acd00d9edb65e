package com.mobile.biosign.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.mobile.biosign.PreferencesLoader;
import com.mobile.biosign.helpers.AppUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Objeto que almacena en memoria las preferencias de usuario.
 */

public class Preferencias {

    private String codigo;
    private String login;
    private String pass;
    private String idusuario;
    /**
     * Fallback returned by getIdioma when no language is set or it is the empty string.
     */
    private final String idiomaDefecto = "ES-es";
    private String idioma;
    /**
     * The values of these keys are the names stored in the preferences file. Renaming one makes
     * values that were already saved unreachable.
     */
    public static String PREFS_PARAMETER_USER = "user";
    public static String PREFS_PARAMETER_PASSWORD = "pass";
    public static String PREFS_PARAMETER_CODE = "codigo";
    public static String PREFS_PARAMETER_IDIOMA = "idioma";
    public static String PREFS_PARAMETER_LOGO_EMPRESA = "logoEmpresa";
    public static String PREFS_PARAMETER_COLOR_CORPORATIVO = "colorCorporativo";
    public static String PREFS_PARAMETER_ID_USER = "idusuario";
    public static String PREFS_PARAMETER_ID_EMPRESA = "idempresa";
    public static String PREFS_PARAMETER_GCM_ID = "gcmId";
    public static String PREFS_PARAMETER_GCM_REGISTERED_AT_SYNC_DEVICES = "registradoEnSyncDevices";
    public static String PREFS_PARAMETER_IDS_DOCUMENTOS_OFFLINE_SINCRONIZADOS = "paramdocumentosofflinesincronizados";
    /**
     * Separate preferences file for the sync option. It holds one boolean per OpcionSincronizacion
     * constant, keyed by the constant's name().
     */
    private static final String PREFERENCIAS_SINCRONIZACION = "sincronizacion";
    /**
     * Separate preferences file that maps offline document ids (the keys) to real ids (the
     * values).
     */
    private static final String PREFS_NAME_IDS_DOCUMENTOS_OFFLINE_SINCRONIZADOS = "documentosofflinesincronizados";

    private String gcmId;
    private Boolean isGcmIdRegisteredAtSd;

    private String logoEmpresa;

    /**
     * Enumerado que identifica los diferentes tipos de sincronización
     */
    public enum OpcionSincronizacion {
        Wifi,
        WifiAndDatos,
        Manual,
    }

    public Preferencias() {}

    public Preferencias(String codigo, String login, String pass, String idioma) {
        this.codigo = codigo;
        this.login = login;
        this.pass = pass;
        this.idioma = idioma;
    }

    /**
     * Obtiene los datos de usuario guardados en las preferencias
     * @param appContext Contexto de quien envia la petición.
     * @return Objeto con los datos de usuario
     */
    public UserData getStoredUserData(Context appContext) {
        // Keys that were never written come back as "", never null.
        SharedPreferences settings = appContext.getSharedPreferences(PreferencesLoader.prefsFileName, Context.MODE_PRIVATE);
        String stCode = settings.getString(PREFS_PARAMETER_CODE, "");
        String stUser = settings.getString(PREFS_PARAMETER_USER, "");
        String stPass = settings.getString(PREFS_PARAMETER_PASSWORD, "");

        return new UserData(stCode, stUser, stPass);
    }

    /**
     * Obtiene la opción de sincronización seleccionada
     * @return El valor entero de la opción de sincronización seleccionada
     */
    public static int getIntSelectedSyncOption(Context c) {
        // Maps Wifi to 0, WifiAndDatos to 1 and Manual to 2. Nothing saved also gives 0, because
        // getSelectedSyncOption falls back to Wifi.
        Preferencias.OpcionSincronizacion selected = Preferencias.getSelectedSyncOption(c);
        if (selected == Preferencias.OpcionSincronizacion.WifiAndDatos) {
            return 1;
        } else if (selected == Preferencias.OpcionSincronizacion.Manual) {
            return 2;
        }

        return 0; // Wifi option
    }

    /**
     * Obtiene la opción de sincronización seleccionada
     * @param c Contexto de quien envia la petición.
     * @return La opción de sincronización seleccionada
     */
    public static OpcionSincronizacion getSelectedSyncOption(Context c) {
        // Flags are checked in the order Wifi, WifiAndDatos, Manual, and the first true one wins.
        // This only matters if more than one flag were true, which setSelectedSyncOption prevents.
        SharedPreferences settings = c.getSharedPreferences(PREFERENCIAS_SINCRONIZACION, Context.MODE_PRIVATE);

        Boolean isSyncWifi = settings.getBoolean(Preferencias.OpcionSincronizacion.Wifi.name(), false);
        if (isSyncWifi) {
            return Preferencias.OpcionSincronizacion.Wifi;
        }
        Boolean isSyncWifiAndData = settings.getBoolean(Preferencias.OpcionSincronizacion.WifiAndDatos.name(), false);
        if (isSyncWifiAndData) {
            return Preferencias.OpcionSincronizacion.WifiAndDatos;
        }
        Boolean isSyncManual = settings.getBoolean(Preferencias.OpcionSincronizacion.Manual.name(), false);
        if (isSyncManual) {
            return Preferencias.OpcionSincronizacion.Manual;
        }

        // If nothing found return default option Wifi
        return OpcionSincronizacion.Wifi;
    }

    /**
     * Reseteamos la opción de sincronización selecciona, por wifi
     * @param c Contexto de quien envia la petición.
     */
    public static void resetSelectedSyncOption(Context c) {
        // Writes all three flags, with Wifi true explicitly, so a reset leaves exactly one option
        // selected.
        SharedPreferences settings = c.getSharedPreferences(PREFERENCIAS_SINCRONIZACION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(Preferencias.OpcionSincronizacion.Wifi.name(), true);
        editor.putBoolean(Preferencias.OpcionSincronizacion.WifiAndDatos.name(), false);
        editor.putBoolean(Preferencias.OpcionSincronizacion.Manual.name(), false);
        // commit() writes synchronously and returns a success boolean that is ignored here.
        editor.commit();
    }

    /**
     * Guarda la opcion de sincronización seleccinada
     * @param syncOptionSelected Opcion de sincronización seleccionada
     * @param c Contexto de quien envia la petición.
     */
    public static void setSelectedSyncOption(Preferencias.OpcionSincronizacion syncOptionSelected, Context c) {
        SharedPreferences settings = c.getSharedPreferences(PREFERENCIAS_SINCRONIZACION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // All flags are cleared before the chosen one is set. Reversing the order would let a
        // clear overwrite the choice when it shares the key. A null option throws on name().
        editor.putBoolean(Preferencias.OpcionSincronizacion.Wifi.name(), false);
        editor.putBoolean(Preferencias.OpcionSincronizacion.WifiAndDatos.name(), false);
        editor.putBoolean(Preferencias.OpcionSincronizacion.Manual.name(), false);
        editor.putBoolean(syncOptionSelected.name(), true);
        editor.commit();
    }

    /**
     * Obtiene el codigo del usuario
     * @return El codigo del usuario
     */
    public String getCodigo() {
        return this.codigo;
    }

    /**
     * Obtiene la contraseña del usuario encriptada
     * @return La contraseña del usuario encriptada
     */
    public String getEncryptedPass() {
        // Encrypts the in-memory password, not the stored one. If setPass was never called, the
        // value passed in is null.
        return AppUtils.encryptWithServerKey(getPass());
    }

    /**
     * Obtiene el id de GCM
     * @return El id de GCM
     */
    public String getGcmId() {
        return this.gcmId;
    }

    /**
     * Obtener el id del usuario que inicio sesión
     * @return El id del usuario
     */
    public String getIdUsuario() {
        return this.idusuario;
    }

    /**
     * Obtiene el idioma del usuario
     * @return El idioma del usuario o el idioma por defecto
     */
    public String getIdioma() {
        // Both null and "" give the default, so setIdioma("") effectively restores "ES-es".
        if (this.idioma == null || this.idioma.equals("")) {
            return this.idiomaDefecto;
        }

        return this.idioma;
    }

    /**
     * Obtiene el login del usuario
     * @return El login del usuario
     */
    public String getLogin() {
        return this.login;
    }

    /**
     * Informamos si el usuario se ha registrado en GCM y el D.Id. existe en SyncDevices
     * @param c El contexto que envia la petición
     */
    public Boolean isGcmRegisteredAtSyncDevices(Context c) {
        // Reads the persisted flag from the main preferences file. It returns false when the flag
        // was never written.
        SharedPreferences settings = c.getSharedPreferences(PreferencesLoader.prefsFileName, Context.MODE_PRIVATE);

        return settings.getBoolean(PREFS_PARAMETER_GCM_REGISTERED_AT_SYNC_DEVICES, false);
    }

    /**
     * Obtiene la url del logo de la empresa
     * @return La url del logo de la empresa
     */
    public String getLogoEmpresa() {
        return this.logoEmpresa;
    }

    /**
     * Obtiene la password del usuario
     * @return La password del usuario
     */
    public String getPass() {
        return this.pass;
    }

    /**
     * Establece el codigo del usuario
     * @param codigo El codigo del usuario
     */
    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    /**
     * Establece el id de GCM
     * @param gcmId El id de GCM
     */
    public void setGcmId(String gcmId) {
        this.gcmId = gcmId;
    }

    /**
     * Establece si se ha registrado el id de GCM en SyncDevices
     */
    public void setGcmIdRegisteredAtSyncDevices(Boolean isGcmIdRegisteredAtSd) {
        // Only updates the in-memory field; nothing is written to preferences here.
        this.isGcmIdRegisteredAtSd = isGcmIdRegisteredAtSd;
    }

    /**
     * Obtiene si se ha registrado el id de GCM en SyncDevices
     * @return El valor en memoria, que AppState.savePreferencias guarda
     */
    public Boolean getGcmIdRegisteredAtSyncDevices() {
        return this.isGcmIdRegisteredAtSd;
    }

    /**
     * Establece el id del usuario.
     * @param idUsuario El id del usuario.
     */
    public void setIdUsuario(String idUsuario) {
        this.idusuario = idUsuario;
    }

    /**
     * Establece el idioma almacenado en las preferencias de usuario en memoria
     * @param idioma El idioma del usuario.
     */
    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    /**
     * Establece el login de usuario
     * @param login El login del usuario
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * Establece la url del logo de la empresa
     * @param logoEmpresa La url del logo de la empresa
     */
    public void setLogoEmpresa(String logoEmpresa) {
        this.logoEmpresa = logoEmpresa;
    }

    /**
     * Establece la password de usuario
     * @param pass El password del usuario
     */
    public void setPass(String pass) {
        this.pass = pass;
    }

    /**
     * Registra en el log los pares de ids de documentosfirmadosofflines sincronizados con el servidor y
     * almacenados en preferencias. La lista devuelta queda vacía.
     */
    public static ArrayList<String> getOfflineSignedDocumentIds(Context context) {
        SharedPreferences documentosOfflineSincronizados = context.getSharedPreferences(PREFS_NAME_IDS_DOCUMENTOS_OFFLINE_SINCRONIZADOS, Context.MODE_PRIVATE); // "documentosofflinesincronizados" -> SharedPreferences para documentos offline
        ArrayList<String> listaIdDocumentosFirmadosSincronizados = new ArrayList<>();

        // Print all shared preference values (log)
        Map<String,?> keys = documentosOfflineSincronizados.getAll();
        for (Map.Entry<String,?> entry : keys.entrySet()) {
            Log.d("map values",entry.getKey() + ": " +
                    entry.getValue().toString());
        }

        return listaIdDocumentosFirmadosSincronizados;
    }

    /**
     * Guardamos un pares de ids de documentofirmadooffline: idRealGenerado (almacenado en la app != idGenerado (aleatorio por la app)).
     */
    public static void anyadirIdRealDocumentoFirmadoOffline(Context context, String idDocumentoFirmadoOffline, String idRealDocumentoFirmado) {
        // The key is the offline id. Storing the same offline id again replaces the earlier real
        // id.
        SharedPreferences documentosOfflineSincronizados = context.getSharedPreferences(PREFS_NAME_IDS_DOCUMENTOS_OFFLINE_SINCRONIZADOS, Context.MODE_PRIVATE); // "documentosofflinesincronizados" -> SharedPreferences para documentos offline
        SharedPreferences.Editor editor = documentosOfflineSincronizados.edit();
        editor.putString(idDocumentoFirmadoOffline, idRealDocumentoFirmado); // pares de ids (guardados la aplicación)
        editor.commit();
    }

    /**
     * Eliminamos el par de ids documentosfirmadosoffline sincronizados con el servidor y almacenados en preferencias (por Key = id offline/generado).
     */
    public static void borrarIdsDocumentoFirmadoOfflinePorIdLocal(Context context, String idDocumentoLocal) {
        SharedPreferences documentosOfflineSincronizados = context.getSharedPreferences(PREFS_NAME_IDS_DOCUMENTOS_OFFLINE_SINCRONIZADOS, Context.MODE_PRIVATE); // "documentosofflinesincronizados" -> SharedPreferences para documentos offline
        SharedPreferences.Editor editor = documentosOfflineSincronizados.edit();
        // Removing a key that does not exist is a no-op.
        editor.remove(idDocumentoLocal); // uno o ninguno -> idDocumentoLocal es "único"
        editor.commit();
    }

    /**
     * Recuperamos el idReal de un "documento offline generado" por Key = id documento offline/generado (almacenado en la app != idGenerado (aleatorio por la app)).
     */
    public static String recuperarIdRealGenerado(Context context, String idDocumentoLocal) {
        SharedPreferences documentosOfflineSincronizados = context.getSharedPreferences(PREFS_NAME_IDS_DOCUMENTOS_OFFLINE_SINCRONIZADOS, Context.MODE_PRIVATE); // "documentosofflinesincronizados" -> SharedPreferences para documentos offline
        // Returns "" when there is no mapping, so callers must test for empty rather than null.
        return documentosOfflineSincronizados.getString(idDocumentoLocal, "");
    }
}
