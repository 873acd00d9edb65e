/*
 * Holds the result of a SOAP send, with parseResponse, setException and getErrorMessage all
 * sharing one ErrorState. parseResponse reads Code and ErrorText from the reply and maps a
 * non-zero code onto that ErrorState. setException routes transport failures into the same
 * ErrorState. getErrorMessage turns the recorded state into one localized message. An empty reply
 * leaves code at 0 with no error set.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Outcome of sending offline signatures. Code 0 means success and 401 marks an authentication
 * error. Code -3 means Code was missing or not an integer.
 */
public class OfflineSignaturesResponse implements Serializable {

    private int code;
    private String errorText;
    private final ErrorState status;


    public OfflineSignaturesResponse() {
        this.status = new ErrorState();
        code = 0;
        errorText = "";
    }

    public int getCode() {
        return code;
    }

    /**
     * Checks run in a fixed order, so a connection or network error wins over everything else. The
     * server's errorText is shown only when no status check before it matched. When neither
     * applies, the unknown-error text is used, with the status message appended after a colon if
     * it is not empty.
     */
    public String getErrorMessage(Context context){
        String message;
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
                // A missing or non-numeric Code lands in the catch and becomes -3, which the check
                // below treats as a generic error.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            } catch (Exception ex) {
                code = -3;
            }

            try {
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            } catch (Exception ex) {
                errorText = "";
            }

            // String.valueOf turns a null property into the text "null", so that text is reset to
            // empty here.
            if (errorText.equals("null")) {
                errorText = "";
            }

            if (code != 0) {
                // 401 becomes an authentication error with no exception attached. Any other
                // non-zero code, such as -3, becomes a generic error whose message is errorText.
                if (code == 401) {
                    status.setAuthenticationError(null);
                }else {
                    status.setGenericError(new Exception(errorText));
                }
            }
        } catch (Exception ex) {
            // Catches anything else, such as a null response failing on getPropertyCount.
            status.setGenericError(ex);
        }
    }

    public ErrorState getStatus() {
        return status;
    }
}
