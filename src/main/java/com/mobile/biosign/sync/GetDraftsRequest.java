/*
 * Calls the GetDrafts SOAP method on the company's sync-devices endpoint and returns the reply
 * parsed into a DraftsResponse. It sends five properties: company code, login, encrypted password,
 * the AppState.serverKey value and language. Unlike the V2 requests beside it, it sends no app
 * version.
 */
package com.mobile.biosign.sync;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

public class GetDraftsRequest {
    private final String serviceFile = "SyncDevicesService.asmx";
    private final String methodName = "GetDrafts";
    private final String namespace = "http://devices.example/";

    private final String empKey = "emp";
    private final String userKey = "user";
    private final String passKey = "pass";
    private final String dateKey = "date";
    private final String idiomaKey = "idioma";

    public GetDraftsRequest() {
    }

    public DraftsResponse execute(Context context){
        DraftsResponse commandResult = new DraftsResponse();
        EndPointsEmpresa endPointsEmpresa = EndpointsDb.getEndpoints(context);
        String url = endPointsEmpresa.getEpSyncDevices();

        Preferencias preferencias = AppState.getPreferencias(context);
        // The five names here pair by index with the five values below, so adding a key means
        // adding its value at the same position.
        String[] propertyNames = {empKey,userKey,passKey,dateKey,idiomaKey};
        String[] propertyValues = {preferencias.getCodigo(),
                preferencias.getLogin(),
                preferencias.getEncryptedPass(),
                AppState.serverKey,
                preferencias.getIdioma()};

        SoapCaller soapCaller = new SoapCaller(namespace,
                url,
                methodName,
                serviceFile,
                propertyNames,
                propertyValues);

        try {
            SoapObject response = soapCaller.execute();
            commandResult.parseResponse(response);
        } catch (Exception ex) {
            // An exception from the call or from parsing is recorded in the response, which is
            // still returned to the caller.
            commandResult.recordException(ex);
        }

        return commandResult;
    }
}
