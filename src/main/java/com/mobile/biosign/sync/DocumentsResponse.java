/*
 * Holds the documents list from a SOAP reply, filled from the reply's Documentos element.
 * parseResponse reads Code and ErrorText and builds one Documento per child on Code 200. It
 * accepts 201 as an empty result and otherwise records an error on the ErrorState that
 * recordException also writes to. getErrorMessage then reads that ErrorState, and after it
 * ErrorText, to produce a localized message. On a fresh object getDocuments returns an empty list
 * both before parsing and after a 201 reply.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class DocumentsResponse implements Serializable {

    private int code = 0;
    private String errorText = "";
    /**
     * The same instance is written by recordException and parseResponse and exposed by
     * getCallStatus.
     */
    private final ErrorState callStatus;
    private ArrayList<Documento> documents;

    public DocumentsResponse() {
        callStatus = new ErrorState();
        documents = new ArrayList<>();
    }

    /**
     * The first matching kind wins, in the order communication, parse, authentication, generic.
     * ErrorText alone is returned only when none matched and it is non-empty; otherwise the
     * unknown-error text is used.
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

    public ArrayList<Documento> getDocuments() {
        return documents;
    }

    public void recordException(Exception e) {
        callStatus.routeException(e);
    }

    public void parseResponse(SoapObject response) {
        try {
            if (response.getPropertyCount() == 0) {
                return;
            }
            // Only the property count is logged here, not each property's text.
            Log.i("Response_GetDocuments","Recoger Documentos. "+response.getPropertyCount());
            try{
                // -3 stands for a missing or non-integer Code and reaches the default branch.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch(Exception e){
                code = -3;
            }
            try{
                // A null value becomes the text "null" here and is cleared below.
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch(Exception e){
                errorText = "";
            }
            if(errorText.equals("null")){
                errorText = "";
            }
            // Success is 200, and 201 means nothing to load. 401 sets an authentication error with
            // no message, and any other code sets a generic error.
            switch(code) {
                case 200:
                    // GetDocuments received.
                    documents = new ArrayList<>();

                    // If Documentos is not a complex element, the cast throws and the outer catch
                    // records a generic error.
                    SoapObject myDocs = (SoapObject) response.getProperty("Documentos");
                    for (int i = 0; i < myDocs.getPropertyCount(); i++) {
                        SoapObject myDoc = (SoapObject) myDocs.getProperty(i);

                        documents.add(new Documento(myDoc));
                    }
                    break;
                case 201:
                    // Nothing to load.
                    break;

                case 401:
                    // Error de autentificación.
                    callStatus.setAuthenticationError(null);
                    break;
                default:
                    callStatus.setGenericError(null); // No specific
            }
        }
        catch (Exception e) {
            // Covers any failure inside the parse, including a child that the Documento
            // constructor cannot read.
            callStatus.setGenericError(e);
        }
    }

    public ErrorState getCallStatus() {
        return callStatus;
    }
}
