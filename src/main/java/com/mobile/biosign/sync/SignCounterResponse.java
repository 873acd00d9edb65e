/*
 * Holds a signature counter kept on the server, read from a SOAP reply. parseResponse reads Code
 * and ErrorText and builds a ContadorFirmasEnServidor from the whole reply on Code 0. For other
 * codes it records an authentication, server or generic error on the ErrorState that
 * recordException also writes to. getErrorMessage turns that state into a localized text. getCode
 * exposes the raw code, including -3 when the code could not be read.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.data.ContadorFirmasEnServidor;
import com.mobile.biosign.error.ErrorState;
import com.mobile.biosign.error.ServerErrorException;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class SignCounterResponse implements Serializable {

    private int code = 0;
    private String errorText = "";
    private final ErrorState callStatus;
    /**
     * Null until a Code 0 reply is parsed without error.
     */
    private ContadorFirmasEnServidor counter;

    public SignCounterResponse() {
        callStatus = new ErrorState();
    }

    /**
     * Returns 0 before any parse and after an empty reply as well as on success, so 0 alone does
     * not show that a counter was read.
     */
    public int getCode() {
        return code;
    }

    /**
     * Error kinds are checked in order: communication, parse, authentication, server, generic. A
     * server error, set for Code 601, shows a fixed counter-specific text without ErrorText.
     * ErrorText is returned alone only when no kind matched and it is non-empty.
     */
    public String getErrorMessage(Context context) {
        String result = "";
        if (callStatus.hasConnectionError() || callStatus.hasNetworkError()) {
            result = context.getString(R.string.error_comunicacion);
        } else if (callStatus.hasParseError()) {
            result = context.getString(R.string.error_parsing);
        } else if (callStatus.hasAuthenticationError()) {
            result = context.getString(R.string.error_autenticacion);
            String temp = callStatus.getErrorMessage();
            if (!temp.equals("")) result += ": " + temp;
        } else if (callStatus.hasServerError()) {
            result = context.getString(R.string.recuperar_contador_firmas_error_respuesta);
        } else if (callStatus.hasGenericError()) {
            result = context.getString(R.string.error_desconocido);
            String temp = callStatus.getErrorMessage();
            if (!temp.equals("")) result += ": " + temp;
        } else if(errorText != null && !errorText.equals("")){
            result = errorText;
        } else {
            result = context.getString(R.string.error_desconocido);
            String temp = callStatus.getErrorMessage();
            if (!temp.equals("")) result += ": " + temp;
        }
        return result;
    }

    public void recordException(Exception e) {
        callStatus.routeException(e);
    }

    public void parseResponse(SoapObject response) {
        try {
            if (response.getPropertyCount() == 0) {
                return;
            }
            Log.i("Response_GetValorContadorFirma","Recoger ValorContadorFirma. "+response.getPropertyCount());
            for(int i=0;i<response.getPropertyCount();i++){
                Log.i("Response_GetValorContadorFirma","Texto: "+response.getPropertyAsString(i));
            }
            try{
                // -3 stands for a missing or non-integer Code and falls to the default branch.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch(Exception e){
                code = -3;
            }
            try{
                // A null value becomes the text "null" and is cleared below.
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch(Exception e){
                errorText = "";
            }
            if(errorText.equals("null")){
                errorText = "";
            }
            // Code 0 reads the counter, 401 sets an authentication error, 601 sets a server error
            // with ErrorText as its message, and any other code sets a generic error.
            switch(code) {
                case 0:
                    // The counter reads its values from the top-level reply, not from a child
                    // element.
                    counter = new ContadorFirmasEnServidor(response);
                    break;
                case 401:
                    // Error de autentificación.
                    callStatus.setAuthenticationError(null);
                    break;
                case 601:
                    ServerErrorException ee = new ServerErrorException(errorText);
                    callStatus.setServerError(ee);
                    break;
                default:
                    callStatus.setGenericError(null); // No specific
            }
        }
        catch (Exception e) {
            // Any exception while reading, including one from ContadorFirmasEnServidor, becomes a
            // generic error that carries it, and counter keeps its previous value.
            callStatus.setGenericError(e);
        }
    }

    public ContadorFirmasEnServidor getCounter() {
        return counter;
    }

    public ErrorState getCallStatus() {
        return callStatus;
    }
}
