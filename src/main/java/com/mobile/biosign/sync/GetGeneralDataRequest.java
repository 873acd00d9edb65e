/*
 * Calls the GetGeneralDataV2 SOAP method on the company's sync-devices endpoint and returns the
 * reply parsed into a CompanyDataResponse. It sends six properties: company code, login, encrypted
 * password, the AppState.serverKey value, language and app version. They are read at call time, so
 * a change in Preferencias takes effect on the next execute.
 */
package com.mobile.biosign.sync;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.AppVersion;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

public class GetGeneralDataRequest {
    private final String serviceFile = "SyncDevicesService.asmx";
    private final String methodName = "GetGeneralDataV2";
    private final String namespace = "http://devices.example/";

    private final String empKey = "emp";
    private final String userKey = "user";
    private final String passKey = "pass";
    private final String dateKey = "date";
    private final String idiomaKey = "idioma";
    private final String versionKey = "version";

    public GetGeneralDataRequest() {
    }

    public CompanyDataResponse execute(Context context){
        CompanyDataResponse commandResult = new CompanyDataResponse();
        EndPointsEmpresa endPointsEmpresa = EndpointsDb.getEndpoints(context);
        String url = endPointsEmpresa.getEpSyncDevices();

        Preferencias preferencias = AppState.getPreferencias(context);
        // SoapCaller adds these names one by one, pairing each with the value at the same index
        // below.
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
            // Failures from the transport or from parseResponse are captured here rather than
            // thrown, so callers must inspect the returned CompanyDataResponse for errors.
            commandResult.recordException(ex);
        }

        return commandResult;
    }
}
