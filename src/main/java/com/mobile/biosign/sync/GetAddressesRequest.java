/*
 * Sends one SOAP call to the configuration service and turns the reply into an EndpointsResponse.
 * The call carries the company code, the AppState.serverKey value and the language. Its base URL
 * comes from AppState.configUrl, not from the per-company endpoints in EndpointsDb that the other
 * requests here read.
 */
package com.mobile.biosign.sync;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.Preferencias;

import org.ksoap2.serialization.SoapObject;

public class GetAddressesRequest {
    private final String serviceFile = "FirmaSaasCFGServices.asmx";
    private final String methodName = "GetDirecciones";
    private final String namespace = "http://devices.example/";

    private final String empKey = "emp";
    private final String dateKey = "date";
    private final String idiomaKey = "idioma";

    public GetAddressesRequest() {
    }

    public EndpointsResponse execute(Context context){
        EndpointsResponse commandResult = new EndpointsResponse();
        String url = AppState.configUrl;

        Preferencias preferencias = AppState.getPreferencias(context);
        String[] propertyNames = {empKey, dateKey, idiomaKey};
        // Each value sits at the same index as its name in propertyNames, and the
        // AppState.serverKey value travels under the "date" key.
        String[] propertyValues = {preferencias.getCodigo(),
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
            commandResult.recordException(ex);
        }

        return commandResult;
    }
}
