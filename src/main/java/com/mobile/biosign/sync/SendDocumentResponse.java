/*
 * Carries the outcome of a document send. parseResponse reads Code and ErrorText into code,
 * errorText and the shared ErrorState, and on success it also keeps IdDocGenerado in the public
 * idDocGenerado field. setException records transport failures in the same ErrorState.
 * getErrorMessage picks one localized message from that state.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Parses the same way as OfflineSignaturesResponse and also returns the generated document id
 * when Code is 0.
 */
public class SendDocumentResponse implements Serializable {

    private int code;
    private String errorText;
    public String idDocGenerado;
    private final ErrorState status;


    public SendDocumentResponse() {
        this.status = new ErrorState();
        code = 0;
        errorText = "";
        // Starts empty and stays empty unless a reply with Code 0 is parsed, so callers reading it
        // after a failure get an empty string.
        idDocGenerado = "";
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage(Context context){
        String message;
        // The first matching status check decides the message. The server's errorText is used only
        // when none matched. Otherwise the unknown-error text gets the status message appended
        // after a colon, if there is one.
        if(status.hasConnectionError() || status.hasNetworkError()){
            message = context.getString(R.string.error_comunicacion);
        }else if(status.hasParseError()){
            message = context.getString(R.string.error_parsing);
        }else if(status.hasAuthenticationError()){
            message = context.getString(R.string.error_autenticacion);
        }else if(status.hasDraftError()){
            message = context.getString(R.string.error_desconocido_send_borrador);
        }else if(status.hasDocumentsError()){
            message = context.getString(R.string.error_desconocido_get_documentos);
        }else if(errorText != null && !errorText.equals("")){
            message = errorText;
        }else {
            message = context.getString(R.string.error_desconocido);
            String statusErrorMessage = status.getErrorMessage();
            if (!statusErrorMessage.equals("")) {
                message += ": " + statusErrorMessage;
            }
        }

        return message;
    }

    public void setException(Exception e) {
        status.routeException(e);
    }


    public void parseResponse(SoapObject response) {
        try {
            if (response.getPropertyCount() == 0) {
                return;
            }

            Log.i("Response_SendDocument", "Envio Documento. " + response.getPropertyCount());
            for (int i = 0; i < response.getPropertyCount(); i++) {
                Log.i("Response_SendDocument", "Texto: " + response.getPropertyAsString(i));
            }

            try {
                // A missing or non-integer Code becomes -3 and is then handled as a generic error.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            } catch (Exception ex) {
                code = -3;
            }

            try {
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            } catch (Exception ex) {
                errorText = "";
            }

            // String.valueOf maps a null property to the text "null", which is cleared so
            // getErrorMessage falls through to its default.
            if (errorText.equals("null")) {
                errorText = "";
            }

            if (code != 0) {
                if (code == 401) {
                    status.setAuthenticationError(null);
                }else {
                    status.setGenericError(new Exception(errorText));
                }
            } else {
                // Read only when code is 0. If reading it throws, the outer catch records a
                // generic error while code stays 0, so callers need to check the status as well as
                // the code.
                idDocGenerado = String.valueOf(response.getPrimitivePropertyAsString("IdDocGenerado"));
            }
        } catch (Exception ex) {
            status.setGenericError(ex);
        }
    }

    public ErrorState getStatus() {
        return status;
    }
}
