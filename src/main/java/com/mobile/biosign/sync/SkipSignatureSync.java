/*
 * Asks the device-sync service, through SkipSignatureV2, to skip one pending signature of a
 * document. skipSignature sends credentials and language from Preferencias, AppState.serverKey,
 * the document id, the signature's order and the app version. It returns a SkipSignatureResponse
 * holding the parsed reply or any exception from the call or parsing.
 */
package com.mobile.biosign.sync;

import android.app.ProgressDialog;
import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.FirmaPendiente;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.AppVersion;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

public class SkipSignatureSync {
    private final String serviceFile = "SyncDevicesService.asmx";
    private final String skipSignatureMethod = "SkipSignatureV2";



    private final String namespace = "http://service.example/";

    private final String companyCode = "codEmpresa";
    private final String userName = "usuario";
    private final String password = "password";

    private final String date = "date";
    private final String language = "idioma";
    /**
     * These names, idDoc and orden, are sent exactly as written and differ from the document-id
     * and order names used by the other sync classes.
     */
    private final String documentId = "idDoc";
    private final String order = "orden";
    private final String version = "version";

    public SkipSignatureSync(){ }





    /**
     * Exceptions raised while building the request, such as reading the endpoints or the app
     * version, are not caught here. Only execute and parseResponse are guarded.
     */
    public SkipSignatureResponse skipSignature(FirmaPendiente firmaPendienteObject, ProgressDialog progressDialog, GeneralData generalDataObject, Preferencias prefObject, Context context){
        SkipSignatureResponse skipSignatureResponse = new SkipSignatureResponse();

        EndPointsEmpresa currentCompanyEndPoints = EndpointsDb.getEndpoints(context);

        String [] atributosNames = {
                companyCode,
                userName,
                password,
                date,
                language,
                documentId,
                order,
                version
        };


        // Follows atributosNames in order. The order value gets an f prefix, so a pending
        // signature with order 2 is sent as "f2".
        Object[] atributosValues = {
                prefObject.getCodigo(),
                prefObject.getLogin(),
                prefObject.getEncryptedPass(),
                AppState.serverKey,
                prefObject.getIdioma(),
                firmaPendienteObject.getIdDoc(),
                "f" + firmaPendienteObject.getOrden(),
                AppVersion.getAppVersion(context).toString()

        };




        // Uses the SyncDevicesService service file on the same sync-devices endpoint as the other
        // classes, and passes the progress dialog along.
        SoapCaller caller = new SoapCaller(namespace, currentCompanyEndPoints.getEpSyncDevices(), skipSignatureMethod, serviceFile, atributosNames, atributosValues, progressDialog);
        SoapObject response = null;



        // Any exception from the call or from parsing ends up on skipSignatureResponse.
        try{
            response = caller.execute();
            skipSignatureResponse.parseResponse(response);
        }catch (Exception e){
            skipSignatureResponse.setException(e);

        }

        // Never null; callers read its status or error message to see whether the skip succeeded.
        return skipSignatureResponse;
    }
}
