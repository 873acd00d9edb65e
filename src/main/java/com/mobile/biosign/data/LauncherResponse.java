package com.mobile.biosign.data;

/**
 * Respuesta a una petición del launcher. El resultado viaja en el Intent que LauncherHelper
 * devuelve ("codigo" y "mensaje"), así que no lleva datos.
 */
public class LauncherResponse {
}
