package com.mobile.biosign.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Versión de la aplicación que se envía al servidor en el parámetro "version".
 */
public class AppVersion {

    /**
     * @return El versionName del paquete, o "" si no se puede leer.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Mismo valor que getVersion.
     */
    public static String getAppVersion(Context context) {
        return getVersion(context);
    }
}
