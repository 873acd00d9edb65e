/*
 * Calls the GetDocumentsV2 SOAP method on the company's sync-devices endpoint and returns the
 * reply parsed into a DocumentsResponse. Credentials, language and version are read fresh from
 * Preferencias and AppVersion on each call. SoapCaller joins the endpoint with serviceFile before
 * sending.
 */
package com.mobile.biosign.sync;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.AppVersion;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

public class GetDocumentsRequest {
    private final String serviceFile = "SyncDevicesService.asmx";
    private final String methodName = "GetDocumentsV2";
    private final String namespace = "http://devices.example/";

    private final String empKey = "emp";
    private final String userKey = "user";
    private final String passKey = "pass";
    private final String dateKey = "date";
    private final String idiomaKey = "idioma";
    private final String versionKey = "version";

    public GetDocumentsRequest() {
    }

    public DocumentsResponse execute(Context context){
        DocumentsResponse commandResult = new DocumentsResponse();
        EndPointsEmpresa endPointsEmpresa = EndpointsDb.getEndpoints(context);
        // The endpoint is the per-company sync-devices URL stored through EndpointsDb, the same
        // source the neighbouring sync requests use.
        String url = endPointsEmpresa.getEpSyncDevices();

        Preferencias preferencias = AppState.getPreferencias(context);
        String[] propertyNames = {empKey,userKey,passKey,dateKey,idiomaKey,versionKey};
        // Here the version value is passed through toString() before sending. The other values
        // pair by index with propertyNames.
        String[] propertyValues = {preferencias.getCodigo(),
                preferencias.getLogin(),
                preferencias.getEncryptedPass(),
                AppState.serverKey,
                preferencias.getIdioma(),
                AppVersion.getVersion(context).toString()};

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
            // A failure from the transport or from parseResponse is kept in the result instead of
            // being thrown, and the result is still returned.
            commandResult.recordException(ex);
        }

        return commandResult;
    }
}
