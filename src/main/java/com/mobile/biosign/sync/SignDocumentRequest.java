/*
 * Calls the allowDocumentElectronicSignatureV2 SOAP method on the company's electronic-signature
 * endpoint for one document and returns the parsed ServiceResponse. It uses its own namespace and
 * endpoint and takes Preferencias from the caller. It passes values as Object, so the document id
 * travels as an integer rather than as text.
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

public class SignDocumentRequest {

    private final String asmxFile = "3GSMelectronicFrontend.asmx";
    private final String methodName = "allowDocumentElectronicSignatureV2";
    private final String namespace = "http://tempuri.org/";

    private final String codigoEmpresaKey = "codigoEmpresa";
    private final String loginKey = "login";
    private final String passwordKey = "password";
    private final String dateKey = "date";
    private final String idiomaKey = "idioma";
    private final String idDocumentoKey = "idDocumento";
    private final String passwordCertificadoKey = "passwordCertificado";
    private final String providerKey = "provider";
    private final String versionKey = "version";

    public SignDocumentRequest() {
    }

    public ServiceResponse signDocument(Documento documento, String password, String provider, Preferencias preferencias, Context context){
        ServiceResponse commandResult = new ServiceResponse();
        EndPointsEmpresa endPointsEmpresa = EndpointsDb.getEndpoints(context);
        String urlFirmaElectronica = endPointsEmpresa.getEpFirmaElectronica();

        String[] propertyNames = {codigoEmpresaKey,loginKey,passwordKey,dateKey,idiomaKey,idDocumentoKey,passwordCertificadoKey,providerKey,versionKey};
        // Each value pairs by index with propertyNames. The password and provider come from the
        // caller and go under passwordCertificado and provider, separate from the stored encrypted
        // login password.
        Object[] propertyValues = {preferencias.getCodigo(),
                preferencias.getLogin(),
                preferencias.getEncryptedPass(),
                AppState.serverKey,
                preferencias.getIdioma(),
                documento.getIdInt(),
                password,
                provider,
                AppVersion.getVersion(context)};

        SoapCaller soapCaller = new SoapCaller(namespace,
                urlFirmaElectronica,
                methodName,
                asmxFile,
                propertyNames,
                propertyValues);

        try {
            SoapObject response = soapCaller.execute();
            commandResult.parseResponse(response);
        } catch (Exception ex) {
            // Errors go through setException here, the name ServiceResponse uses, and the response
            // is still returned.
            commandResult.setException(ex);
        }

        return commandResult;
    }
}
