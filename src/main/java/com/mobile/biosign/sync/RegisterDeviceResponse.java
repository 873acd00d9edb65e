/*
 * Turns a device-registration SOAP reply into either an error on an ErrorState or a stored status
 * code. parseResponse reads Code and ErrorText and maps a fixed set of codes onto the ErrorState.
 * Failures of the call itself reach the same ErrorState through recordException, and getCallStatus
 * exposes it.
 */
package com.mobile.biosign.sync;

import android.util.Log;

import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Result of registering the device for push. Negative codes are errors, and any other code is
 * kept as the status.
 */
public class RegisterDeviceResponse implements Serializable {

    private int code = 0;
    private String errorText = "";
    /**
     * Set only by the default branch of parseResponse; it is 0 until then.
     */
    private int status;
    /**
     * One instance is shared by recordException, parseResponse and getCallStatus.
     */
    private final ErrorState callStatus;

    public RegisterDeviceResponse() {
        callStatus = new ErrorState();
    }

    public ErrorState getCallStatus() {
        return callStatus;
    }

    public void recordException(Exception e) {
        callStatus.routeException(e);
    }

    public void parseResponse(SoapObject response) {
        try {

            if (response.getPropertyCount() == 0) {
                return;
            }
            Log.i("Response_SetAccessRecords","Set Access Records. "+response.getPropertyCount());
            for(int i=0;i<response.getPropertyCount();i++){
                Log.i("Response_SetAccessRecords","Texto: "+response.getPropertyAsString(i));
            }
            try{
                // A missing or non-integer Code becomes -3, which is handled below as a generic
                // error.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch(Exception e){
                code = -3;
            }
            try{
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch(Exception e){
                errorText = "";
            }
            if(errorText.equals("null")){
                errorText = "";
            }
            // -501 and -401 mark an authentication error. -901 marks a generic error carrying
            // ErrorText, and -3 and -1 a generic error with no exception. Any other code, for
            // example 0 or 5, is stored as status and records no error.
            switch (code) {
                case -501:
                case -401:
                    // Error de autentificación.
                    callStatus.setAuthenticationError(null);
                    break;
                case -901:
                    Exception e = new Exception(errorText);
                    callStatus.setGenericError(e);
                    break;
                case -3:
                case -1:
                    callStatus.setGenericError(null); // No specific
                    break;
                default:
                    status = code;
            }
        }
        catch (Exception e) {
            // Any exception while reading the reply becomes a generic error that carries it.
            callStatus.setGenericError(e);
        }
    }
}
