package com.mobile.biosign.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.mobile.biosign.Activity_Launcher;

/**
 * Petición de otra aplicación, leída de los extras del Intent o de los parámetros de su URI. Las
 * claves son los nombres de los getters: tipoOperacion, parametroOperacion, empresa, usuario,
 * password, email, campo1, campo2, firmar, firmarOffline, documento y draftValues (un Bundle de
 * String, solo en los extras).
 */
public class LauncherRequest {

    private int tipoOperacion;
    private String parametroOperacion;
    private String empresa;
    private String usuario;
    private String password;
    private String email;
    private String campo1;
    private String campo2;
    private boolean firmar;
    private boolean firmarOffline;
    private String documento;
    private Bundle draftValues;
    /**
     * Marca que el documento pedido ya se ha abierto, para no abrirlo otra vez.
     */
    public boolean hasDocBeenLaunched;

    /**
     * Lanza una excepción si los extras no traen ni tipoOperacion ni documento, o si
     * tipoOperacion no es un número; LauncherHelper prueba entonces con la URI.
     */
    public LauncherRequest(Bundle extras) throws Exception {
        if (extras == null || !(extras.containsKey("tipoOperacion") || extras.containsKey("documento"))) {
            throw new Exception("Petición sin tipoOperacion ni documento");
        }
        String tipo = texto(extras, "tipoOperacion");
        tipoOperacion = tipo == null ? 0 : Integer.parseInt(tipo.trim());
        parametroOperacion = texto(extras, "parametroOperacion");
        empresa = texto(extras, "empresa");
        usuario = texto(extras, "usuario");
        password = texto(extras, "password");
        email = texto(extras, "email");
        campo1 = texto(extras, "campo1");
        campo2 = texto(extras, "campo2");
        firmar = Boolean.parseBoolean(texto(extras, "firmar"));
        firmarOffline = Boolean.parseBoolean(texto(extras, "firmarOffline"));
        documento = texto(extras, "documento");
        draftValues = extras.getBundle("draftValues");
        if (draftValues == null) {
            draftValues = new Bundle();
        }
    }

    /**
     * Lee los mismos campos de los parámetros de la URI. Una URI nula o sin ellos lanza excepción.
     */
    public LauncherRequest(Uri data) throws Exception {
        this(parametros(data));
    }

    private static Bundle parametros(Uri data) {
        Bundle extras = new Bundle();
        for (String clave : data.getQueryParameterNames()) {
            extras.putString(clave, data.getQueryParameter(clave));
        }
        return extras;
    }

    /**
     * Los extras pueden venir como texto, número o booleano; se leen siempre como texto.
     */
    private static String texto(Bundle extras, String clave) {
        Object valor = extras.get(clave);
        return valor == null ? null : valor.toString();
    }

    /**
     * Abre Activity_Launcher, que ejecuta la operación pedida.
     */
    public static void launchActivityLauncher(Context context) {
        context.startActivity(new Intent(context, Activity_Launcher.class));
    }

    public int getTipoOperacion() {
        return tipoOperacion;
    }

    public String getParametroOperacion() {
        return parametroOperacion;
    }

    public String getEmpresa() {
        return empresa;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }

    public String getCampo1() {
        return campo1;
    }

    public String getCampo2() {
        return campo2;
    }

    public boolean getFirmar() {
        return firmar;
    }

    public boolean getFirmarOffline() {
        return firmarOffline;
    }

    public String getDocumento() {
        return documento;
    }

    public Bundle getDraftValues() {
        return draftValues;
    }
}
