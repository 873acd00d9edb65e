/*
 * Builds and runs the GetCurrentSignV2 SOAP call for one document and returns its parsed
 * SignCounterResponse. The base URL is the sync-devices endpoint read from EndpointsDb.
 * Credentials, language and app version come from Preferencias and AppVersion, and the document
 * adds its integer id. SoapCaller pairs the name and value arrays by index and sends the envelope,
 * then the reply goes to the response's parseResponse. Any exception is stored in the response
 * instead of reaching the caller.
 */
package com.mobile.biosign.sync;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.AppVersion;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

public class GetCurrentSignRequest {
    private final String serviceFile = "SyncDevicesService.asmx";
    private final String methodName = "GetCurrentSignV2";
    private final String namespace = "http://devices.example/";

    private final String empKey = "emp";
    private final String userKey = "user";
    private final String passKey = "pass";
    private final String dateKey = "date";
    private final String idDocumentKey = "idDocument";
    private final String idiomaKey = "idioma";
    private final String versionKey = "version";

    public GetCurrentSignRequest() {
    }

    public SignCounterResponse execute(Context context, Documento documento){
        SignCounterResponse commandResult = new SignCounterResponse();
        EndPointsEmpresa endPointsEmpresa = EndpointsDb.getEndpoints(context);
        String url = endPointsEmpresa.getEpSyncDevices();

        Preferencias preferencias = AppState.getPreferencias(context);
        String[] propertyNames = {empKey,userKey,passKey,dateKey,idDocumentKey,idiomaKey,versionKey};
        // The id is sent as text through String.valueOf, while SignDocumentRequest passes the same
        // id as a raw integer.
        String[] propertyValues = {preferencias.getCodigo(),
                preferencias.getLogin(),
                preferencias.getEncryptedPass(),
                AppState.serverKey, String.valueOf(documento.getIdInt()),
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
            commandResult.recordException(ex);
        }

        return commandResult;
    }
}
