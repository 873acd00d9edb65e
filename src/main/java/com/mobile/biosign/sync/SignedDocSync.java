/*
 * Uploads a document signed offline to the SyncOfflineSignedDoc SOAP method, with its file and all
 * its offline biometric signatures. sendSignedDocOffline builds one FirmaOffline structure per
 * FirmaBiometricaOffline of the document and Base64-encodes the file. It adds credentials from
 * Preferencias, the device make and model, and the document's titles and display name, then passes
 * them with the progress dialog to a SoapCaller. The result, or any call or parse exception, is
 * kept in the returned SendDocumentResponse.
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

public class SignedDocSync {

    /**
     * Same service file and endpoint as OfflineSignaturesSync. The method differs: it takes
     * titles, an external id and a file name instead of a document id.
     */
    private final String biometricServiceFile = "BiometricFrontend.asmx";
    private final String syncSignedDocMethod = "SyncOfflineSignedDoc";



    private final String namespace = "http://service.example/";

    private final String companyCode = "codEmpresa";
    private final String userName = "usuario";
    private final String password = "password";

    private final String date = "date";


    private final String language = "idioma";
    private final String version = "version";

    private final String terminalBrand = "marcaTerminal";
    private final String terminalModel = "modeloTerminal";
    private final String document = "documento";
    /**
     * Document-level parameters: the titles and file name come from the Documento, while idExterno
     * is always sent as an empty string.
     */
    private final String title1 = "titulo1";
    private final String title2 = "titulo2";
    private final String emailDestination = "emailDestino";
    private final String externalId = "idExterno";
    private final String fileName = "nombreFichero";

    private final String offlineSignatures = "firmasOffline";

    // LISTA
    private final String offlineSignature = "FirmaOffline";

    // FIELD PRINCIPAL
    private final String order = "Orden";
    /**
     * Children of each FirmaOffline element; only Orden and Omitida carry data from the signature
     * record.
     */
    private final String providerPosition = "ProveedorPosicion";
    private final String precision = "Precision";
    private final String latitude = "Latitud";
    private final String longitude = "Longitud";
    private final String gpsDate = "FechaGps";
    private final String omitted = "Omitida";
    private final String mailDestination = "MailDestino";
    private final String width = "Ancho";
    private final String height = "Alto";
    private final String positionX = "PosX";
    private final String positionY = "PosY";

    // Child OfflineBiometricSignature
    private final  String  offlineBiometricSignature = "OfflineBiometricSignature";

    /**
     * Children of the nested OfflineBiometricSignature element; only offlineBiometricState is
     * Base64-encoded.
     */
    private final String extensionData = "ExtensionData";
    private final String account = "account";
    private final String offlineId = "id";
    private final String instance = "instance";
    private final String offlineBiometricState = "offlineBiometricState";
    private final String providerParameter = "providerParameter";
    private final String uri = "uri";






    public SignedDocSync(){ }





    /**
     * Only the SOAP call and parsing are guarded. Exceptions while collecting signatures, encoding
     * the file or reading preferences are not caught and reach the caller.
     */
    public SendDocumentResponse sendSignedDocOffline(Documento documento, byte[] fileBytes,  ProgressDialog progressDialog, Preferencias prefObject,Context context){
        SendDocumentResponse sendDocumentResponse = new SendDocumentResponse();

        EndPointsEmpresa currentCompanyEndPoints = EndpointsDb.getEndpoints(context);



        // When the document has no offline signatures, this container is still sent under
        // firmasOffline, empty.
        SoapObject firmasOfflineObject = new SoapObject();

        // agregamos las firmas offline si las tenemos
        for (FirmaBiometricaOffline firmaOfflineItem: documento.getListaFirmasOffline(context)){
            SoapObject firmaOffline = new SoapObject();

            firmaOffline.addProperty(order, firmaOfflineItem.getOrden());
            firmaOffline.addProperty(providerPosition, "");
            // Fixed values, not taken from the item: precision, size and position are -1, the
            // coordinates are 0, and the text fields are empty strings.
            firmaOffline.addProperty(precision, -1);
            firmaOffline.addProperty(latitude, 0);
            firmaOffline.addProperty(longitude, 0);
            firmaOffline.addProperty(gpsDate, "");
            firmaOffline.addProperty(omitted, firmaOfflineItem.getOmitible());
            firmaOffline.addProperty(mailDestination, "");
            firmaOffline.addProperty(width, -1);
            firmaOffline.addProperty(height, -1);
            firmaOffline.addProperty(positionX, -1);
            firmaOffline.addProperty(positionY, -1);



            SoapObject offlineBiometricSN = new SoapObject();

            offlineBiometricSN.addProperty(extensionData, "");
            offlineBiometricSN.addProperty(account, firmaOfflineItem.getAccount());
            offlineBiometricSN.addProperty(offlineId, firmaOfflineItem.getId());
            offlineBiometricSN.addProperty(instance, firmaOfflineItem.getInstance());

            // The raw biometric state bytes are Base64-encoded and typed as base64 in the SOAP
            // encoding namespace.
            SoapPrimitive base64 = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(firmaOfflineItem.getOfflineBiometricState()));
            offlineBiometricSN.addProperty(offlineBiometricState, base64);

            offlineBiometricSN.addProperty(providerParameter, firmaOfflineItem.getProviderParameter());
            offlineBiometricSN.addProperty(uri, firmaOfflineItem.getUri());



            // Each biometric child is attached to its own FirmaOffline before that FirmaOffline is
            // appended to the list, keeping each signature's data together.
            firmaOffline.addProperty(offlineBiometricSignature, offlineBiometricSN);
            firmasOfflineObject.addProperty(offlineSignature, firmaOffline);
        }


        // The whole file is encoded in memory at about four thirds of its size, so 300 KB of bytes
        // becomes roughly 400 KB of request text.
        SoapPrimitive documentoBase64 = new SoapPrimitive("http://schemas.xmlsoap.org/soap/encoding/", "base64", Base64.encode(fileBytes));




        // Must match atributosValues entry for entry. The last four names, titulo1, titulo2,
        // idExterno and nombreFichero, pair with the two titles, an empty string and
        // getFileDisplayName().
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
                title1,
                title2,
                externalId,
                fileName
        };


        // Typed as Object because the first two entries are a SOAP structure and a base64
        // primitive.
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
                documento.getTitulo1(),
                documento.getTitulo2(),
                "",
                documento.getFileDisplayName()
        };



        String url = currentCompanyEndPoints.getEpSyncDevices();
        SoapCaller caller = new SoapCaller(namespace, url, syncSignedDocMethod, biometricServiceFile, atributosNames, atributosValues,progressDialog);
        SoapObject response = null;

        try{
            response = caller.execute();
            sendDocumentResponse.parseResponse(response);
        }catch (Exception e){
            sendDocumentResponse.setException(e);

        }
        // Never null; check its status to see whether the upload succeeded.
        return sendDocumentResponse;
    }


}
