/*
 * Calls the GetPlantillas SOAP method on the company's sync-devices endpoint and returns the reply
 * parsed into a TemplatesResponse. Like GetDraftsRequest it sends five properties and no app
 * version: company code, login, encrypted password, the AppState.serverKey value and language.
 */
package com.mobile.biosign.sync;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

public class GetTemplatesRequest {
    private final String serviceFile = "SyncDevicesService.asmx";
    private final String methodName = "GetPlantillas";
    private final String namespace = "http://devices.example/";

    private final String empKey = "emp";
    private final String userKey = "user";
    private final String passKey = "pass";
    private final String dateKey = "date";
    private final String idiomaKey = "idioma";

    public GetTemplatesRequest() {
    }

    public TemplatesResponse execute(Context context){
        TemplatesResponse commandResult = new TemplatesResponse();
        EndPointsEmpresa endPointsEmpresa = EndpointsDb.getEndpoints(context);
        // The stored per-company sync-devices URL is the base. SoapCaller joins it with
        // serviceFile and picks HTTPS when the result begins with "https".
        String url = endPointsEmpresa.getEpSyncDevices();

        Preferencias preferencias = AppState.getPreferencias(context);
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
            // Any exception is stored in the response and the same object is returned, so there is
            // no separate failure path.
            commandResult.recordException(ex);
        }

        return commandResult;
    }
}
