/*
 * Turns a SOAP reply into this object's ErrorState, which is the only result the class exposes.
 * Code 200 means success, 401 an authentication error, and anything else a generic error.
 */
package com.mobile.biosign.sync;

import android.util.Log;

import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Resultado de omitir una firma pendiente (SkipSignatureV2).
 *
 * Mantiene el codigo, el texto de error y el estado de error de la respuesta.
 */
public class SkipSignatureResponse implements Serializable {
    private int statusCode = 0;
    private String errorText = "";

    private final ErrorState errorState = new ErrorState();

    /**
     * Obtiene errores tipados.
     *
     * @return estado de error
     */
    public ErrorState getErrorState() {
        return errorState;
    }

    public void setException(final Exception exception) {
        errorState.routeException(exception);
    }
    public void parseResponse(final SoapObject response) {
        try {
            // An empty reply returns before the switch, so it counts as no error.
            if (response.getPropertyCount() == 0) {
                return;
            }
            Log.i("Response_SendDocument", "Envio Documento. "+response.getPropertyCount());
            for(int i = 0; i < response.getPropertyCount(); i++) {
                Log.i("Response_SendDocument", "Texto: "+response.getPropertyAsString(i));

            }
            try {
                this.statusCode = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch (Exception e) {
                // A missing Code becomes -3 and therefore falls to the default case.
                this.statusCode = -3;
            }
            try {
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch (Exception e) {
                errorText = "";
            }
            if (errorText != null && errorText.equals("null")) {
                errorText = "";
            }


            switch (statusCode) {
                // Only 200 counts as success here, unlike DraftSendResponse, where 0 does.
                case 200:
                    break;
                case 401:
                    this.errorState.setAuthenticationError(null);
                    break;
                default:
                    // The generic error here carries ErrorText, so getErrorMessage returns the
                    // server's text. For example, Code 500 with ErrorText "busy" gives "busy".
                    this.errorState.setGenericError(new Exception(errorText));
                    break;
            }
        } catch(final Exception e) {
            // A null response throws on getPropertyCount and is recorded here as a generic error.
            this.errorState.setGenericError(e);
        }
    }
}
