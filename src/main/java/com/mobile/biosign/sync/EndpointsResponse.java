/*
 * Holds three service endpoint strings from a SOAP reply: one for signing, one for device sync and
 * one for electronic signature. parseResponse reads Code and ErrorText and stores the endpoints
 * only on Code 0. For other codes it records an authentication or generic error on the ErrorState,
 * which recordException also writes to. The endpoints keep their empty defaults when Code is not
 * 0, so getCallStatus is the way to tell a failed call from an empty value.
 */
package com.mobile.biosign.sync;

import android.util.Log;

import com.mobile.biosign.error.ErrorState;

import java.io.Serializable;

import org.ksoap2.serialization.SoapObject;

public class EndpointsResponse implements Serializable {

    private int code = 0;
    private String errorText = "";
    private String firmaEndpoint = "";
    private String syncDevicesEndpoint = "";
    private String electronicSignatureEndpoint = "";
    /**
     * Written by recordException and parseResponse, and read through getCallStatus.
     */
    private ErrorState callStatus;

    public EndpointsResponse() {
        callStatus = new ErrorState();
    }

    public String getFirmaEndpoint() {
        return firmaEndpoint;
    }

    public void recordException(Exception e) {
        callStatus.routeException(e);
    }

    public void parseResponse(SoapObject response) {
        try {

            if (response.getPropertyCount() == 0) {
                return;
            }
            Log.i("GetEndPointsEmpresa","Recoger Datos Generales. "+response.getPropertyCount());
            for(int i=0;i<response.getPropertyCount();i++){
                Log.i("GetEndPointsEmpresa","Texto: "+response.getPropertyAsString(i));
            }
            try{
                // A missing or non-integer Code becomes -3, so a generic error is recorded below.
                code = Integer.parseInt(response.getPrimitivePropertyAsString("Code"));
            }catch(Exception e){
                code = -3;
            }
            try{
                // A null value turns into the text "null" here and is reset just below.
                errorText = String.valueOf(response.getPrimitivePropertyAsString("ErrorText"));
            }catch(Exception e){
                errorText = "";
            }
            if(errorText.equals("null")){
                errorText = "";
            }
            // Code 0 stores the endpoints, 401 records an authentication error with no message,
            // and any other code records a generic error.
            switch(code){
                case 0:
                    //Endpoints
                    firmaEndpoint = String.valueOf(response.getPrimitivePropertyAsString("Endpointfirma"));
                    syncDevicesEndpoint = String.valueOf(response.getPrimitivePropertyAsString("Endpointsyncdevices"));
                    electronicSignatureEndpoint = String.valueOf(response.getPrimitivePropertyAsString("Endpointfirmaelectronica"));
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
            // Any exception during the parse becomes a generic error that carries it, and
            // endpoints assigned before it keep their new values.
            callStatus.setGenericError(e);
        }
    }

    public String getSyncDevicesEndpoint() {
        return syncDevicesEndpoint;
    }

    public String getElectronicSignatureEndpoint() {
        return electronicSignatureEndpoint;
    }

    public ErrorState getCallStatus() {
        return callStatus;
    }
}
