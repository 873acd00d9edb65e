/*
 * Holds the drafts list from a SOAP reply, read from the reply's Borradores element. parseResponse
 * checks Code and ErrorText, builds one Borrador per child on Code 0, and otherwise records an
 * error on the ErrorState it shares with recordException. getErrorMessage maps that ErrorState to
 * a localized text and never reads ErrorText itself. ErrorText is passed on only as the message of
 * the exception built for codes 1101 and 401.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.util.Log;

import com.mobile.biosign.R;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.error.AuthenticationException;
import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

public class DraftsResponse implements Serializable {

    private int code = 0;
    private String errorText = "";
    /**
     * One instance is shared by recordException, parseResponse and getCallStatus.
     */
    private final ErrorState callStatus;
    private ArrayList<Borrador> drafts;

    public DraftsResponse() {
        drafts = new ArrayList<>();
        callStatus = new ErrorState();
    }

    /**
     * Checks communication, parse, authentication and generic errors in that order. The last two
     * branches build the same text: the unknown-error string, followed by the ErrorState message
     * after a colon when that message is non-empty.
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
        } else {
            result = context.getString(R.string.error_desconocido);
            String temp = callStatus.getErrorMessage();
            if (!temp.equals("")) result += ": " + temp;
        }
        return result;
    }

    public ArrayList<Borrador> getDrafts() {
        return drafts;
    }

    public void recordException(Exception e) {
        callStatus.routeException(e);
    }

    public void parseResponse(SoapObject response) {
        try {

            if (response.getPropertyCount() == 0) {
                return;
            }
            Log.i("Response_GetGeneralData","Recoger Datos Generales. "+response.getPropertyCount());
            for(int i=0;i<response.getPropertyCount();i++){
                Log.i("Response_GetGeneralData","Texto: "+response.getPropertyAsString(i));
            }
            try{
                // -3 marks a missing or non-integer Code and lands in the default branch.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch(Exception e){
                code = -3;
            }
            try{
                // String.valueOf gives "null" for a null value, and that text is reset to empty
                // below.
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch(Exception e){
                errorText = "";
            }
            if(errorText.equals("null")){
                errorText = "";
            }
            // Code 0 fills the list. 1101 records a generic error and 401 an authentication error,
            // each carrying ErrorText; any other code records a generic error with no exception.
            switch(code){
                case 0:
                    // A new list replaces any drafts left from an earlier parse of this object.
                    drafts = new ArrayList<>();
                    // If Borradores is not a complex element, the cast throws and the outer catch
                    // records a generic error. Drafts added before a child fails remain in the
                    // list.
                    SoapObject myBorradores = (SoapObject) response.getProperty("Borradores");
                    for (int i = 0; i < myBorradores.getPropertyCount(); i++) {
                        SoapObject myBorrador = (SoapObject) myBorradores.getProperty(i);

                        drafts.add(new Borrador(myBorrador));
                    }
                    break;

                case 1101:
                    Exception e = new Exception(errorText);
                    callStatus.setGenericError(e);
                    break;
                case 401:
                    AuthenticationException ae = new AuthenticationException(errorText);
                    callStatus.setAuthenticationError(ae);
                    break;
                default:
                    callStatus.setGenericError(null);
            }
        }
        catch (Exception e) {
            // Any exception while reading the reply becomes a generic error that carries it.
            callStatus.setGenericError(e);
        }
    }

    public ErrorState getCallStatus() {
        return callStatus;
    }
}
