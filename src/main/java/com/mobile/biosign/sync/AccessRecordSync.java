/*
 * Builds one access record request for the SetAccessRecords SOAP method and wraps the reply in an
 * AccessRecordsResponse. sendAccessRecords reads the company endpoints from EndpointsDb. It pairs
 * the fixed parameter names with values from the stored preferences, AppState.serverKey and the
 * Acceso record, then hands both arrays to a SoapCaller. Failures of the call or of parsing are
 * stored on the returned response instead of being thrown.
 */
package com.mobile.biosign.sync;

import android.content.Context;

import com.mobile.biosign.AppState;
import com.mobile.biosign.data.Acceso;
import com.mobile.biosign.data.EndPointsEmpresa;
import com.mobile.biosign.data.Preferencias;
import com.mobile.biosign.helpers.database.EndpointsDb;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends one Acceso record to SetAccessRecords on SyncDevicesService.asmx. This service takes the
 * credentials as "emp", "user" and "pass", as the Get*Request classes do.
 */
public class AccessRecordSync {

/**
 * Passed to SoapCaller together with the company's sync-devices endpoint; this class talks to no
 * other service or method.
 */
private final String serviceFile = "SyncDevicesService.asmx";
    private final String setAccessMethod = "SetAccessRecords";


    private final String namespace = "http://service.example/";


    private final String company = "emp";
    private final String userName = "user";
    private final String password = "pass";
    private final String date = "date";

    /**
     * These record fields use an A suffix, and the language uses idioma; the strings are sent as
     * parameter names exactly as written, so editing one changes the request.
     */
    private final String accessId = "idAcceso";
    private final String documentId = "idDocumentoA";
    private final String companyId = "idEmpresaA";
    private final String userId = "idUsuarioA";
    private final String accessDate = "fechaAccesoA";
    private final String  language = "idioma";



    public AccessRecordSync(){ }







    /**
     * Returns a response whose status holds any exception from the SOAP call or from
     * parseResponse. It returns null only when building the request throws, for example if the
     * endpoint lookup, the preferences or the record getters fail, so callers must check for null.
     */
    public AccessRecordsResponse sendAccessRecords(Acceso accessObjectToSend, Preferencias prefObject, Context context){

        try{
            AccessRecordsResponse setAccessRecordsResponse = new AccessRecordsResponse();

            EndPointsEmpresa currentCompanyEndPoints = EndpointsDb.getEndpoints(context);

            // Must stay in the same order as atributosValues, entry for entry. The date name at
            // index 3 pairs with AppState.serverKey, not with the access date, which goes under
            // fechaAccesoA.
            String [] atributosNames = {
                    company,
                    userName,
                    password,
                    date,

                    accessId,
                    documentId,
                    companyId,
                    userId,
                    accessDate,
                    language

            };


            String[] atributosValues = {
                    prefObject.getCodigo(),
                    prefObject.getLogin(),
                    prefObject.getEncryptedPass(),
                    AppState.serverKey,
                    accessObjectToSend.getId(),
                    accessObjectToSend.getIdDocumento(),
                    accessObjectToSend.getIdEmpresa(),
                    accessObjectToSend.getIdUsuario(),
                    accessObjectToSend.getFechaAcceso(),
                    prefObject.getIdioma()
            };




            SoapCaller caller = new SoapCaller(namespace, currentCompanyEndPoints.getEpSyncDevices(), setAccessMethod, serviceFile, atributosNames, atributosValues);
            SoapObject response = null;



            try{
                response = caller.execute();
                setAccessRecordsResponse.parseResponse(response);
            }catch (Exception e){
                setAccessRecordsResponse.setException(e);

            }


            return setAccessRecordsResponse;

        }catch (Exception e){

        }

        return null;
    }







}
