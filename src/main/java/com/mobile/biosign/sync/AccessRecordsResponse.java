/*
 * Turns a SOAP reply into either a result code or a flagged error in this object's own ErrorState.
 * Failures that prevent a reply from arriving are passed in through setException instead.
 */
package com.mobile.biosign.sync;

import android.util.Log;

import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Resultado de enviar accessRecords.
 *
 * Encapsula statusCode y texto de error cuando aplique.
 */
public class AccessRecordsResponse implements Serializable {
    private int statusCode = 0;
    private String errorText = "";

    /**
     * Stays 0 unless the switch reaches its default branch; it is also 0 when the server returns
     * Code 0.
     */
    private int resultCode;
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
        this.errorState.routeException(exception);
    }

    public void parseResponse(final SoapObject response) {
        try {
            // An empty reply returns here with no error recorded and a result code of 0.
            if(response.getPropertyCount() == 0) {
                return;
            }
            Log.i("Response_SetAccessRecords", "Set Access Records. "+response.getPropertyCount());
            for(int i = 0; i < response.getPropertyCount(); i++) {
                Log.i("Response_SetAccessRecords", "Texto: "+response.getPropertyAsString(i));
            }

            try {
                this.statusCode = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch (Exception e) {
                // A missing or non-numeric Code becomes -3, which the switch below records as a
                // generic error.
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

            switch(statusCode) {
                case -501:
                case -401:
                    this.errorState.setAuthenticationError(null);
                    break;
                case -3:
                case -1:
                    this.errorState.setGenericError(null);
                    break;
                // This is the only case that puts ErrorText into the exception. For example, Code
                // -901 with ErrorText "x" makes getErrorMessage return "x".
                case -901:
                    Exception exception = new Exception(errorText);
                    this.errorState.setGenericError(exception);
                    break;

                default:
                    // For example, Code 7 sets resultCode to 7 and records no error.
                    resultCode = statusCode;
            }
        } catch(final Exception e) {
            // A null response throws on getPropertyCount and ends here as a generic error.
            this.errorState.setGenericError(e);
        }
    }

    /**
     * Obtiene el resultado de la operacion.
     *
     * @return resultado de la operacion.
     */
    public int getResultCode() {
        return resultCode;
    }
}
