/*
 * Holds the list of document types from a SOAP reply, built from the reply's DocumentsTypes
 * element. parseResponse reads Code and ErrorText, then on Code 0 replaces the list with one
 * TipoDocumento per child element. Otherwise it records an error on the ErrorState, which
 * recordException also writes to. getErrorMessage reads that ErrorState back into a localized
 * text. The list is created in the constructor, so getDocumentTypes does not return null.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.data.TipoDocumento;
import com.mobile.biosign.error.AuthenticationException;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class DocumentTypesResponse implements Serializable {

    private int code = 0;
    private String errorText = "";
    /**
     * One instance is shared by recordException, parseResponse and getCallStatus.
     */
    private final ErrorState callStatus;
    private ArrayList<TipoDocumento> documentTypes;

    public DocumentTypesResponse(){
        callStatus = new ErrorState();
        documentTypes = new ArrayList<>();
    }

    public ErrorState getCallStatus() {
        return callStatus;
    }

    /**
     * Checks communication, parse, authentication and generic errors in that order, and the first
     * match wins. ErrorText is returned on its own only when none of those matched and it is
     * non-empty.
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
            Log.i("Response_GetTiposDocumento","Recoger Tipos Documento. "+response.getPropertyCount());
            for(int i=0;i<response.getPropertyCount();i++){
                Log.i("Response_GetTiposDocumento_","Texto: "+response.getPropertyAsString(i));
            }
            try{
                // A missing or non-integer Code becomes -3 and so falls to the default branch.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch(Exception e){
                code = -3;
            }
            try{
                // String.valueOf makes a null value the text "null", which is cleared just below.
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch(Exception e){
                errorText = "";
            }
            if(errorText.equals("null")){
                errorText = "";
            }
            // Code 0 fills the list. 401 records an authentication error whose message is
            // ErrorText, and any other code records a generic error with no exception.
            switch (code) {
                case 0:
                    // Response received.
                    documentTypes = new ArrayList<>();

                    // If DocumentsTypes is not a complex element, the cast throws and the outer
                    // catch records a generic error. Types added before a child fails stay in the
                    // list.
                    SoapObject myDocumentsTypes = (SoapObject) response.getProperty("DocumentsTypes");
                    for (int i = 0; i < myDocumentsTypes.getPropertyCount(); i++) {
                        SoapObject myDoc = (SoapObject) myDocumentsTypes.getProperty(i);

                        documentTypes.add(new TipoDocumento(myDoc));
                    }

                    break;

                case 401:
                    // Error de autentificación.
                    AuthenticationException ae = new AuthenticationException(errorText);
                    callStatus.setAuthenticationError(ae);
                    break;

                default:
                    callStatus.setGenericError(null); // No specific
            }
        }
        catch (Exception e) {
            // Any exception while reading the reply becomes a generic error that carries it.
            callStatus.setGenericError(e);
        }
    }

    public ArrayList<TipoDocumento> getDocumentTypes() {
        return documentTypes;
    }
}
