/*
 * Wraps a SOAP reply that carries a result code, an error text and the server's current signature
 * order.
 */
package com.mobile.biosign.data;

import org.ksoap2.serialization.SoapObject;

public class ContadorFirmasEnServidor {

    public final String RESPONSE_PARAM_CODIGO = "Code";
    public final String RESPONSE_PARAM_TEXTO = "ErrorText";
    public final String RESPONSE_PARAM_ORDEN_FIRMA_ACTUAL = "CurrentSign";

    private String codigo;
    private String texto;
    private int currentSign;

    public ContadorFirmasEnServidor(SoapObject object)
    {
        this.codigo  = object.getProperty(RESPONSE_PARAM_CODIGO).toString();
        this.texto = object.getProperty(RESPONSE_PARAM_TEXTO).toString();
        // The code and text are kept as the properties' string form. The current sign is parsed
        // with Integer.valueOf, so a non-numeric value makes the constructor throw
        // NumberFormatException.
        this.currentSign = Integer.valueOf(object.getProperty(RESPONSE_PARAM_ORDEN_FIRMA_ACTUAL).toString());
    }

    public String getCodigo() {
        return codigo;
    }

    public int getCurrentSign() {
        return currentSign;
    }

    public String getTexto() {
        return texto;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setCurrentSign(int currentSign) {
        this.currentSign = currentSign;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }
}
