package com.mobile.biosign.data;

import android.content.Context;

import com.mobile.biosign.helpers.AppUtils;

/**
 * Objeto que almacena datos de registro del usuario y sesión activa del terminal móvil.
 */

public class UserData {

    /**
     * Defaults to "", but the constructor can still set null.
     */
    String codigo = "";
    String user = "";
    String password = "";
    Context activityContext = null;

    /**
     * Constructor de UserData
     * @param codigo Código del dispositivo para efectuar el registro del dispositivo.
     * @param user Nombre de usuario de la empresa registrada
     * @param password Contraseña pulsada por el usuario.
     */
    public UserData(String codigo, String user, String password) {
        // When built by Preferencias.getStoredUserData, missing values arrive as "".
        this.codigo = codigo;
        this.user = user;
        this.password = password;
    }

    /**
     * Obtiene el código del dispositivo.
     * @return String El código del dispositivo que se había registrado.
     */
    public String getCodigo() {
        return this.codigo;
    }

    /**
     * Obtiene la contraseña del usuario encriptada para comunicaciones con el servidor.
     * @return String Contraseña encriptada.
     */
    public String getEncodedPassword() {
        // Encrypted again on every call from the plain password, which stays in memory and is
        // returned by getPassword.
        return AppUtils.encryptWithServerKey(password);
    }

    /**
     * Obtiene la contraseña del usuario en texto plano.
     * @return String Contraseña en texto plano.
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return String Nombre de usuario de la empresa registrada.
     */
    public String getUser() {
        return user;
    }

    /**
     * Establece el código del dispositivo
     * @param codigo Código del dispositivo para efectuar el registro del dispositivo.
     */
    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    /**
     * Establece la contraseña elegida por el usuario en texto plano.
     * @param password Contraseña en texto plano.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * @param user Nombre de usuario de la empresa registrada.
     */
    public void setUser(String user) {
        this.user = user;
    }
}
