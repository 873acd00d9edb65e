/*
 * Stores offline biometric signatures in the firmas_offline table, one row per signature, each
 * linked to a document by fiddocumento. saveFirmas can first clear a document's previous
 * signatures and then inserts the new batch with replaceAll. getFirmasByDoc reads them back in
 * fidorden order through firmaFromCursor, and getDocIdsWithFirmas lists the distinct documents
 * that have any. Booleans go through DatabaseHelper.boolToInt and intToBool, and the signing mode
 * is kept as an enum ordinal.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mobile.biosign.data.FirmaBiometricaOffline;

import java.util.ArrayList;

public class FirmaOfflineDb {

    //get sql instruction
    public static final String getCreateTableSql()
    {
        // id_int is an integer primary key that saveFirmas never sets, so SQLite assigns it on
        // insert and each saved signature becomes a new row.
        return "CREATE table " + "firmas_offline" +
                " (id_int integer primary key," +
                "fiddocumento integer," +
                "fidorden integer," +
                "fidusuario integer," +
                "omitible integer," +
                "loginUsuario string," +
                "nombreCertificado string, " +
                "escenario integer," +
                "literalFirma string, " +
                "id string, " +
                "account string, " +
                "uri string, " +
                "provider string, " +
                "instance string, " +
                "biometric_state blob) ";
    }

    public static boolean saveFirmas(Context context, ArrayList<FirmaBiometricaOffline> aFirmas, Boolean eliminaFirmasAnteriores) {

        boolean success = true;

        long id;

        ArrayList<ContentValues> waitListValues = new ArrayList<ContentValues>();

        // Only the document of the first signature is cleared, so a batch is expected to belong to
        // one document; with an empty list nothing is deleted. A failed delete is logged, and the
        // new rows are still written alongside any old ones.
        if (eliminaFirmasAnteriores && aFirmas.size() > 0) {
            try {
                int idDocumento = aFirmas.get(0).getIdDoc();
                DatabaseHelper.getInstance(context).deleteWhere("firmas_offline", "fiddocumento", new String[]{String.valueOf(idDocumento)});
            }
            catch (Exception ex) {
                Log.e("FirmasEliminados", "error eliminando firmas " + ex.getMessage());
            }
        }

        for (FirmaBiometricaOffline firma : aFirmas) {

            // Create values of the signature
            ContentValues values = new ContentValues();
            values.put("fiddocumento", firma.getIdDoc());
            values.put("fidorden", firma.getOrden());
            values.put("fidusuario", firma.getIdUsuario());
            values.put("omitible", DatabaseHelper.boolToInt(firma.getOmitible()));
            values.put("loginUsuario", firma.getLoginUsuario());
            values.put("nombreCertificado", firma.getNombreCertificado());
            // escenario holds the ordinal of the signing mode; firmaFromCursor passes that int
            // back to the constructor.
            values.put("escenario", firma.getModoFirma().ordinal());
            values.put("literalFirma", firma.getLiteralFirma());
            values.put("id", firma.getId());
            values.put("account", firma.getAccount());
            values.put("uri", firma.getUri());
            values.put("provider", firma.getProviderParameter());
            values.put("instance", firma.getInstance());
            values.put("biometric_state", firma.getOfflineBiometricState());

            waitListValues.add(values);

        }

        // Success is false only when replaceAll reports -1. An empty batch still goes through the
        // call.
        id = DatabaseHelper.getInstance(context).replaceAll("firmas_offline", waitListValues);

        if (id == -1) {
            success =  false;
        }

        return success;
    }

    /**
     * Removes every signature row of the document and returns how many rows were deleted.
     */
    public static int deleteFirmasByDoc(Context context, int idDoc) {

        Log.w( FirmaOfflineDb.class.getName() , "deleteDocSignaturesOffline inicio");

        int borrados = DatabaseHelper.getInstance(context).deleteWhere("firmas_offline", "fiddocumento", new String[] {String.valueOf(idDoc)});
        return borrados;
    }


    public static ArrayList<Integer> getDocIdsWithFirmas(Context context) {

        Log.w( FirmaOfflineDb.class.getName() , "getDocsConFirmasOffline inicio");


        // Get documents from repository
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        // A distinct query on fiddocumento yields each document id once, however many signatures
        // it has. An empty table gives an empty list.
        QueryResult res = dbHelper.queryDistinct("firmas_offline", "", new String[] {} , null, new String[] {"fiddocumento"});

        Cursor cursor = res.getCursor();

        ArrayList<Integer> docs = new ArrayList<Integer>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    docs.add(cursor.getInt(cursor.getColumnIndex("fiddocumento")));
                } while (cursor.moveToNext());
            }
        }

        res.close();

        return docs;

    }

    public static ArrayList<FirmaBiometricaOffline> getFirmasByDoc (Context context, int idDoc) {

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String[] whereArgs = { String.valueOf(idDoc) } ;

        ArrayList<String> aColumnas = new ArrayList<String>();
        aColumnas.add("fiddocumento");

        // Ascending fidorden returns the signatures in their stored orden sequence, for example
        // orden 1, 2, 3.
        String orderBy = "fidorden" + " ASC";
        QueryResult res = dbHelper.queryWithAndConditions("firmas_offline", aColumnas, orderBy , whereArgs, true, null);
        Cursor cursor = res.getCursor();

        ArrayList<FirmaBiometricaOffline> outputFirmas = new ArrayList<FirmaBiometricaOffline>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    outputFirmas.add(firmaFromCursor(cursor));

                } while (cursor.moveToNext());
            }
        }

        res.close();
        return outputFirmas;
    }

    /**
     * Rebuilds one signature from the current row. literalFirma is not a constructor argument, so
     * it is set afterwards, and biometric_state comes back as the raw blob stored by saveFirmas.
     */
    private static FirmaBiometricaOffline  firmaFromCursor(Cursor cursor)
    {
        int idDocumento = cursor.getInt(cursor.getColumnIndex("fiddocumento"));
        int orden = cursor.getInt(cursor.getColumnIndex("fidorden"));
        int idUsuario = cursor.getInt(cursor.getColumnIndex("fidusuario"));
        Boolean omitible = DatabaseHelper.intToBool(cursor.getInt(cursor.getColumnIndex("omitible")));
        String loginUsuario = cursor.getString(cursor.getColumnIndex("loginUsuario"));
        String nombreCertificado = cursor.getString(cursor.getColumnIndex("nombreCertificado"));
        int escenario = cursor.getInt(cursor.getColumnIndex("escenario"));
        String literalFirma = cursor.getString(cursor.getColumnIndex("literalFirma"));
        String idFirma = cursor.getString(cursor.getColumnIndex("id"));
        String account = cursor.getString(cursor.getColumnIndex("account"));
        String uri = cursor.getString(cursor.getColumnIndex("uri"));
        String provider = cursor.getString(cursor.getColumnIndex("provider"));
        String instance = cursor.getString(cursor.getColumnIndex("instance"));
        byte[] offlineBiometricState = cursor.getBlob(cursor.getColumnIndex("biometric_state"));

        FirmaBiometricaOffline firma = new FirmaBiometricaOffline (idDocumento, orden, idUsuario, omitible, loginUsuario, nombreCertificado, escenario, idFirma, account, uri, provider, instance, offlineBiometricState);
        firma.setLiteralFirma(literalFirma);

        return firma;
    }
}
