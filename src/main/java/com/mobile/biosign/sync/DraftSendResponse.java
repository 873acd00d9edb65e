/*
 * Turns a SOAP reply into this object's ErrorState and then into a user-facing string.
 * parseResponse reads Code and ErrorText and flags the matching slot, while setException records
 * transport failures. describeError walks a fixed priority of checks to pick a resource string. It
 * falls back to the server's ErrorText, and finally to R.string.error_desconocido plus any
 * exception message.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Resultado de enviar un documento.
 *
 * Mantiene el codigo, el texto de error y el estado de error de la respuesta.
 */
public class DraftSendResponse implements Serializable {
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

    /**
     * Order matters here. Network and connection checks come first, so a session, access or
     * communication error returns R.string.error_comunicacion, even though access and
     * communication also count as authentication errors. For example, Code 500 with no ErrorText
     * sets a generic error with no message. No earlier check matches it, so the result is
     * R.string.error_desconocido with no suffix.
     */
    public String describeError(final Context context) {
        if(errorState.hasNetworkError() || errorState.hasConnectionError()) {
            return context.getString(R.string.error_comunicacion);
        }
        if(errorState.hasParseError()) {
            return context.getString(R.string.error_parsing);
        }
        if(errorState.hasAuthenticationError()) {
            return context.getString(R.string.error_autenticacion);
        }
        if(errorState.hasDraftError()) {
            return context.getString(R.string.error_desconocido_send_borrador);
        }
        if(errorState.hasDocumentsError()) {
            return context.getString(R.string.error_desconocido_get_documentos);
        }
        // This branch is also reached after a successful Code 0 whenever the server sent an
        // ErrorText.
        if(getErrorText() != null && !getErrorText().equals("")) {
            return getErrorText();
        }
        String error = context.getString(R.string.error_desconocido);

        String exceptionMsg = errorState.getErrorMessage();
        if(!exceptionMsg.equals("")) {
            error = error + ": " + exceptionMsg;
        }
        return error;
    }
    public void setException(final Exception exception) {
        errorState.routeException(exception);
    }
    public void parseResponse(final SoapObject response) {
        try {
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
                // The value -3 falls to the default case, so a missing Code is recorded as a
                // generic error.
                this.statusCode = -3;
            }
            try {
                // String.valueOf turns a null property into the text "null", and the check below
                // turns that back into an empty string.
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch (Exception e) {
                errorText = "";
            }
            if (errorText != null && errorText.equals("null")) {
                errorText = "";
            }


            // Only 0 counts as success here; SkipSignatureResponse treats 200 as success instead.
            switch (statusCode) {
                case 0:
                    break;
                case 403:
                case 404:
                case 405:
                case 406:
                case 407:
                case 408:
                    this.errorState.setDraftSendError(null);
                    break;
                case 1005:
                case 1006:
                case 1007:
                    this.errorState.setDraftSendError(null);
                    break;
                case 401:
                    this.errorState.setAuthenticationError(null);
                    break;
                default:
                    this.errorState.setGenericError(null);
                    break;
            }
        } catch(final Exception e) {
            // Any failure while reading, including a null response, lands in the generic slot.
            this.errorState.setGenericError(e);
        }
    }

    /**
     * Obtiene texto de error.
     *
     * @return texto de error.
     */
    public String getErrorText() {
        return errorText;
    }
}
