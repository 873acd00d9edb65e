/*
 * Uploads the offline biometric signatures captured for an existing document, together with the
 * document file, to the SyncOfflineSignaturesOnExistingDoc SOAP method. sendOfflineSignatures
 * turns each FirmaBiometricaOffline of the document into a nested FirmaOffline structure and
 * Base64-encodes the file bytes. It adds credentials from Preferencias, the device make and model,
 * and the document id, then passes everything with the progress dialog to a SoapCaller. The reply
 * or any call or parse exception is recorded on an OfflineSignaturesResponse, which is always
 * returned.
 */
package com.mobile.biosign.sync;

import android.app.ProgressDialog;
import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.FirmaBiometricaOffline;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.AppUtils;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class OfflineSignaturesSync {
    /**
     * The BiometricFrontend service file is paired with the URL from getEpSyncDevices, the same
     * endpoint AccessRecordSync uses with its own service file.
     */
    private final String biometricServiceFile = "BiometricFrontend.asmx";
    private final String syncOfflineMethod = "SyncOfflineSignaturesOnExistingDoc";



    private final String namespace = "http://service.example/";

    private final String companyCode = "codEmpresa";
    private final String userName = "usuario";
    private final String password = "password";

    private final String date = "date";


    private final String language = "idioma";
    private final String documentId = "idDocumento";
    private final String version = "version";

    private final String terminalBrand = "marcaTerminal";
    private final String terminalModel = "modeloTerminal";
    private final String document = "documento";
    private final String offlineSignatures = "firmasOffline";

    // LISTA
    private final String offlineSignature = "FirmaOffline";

    // FIELD PRINCIPAL
    private final String order = "Orden";
    /**
     * Children of each FirmaOffline element. Only Orden and Omitida take data from the signature
     * record; the loop fills the rest with constants.
     */
    private final String providerPosition = "ProveedorPosicion";
    private final String precision = "Precision";
    private final String latitude = "Latitud";
    private final String longitude = "Longitud";
    private final String gpsDate = "FechaGps";
    private final String omitted = "Omitida";
    private final String destinationMail = "MailDestino";
    private final String width = "Ancho";
    private final String height = "Alto";
    private final String positionX = "PosX";
    private final String positionY = "PosY";

    // Child OfflineBiometricSignature
    private final  String  offlineBiometricSignature = "OfflineBiometricSignature";

    /**
     * Children of the nested OfflineBiometricSignature element; of these, only
     * offlineBiometricState is sent Base64-encoded.
     */
    private final String extensionData = "ExtensionData";
    private final String account = "account";
    private final String offlineId = "id";
    private final String instance = "instance";
    private final String offlineBiometricState = "offlineBiometricState";
    private final String providerParameter = "providerParameter";
    private final String uri = "uri";





    public OfflineSignaturesSync(){ }





    /**
     * Only caller.execute and parseResponse are guarded. An exception thrown while collecting the
     * signatures, encoding the file or reading preferences is not caught here and reaches the
     * caller.
     */
    public OfflineSignaturesResponse sendOfflineSignatures(Documento documento, byte[] fileBytes,  ProgressDialog progressDialog, Preferencias prefObject, Context context){
        OfflineSignaturesResponse offlineSignaturesResponse = new OfflineSignaturesResponse();

        EndPointsEmpresa currentCompanyEndPoints = EndpointsDb.getEndpoints(context);



        // Collects every signature as a repeated FirmaOffline property. When the document has no
        // offline signatures, it is still sent under firmasOffline, empty.
        SoapObject firmasOfflineObject = new SoapObject();

        // agregamos las firmas offline si las tenemos
        for (FirmaBiometricaOffline firmaOfflineItem: documento.getListaFirmasOffline(context)){
            SoapObject firmaOffline = new SoapObject();

            firmaOffline.addProperty(order, firmaOfflineItem.getOrden());
            firmaOffline.addProperty(providerPosition, "");
            // These fields take no data from the item: precision, width, height and position are
            // fixed at -1, latitude and longitude at 0, and the text fields at empty strings.
            firmaOffline.addProperty(precision, -1);
            firmaOffline.addProperty(latitude, 0);
            firmaOffline.addProperty(longitude, 0);
            firmaOffline.addProperty(gpsDate, "");
            firmaOffline.addProperty(omitted, firmaOfflineItem.getOmitible());
            firmaOffline.addProperty(destinationMail, "");
            firmaOffline.addProperty(width, -1);
            firmaOffline.addProperty(height, -1);
            firmaOffline.addProperty(positionX, -1);
            firmaOffline.addProperty(positionY, -1);



            SoapObject offlineBiometricSN = new SoapObject();

            offlineBiometricSN.addProperty(extensionData, "");
            offlineBiometricSN.addProperty(account, firmaOfflineItem.getAccount());
            offlineBiometricSN.addProperty(offlineId, firmaOfflineItem.getId());
            offlineBiometricSN.addProperty(instance, firmaOfflineItem.getInstance());

            // The raw biometric state bytes are Base64-encoded and wrapped in a primitive typed as
            // base64 in the SOAP encoding namespace, so the element carries encoded text with that
            // type.
            SoapPrimitive base64 = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(firmaOfflineItem.getOfflineBiometricState()));
            offlineBiometricSN.addProperty(offlineBiometricState, base64);

            offlineBiometricSN.addProperty(providerParameter, firmaOfflineItem.getProviderParameter());
            offlineBiometricSN.addProperty(uri, firmaOfflineItem.getUri());



            // The biometric child is attached to its own FirmaOffline before that FirmaOffline is
            // appended to the list, so each signature keeps its own biometric data.
            firmaOffline.addProperty(offlineBiometricSignature, offlineBiometricSN);
            firmasOfflineObject.addProperty(offlineSignature, firmaOffline);
        }


        // The whole file is encoded in memory. Base64 output is about four thirds of the input, so
        // 300 KB of file bytes becomes roughly 400 KB of text in the request.
        SoapPrimitive documentoBase64 = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(fileBytes));




        // Kept in the same order as atributosValues: the signature list and the encoded file come
        // first, and documentId at the end pairs with documento.getIdInt().
        String [] atributosNames = {
                offlineSignatures,
                document,
                companyCode,
                userName,
                password,
                date,
                language,
                terminalBrand,
                terminalModel,
                documentId
        };


        // Typed as Object because the first two entries are a SOAP structure and a base64
        // primitive, not text.
        Object[] atributosValues = {
                firmasOfflineObject,
                documentoBase64,
                prefObject.getCodigo(),
                prefObject.getLogin(),
                prefObject.getEncryptedPass(),
                AppState.serverKey,
                prefObject.getIdioma(),
                AppUtils.getManufacturer(),
                AppUtils.getModel(),
                documento.getIdInt()
        };



        String url = currentCompanyEndPoints.getEpSyncDevices();
        // Unlike AccessRecordSync, this call also hands the progress dialog to SoapCaller.
        SoapCaller caller = new SoapCaller(namespace, url, syncOfflineMethod, biometricServiceFile, atributosNames, atributosValues,progressDialog);
        SoapObject response = null;

        try{
            response = caller.execute();
            offlineSignaturesResponse.parseResponse(response);
        }catch (Exception e){
            offlineSignaturesResponse.setException(e);

        }
        // Never null; use getStatus() or getErrorMessage() to tell success from failure.
        return offlineSignaturesResponse;
    }

}
