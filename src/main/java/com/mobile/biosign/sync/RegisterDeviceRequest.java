/*
 * Sends a push token through the RegisterDeviceForPush SOAP method on the company's sync-devices
 * endpoint and returns the parsed RegisterDeviceResponse. Unlike the other requests here, the
 * caller passes Preferencias in rather than having it read from AppState. The property keys also
 * use different names (codEmpresa, usuario, password) for the same company code, login and
 * encrypted password.
 */
package com.mobile.biosign.sync;

import android.content.Context;
import android.os.Build;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.AppVersion;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

public class RegisterDeviceRequest {

    private final String serviceFile = "SyncDevicesService.asmx";
    private final String methodName = "RegisterDeviceForPush";
    private final String namespace = "http://devices.example/";

    private final String codEmpresaKey = "codEmpresa";
    private final String usuarioKey = "usuario";
    private final String passwordKey = "password";
    private final String dateKey = "date";
    private final String idiomaKey = "idioma";
    private final String versionKey = "version";
    private final String tokenKey = "token";
    private final String sistemaOperativoKey = "sistemaOperativo";

    public RegisterDeviceRequest() {
    }

    /**
     * The token is sent exactly as given, with no check for null or empty.
     */
    public RegisterDeviceResponse execute(String token, Preferencias preferencias, Context context){

        RegisterDeviceResponse commandResult = new RegisterDeviceResponse();

        EndPointsEmpresa endPointsEmpresa = EndpointsDb.getEndpoints(context);

        String url = endPointsEmpresa.getEpSyncDevices();

        String[] propertyNames = {codEmpresaKey,usuarioKey,passwordKey,dateKey,idiomaKey,versionKey,tokenKey,sistemaOperativoKey};

        // Values pair by index with propertyNames. The last one is the operating system label, for
        // example "Android 14" when Build.VERSION.RELEASE is "14".
        String[] propertyValues = {preferencias.getCodigo(),
                preferencias.getLogin(),
                preferencias.getEncryptedPass(),
                AppState.serverKey,
                preferencias.getIdioma(),
                AppVersion.getVersion(context),
                token,
                "Android " + Build.VERSION.RELEASE};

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
            // A failed call or parse is recorded in the result, which is returned either way.
            commandResult.recordException(ex);
        }

        return commandResult;
    }
}
