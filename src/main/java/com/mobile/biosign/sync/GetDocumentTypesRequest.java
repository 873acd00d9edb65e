/*
 * Runs the GetDocumentTypesAndSignDetailsV2 SOAP call against the company's sync-devices endpoint
 * and returns the reply parsed into a DocumentTypesResponse. The request carries company code,
 * login, encrypted password, the AppState.serverKey value, language and app version. These are
 * read from Preferencias, AppState and AppVersion each time execute runs.
 */
package com.mobile.biosign.sync;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.AppVersion;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

public class GetDocumentTypesRequest {
    private final String serviceFile = "SyncDevicesService.asmx";
    private final String methodName = "GetDocumentTypesAndSignDetailsV2";
    private final String namespace = "http://devices.example/";

    private final String empKey = "emp";
    private final String userKey = "user";
    private final String passKey = "pass";
    private final String dateKey = "date";
    private final String idiomaKey = "idioma";
    private final String versionKey = "version";

    public GetDocumentTypesRequest() {
    }

    public DocumentTypesResponse execute(Context context){
        DocumentTypesResponse commandResult = new DocumentTypesResponse();
        EndPointsEmpresa endPointsEmpresa = EndpointsDb.getEndpoints(context);
        String url = endPointsEmpresa.getEpSyncDevices();

        Preferencias preferencias = AppState.getPreferencias(context);
        // Order matters: SoapCaller adds the name at index i with the value at index i, so both
        // arrays must keep the same length and order.
        String[] propertyNames = {empKey,userKey,passKey,dateKey,idiomaKey,versionKey};
        String[] propertyValues = {preferencias.getCodigo(),
                preferencias.getLogin(),
                preferencias.getEncryptedPass(),
                AppState.serverKey,
                preferencias.getIdioma(),
                AppVersion.getVersion(context)};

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
            // Network and parse failures both end here and are recorded in the result. Execute
            // returns the response object in either case, so callers check it for errors.
            commandResult.recordException(ex);
        }

        return commandResult;
    }
}
