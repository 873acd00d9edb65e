/*
 * Persists pending signatures in the firmasPendientes table, keyed by document id and signing
 * order. Writers turn each FirmaPendiente into a ContentValues row and hand the batch to
 * DatabaseHelper.replaceAll. Readers run an equality query, map each cursor row back with
 * readPendingSignature, and close the QueryResult before returning the list. Every method is
 * static and gets the DatabaseHelper from the given Context through getInstance, so no state is
 * kept here.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mobile.biosign.data.FirmaPendiente;

import java.util.ArrayList;

public class PendingSignatureStore {

    /**
     * Removes the row for one document and order. keys and whereArgs are passed as parallel lists,
     * first key with first value, so both must keep the same order.
     */
    public static int deletePendingSignature(Context context, FirmaPendiente firmaPendiente) {
        Log.w(BorradorTable.class.getName(), "deleteBorrador inicio");

        String[] whereArgs = {String.valueOf(firmaPendiente.getIdDoc()), String.valueOf(firmaPendiente.getOrden())};
        ArrayList<String> keys = new ArrayList<>();
        keys.add("fiddocumento");
        keys.add("fidorden");
        return DatabaseHelper.getInstance(context).deleteAllEqual(getTableName(), keys, whereArgs);
    }

    /**
     * Maps the cursor's current row without moving the cursor. escenario is read as an int because
     * it holds the ordinal written by replacePendingSignatures, and omitible is turned back into a
     * Boolean with intToBool. getColumnIndex gives -1 for a missing column, which makes the getter
     * throw, so these names must match getCreateTableSql.
     */
    private static FirmaPendiente readPendingSignature(Cursor cursor) {
        int idDoc = cursor.getInt(cursor.getColumnIndex("fiddocumento"));
        int orden = cursor.getInt(cursor.getColumnIndex("fidorden"));
        int idUsuario = cursor.getInt(cursor.getColumnIndex("fidusuario"));
        Boolean omitible = DatabaseHelper.intToBool(cursor.getInt(cursor.getColumnIndex("omitible")));
        String loginUsuario = cursor.getString(cursor.getColumnIndex("loginUsuario"));
        String nombreCertificado = cursor.getString(cursor.getColumnIndex("nombreCertificado"));
        int modoFirma = cursor.getInt(cursor.getColumnIndex("escenario"));
        String literalFirma = cursor.getString(cursor.getColumnIndex("literalFirma"));
        FirmaPendiente firmaPendiente = new FirmaPendiente(idDoc, orden, idUsuario, omitible, loginUsuario, nombreCertificado, modoFirma);
        firmaPendiente.setLiteralFirma(literalFirma);
        return firmaPendiente;
    }

    public static String getTableName() {
        return "firmasPendientes";
    }

    /**
     * Returns every pending signature of one document, or an empty list when the cursor is null or
     * has no rows. The QueryResult is closed only after all rows have been copied into
     * FirmaPendiente objects.
     */
    public static ArrayList<FirmaPendiente> getPendingSignatures(Context context, int idDoc) {
        Log.w(DocumentoDb.class.getName(), "getPendingSignaturesFromBD inicio");
        String [] whereArgs = { String.valueOf(idDoc)};
        QueryResult result = DatabaseHelper.getInstance(context).queryWhere(getTableName(), "fiddocumento", whereArgs, true);
        Cursor cursor = result.getCursor();
        ArrayList<FirmaPendiente> firmasPendientes = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            for (;;) {
                firmasPendientes.add(readPendingSignature(cursor));
                if (!cursor.moveToNext())
                    break;
            }
        }
        result.close();
        return firmasPendientes;
    }

    /**
     * omitible decides the filter: null matches on document and order only, otherwise also on
     * omitible. campos and whereArgs are built in the same order so each value lines up with its
     * column; for idDoc 7, orden 2, omitible 1 the query matches fiddocumento=7, fidorden=2,
     * omitible=1.
     */
    public static ArrayList<FirmaPendiente> getPendingSignaturesByOrden(Context context, int idDoc, int orden, Integer omitible) {
        Log.w(DocumentoDb.class.getName(), "getPendingSignaturesFromBD inicio");

        String [] whereArgs;
        if (omitible == null) {
            whereArgs = new String[]{String.valueOf(idDoc), String.valueOf(orden)};
        } else {
            whereArgs = new String[]{String.valueOf(idDoc), String.valueOf(orden), String.valueOf(omitible)};
        }
        ArrayList<String> campos = new ArrayList<>();
        campos.add("fiddocumento");
        campos.add("fidorden");
        if (omitible != null) {
            campos.add("omitible");
        }
        QueryResult result = DatabaseHelper.getInstance(context).queryAllEqual(getTableName(), campos, whereArgs);
        Cursor cursor = result.getCursor();
        ArrayList<FirmaPendiente> firmasPendientes = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            for (;;) {
                FirmaPendiente firmaPendiente = readPendingSignature(cursor);
                firmasPendientes.add(firmaPendiente);

                if (!cursor.moveToNext())
                    break;
            }
        }
        result.close();
        return firmasPendientes;
    }

    /**
     * Writes every given signature through replaceAll. Returns false only when that
     * call returns -1. verifica must not be null, because it is unboxed.
     */
    public static boolean replacePendingSignatures(Context context, ArrayList<FirmaPendiente> firmasPendientes, Boolean verifica) {
        ArrayList<ContentValues> values = new ArrayList<>();

        // With verifica set, all stored rows of the first signature's document are removed before
        // writing, so the table ends up holding only this list for that document; this assumes
        // every entry shares that idDoc. A failure here is logged and the new rows are still
        // written. An empty list skips the delete.
        if (verifica && firmasPendientes.size() > 0) {
            try {
                int id = firmasPendientes.get(0).getIdDoc();
                String[] whereArgs = {String.valueOf(id)};
                DatabaseHelper.getInstance(context).deleteWhere(getTableName(), "fiddocumento", whereArgs);
            } catch (Exception er) {
                Log.e("FirmasEliminados", "error eliminando firmas " + er.getMessage());
            }
        }

        for(FirmaPendiente data : firmasPendientes) {
            ContentValues registro = new ContentValues();

            registro.put("fiddocumento", data.getIdDoc());
            registro.put("fidorden", data.getOrden());
            registro.put("fidusuario", data.getIdUsuario());
            // Stored as an int; getOmittablePendingSignatures finds omittable rows by matching "1"
            // in this column.
            registro.put("omitible", DatabaseHelper.boolToInt(data.getOmitible()));
            registro.put("loginUsuario", data.getLoginUsuario());
            registro.put("nombreCertificado", data.getNombreCertificado());
            // The enum ordinal is stored, so reordering the enum's constants would change the
            // meaning of rows already saved.
            registro.put("escenario", data.getModoFirma().ordinal());
            registro.put("literalFirma", data.getLiteralFirma());

            values.add(registro);
        }

        long updateAll = DatabaseHelper.getInstance(context).replaceAll(getTableName(), values);
        return updateAll != -1;
    }

    public static String getCreateTableSql() {
        // The composite primary key allows one row per document and order. fidorden, fidusuario
        // and escenario are declared text, so SQLite stores the integers written to them as text,
        // and the getInt calls in readPendingSignature convert them back.
        String SQL_CREATE_TABLE = "CREATE table " + getTableName() + " (" +
                "fiddocumento" + " integer NOT NULL," +
                "fidorden" + " text NOT NULL," +
                "fidusuario" + " text," +
                "omitible" + " int," +
                "loginUsuario" + " text, " +
                "nombreCertificado" + " text, " +
                "escenario" + " text, " +
                "literalFirma" + " text, " +
                "primary key (fiddocumento, fidorden))";
        return SQL_CREATE_TABLE;
    }

    /**
     * Returns the document's rows whose omitible column equals "1", or an empty list.
     */
    public static ArrayList<FirmaPendiente> getOmittablePendingSignatures(Context context, int idDoc) {
        Log.w(DocumentoDb.class.getName(), "getPendingSignaturesFromBD inicio");
        String [] whereArgs = { String.valueOf(idDoc), "1"};
        ArrayList<String> campos = new ArrayList<>();
        campos.add("fiddocumento");
        campos.add("omitible");
        QueryResult result = DatabaseHelper.getInstance(context).queryAllEqual(getTableName(), campos, whereArgs);
        Cursor cursor = result.getCursor();
        ArrayList<FirmaPendiente> firmaPendientes = new ArrayList<>();

        if (cursor != null && cursor.moveToFirst()) {
            for (;;) {
                firmaPendientes.add(readPendingSignature(cursor));
                if (!cursor.moveToNext())
                    break;
            }
        }
        result.close();
        return firmaPendientes;
    }

    /**
     * Deletes every pending signature of the document, whatever its order, and returns
     * deleteWhere's result.
     */
    public static int deleteByDocument(Context context, int idDoc) {
        Log.w(DocumentoDb.class.getName(), "deleteDocumento inicio");
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String [] whereArgs = { String.valueOf(idDoc)};
        return dbHelper.deleteWhere(getTableName(), "fiddocumento", whereArgs);
    }

}
