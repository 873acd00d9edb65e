package com.mobile.biosign.helpers;

/**
 * Ayudante de conexión. Quienes lo crean no usan la instancia.
 */
public class ConnectionHelper {

    public ConnectionHelper(boolean conectado) {
    }
}
