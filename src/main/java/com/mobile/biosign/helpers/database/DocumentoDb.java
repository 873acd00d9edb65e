/*
 * Persists documents in the SQLite documentos table through the shared DatabaseHelper singleton
 * and maps rows back to Documento objects. Writes build one ContentValues per document and pass
 * the list to replaceAll or replaceAllInTransaction. Reads run a query, walk the cursor through
 * docFromCursor and close the QueryResult. The sync helpers compare incoming documents with stored
 * rows found by findDocumento, delete local files through FilesManager, and remove rows together
 * with their pending signatures via deleteDocumento. Column names are repeated as literals in the
 * writers, in docFromCursor and in getCreateTableSql, so all of them must change together.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mobile.biosign.data.Documento;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.helpers.ConnectionHelper;
import com.mobile.biosign.helpers.ListScreenController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DocumentoDb {

    /**
     * Builds one row per incoming document and writes each document's pending signatures as it
     * goes. All document rows are then written in a single replaceAll call after the loop, so
     * signature rows are already stored when the document write runs. Returns true unless
     * replaceAll reports -1. An empty list still reaches replaceAll, with no rows.
     */
    public static boolean saveDocumentos(Context context, GeneralData gd, ArrayList<Documento> aDocumentos,  Boolean deleteOldDocFile, Boolean keepEstadoIfExist) {

        Log.w( DocumentoDb.class.getName() , "SaveDocsOnBD inicio" );

        ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
        for (Documento documento: aDocumentos) {

            // One lookup per document: whether a stored row exists decides if the real file name,
            // the signature count and possibly the estado are kept from local data.
            Documento oldDoc = findDocumento(documento.getIdInt(), context);
            ContentValues values = new ContentValues();
            values.put("id_int", documento.getIdInt());
            values.put("titulo1", documento.getTitulo1());
            values.put("titulo2", documento.getTitulo2());

            if (oldDoc != null) {

                // An existing document keeps its stored nombre_archivo_real and num_firmas, so a
                // resync never points the row at a different local file. Only new documents take
                // these values from the incoming object.
                values.put("nombre_archivo_real", oldDoc.getFileRealName());
                values.put("num_firmas", oldDoc.getNumFirmas());

                if (deleteOldDocFile) {
                }
            }
            else {
                values.put("nombre_archivo_real", documento.getFileRealName());
                values.put("num_firmas", documento.getNumFirmas());
            }

            values.put("num_firma_actual", documento.getNumFirmaActual(context));
            values.put("nombre_archivo_display", documento.getFileDisplayName());
            values.put("id_tipo_documento", documento.getIdTipoDocumento());
            int estado;
            // Estado is kept from the stored row only when all three conditions hold: the caller
            // asked for it, the document has offline signatures, and a row exists. Example: stored
            // estado 2, incoming 1, keepEstadoIfExist true and offline signatures present gives 2.
            // If any condition fails, 1 is written.
            if (keepEstadoIfExist && documento.tieneFirmasOffline(context) && oldDoc != null) {
                estado = oldDoc.getEstado();
            } else {
                estado = documento.getEstado();
            }
            values.put("estado", estado);
            values.put("tipo_documento", documento.getTipoDocumento());
            // flujo_flujo is not involved here; flujo_firma is stored as the enum ordinal and read
            // back by index in docFromCursor, so reordering the FlujoFirma constants changes what
            // existing rows mean.
            values.put("flujo_firma", documento.getFlujoFirma().ordinal());
            values.put("tiene_firmas_offline", documento.getTieneFirmasOnline());
            values.put("generado_offline", documento.getGeneradoOffline());

            valueList.add(values);
            // Pending signatures are written here, before the document rows, and this method does
            // not undo them if replaceAll later returns -1.
            PendingSignatureStore.replacePendingSignatures(context, documento.getListaFirmasPendientes(), true);


        }

        long id = DatabaseHelper.getInstance(context).replaceAll(DocumentoDb.getTableName(), valueList);

        Log.w( DocumentoDb.class.getName() , "SaveDocsOnBD FIN" );


        return (id != -1);

    }

    /**
     * Deletes only the local file, never the row, of each incoming document whose stored signature
     * counter differs from the incoming one. Documents with no stored row are skipped. Returns how
     * many files it deleted. Example: stored counter 2 and incoming 3 deletes that document's file
     * and counts 1; equal counters leave it untouched.
     */
    public static int deleteDocsWithDifferentSignatures(Context context, GeneralData gd, ArrayList<Documento> aDocumentos) {

        Log.w( DocumentoDb.class.getName() , "deleteDocsWithDifferentSignatures inicio");
        Documento documento;
        int totalBorrados = 0;

        for (Documento doc: aDocumentos) {

            documento = findDocumento(doc.getIdInt(), context);

            if (documento != null) {
                if (documento.getContadorFirmas() != doc.getContadorFirmas()) {

                    FilesManager.deleteDocumentFile(documento, gd);
                    totalBorrados++;
                    Log.w( DocumentoDb.class.getName() , "deleteDocsWithDifferentSignatures borrado el fichero del documento " + documento.getIdInt() + " " + documento.getFileDisplayName() );

                }
            }
        }
            return totalBorrados;

    }


    /**
     * Reconciles stored documents with the server list in two passes. First, every server document
     * that also exists locally has its file deleted when its estado changed, while its row stays,
     * and its id is dropped from the local list. Second, the ids that remain exist only locally
     * and lose both file and row. Example: local ids 1, 2, 3 and server ids 2, 4 leaves 4 alone,
     * checks 2, and fully removes 1 and 3. The returned count mixes file-only and full deletions.
     */
    public static int deleteDocsNotOnServer(Context context, GeneralData gd, ArrayList<Documento> aDocsToKeep) {

        Log.w( DocumentoDb.class.getName() , "deleteDocsNotOnServer inicio");
        Documento documento;
        int totalBorrados = 0;

        ArrayList<Integer> idDocsLocalOnly = queryDocIds(context);

        for (Documento doc: aDocsToKeep) {

            Integer idInt = doc.getIdInt();
            if (idDocsLocalOnly.contains(idInt)) {

                documento = findDocumento(idInt, context);

                if (documento != null) {

                    if (documento.getEstado() != doc.getEstado()) {
                        FilesManager.deleteFile(documento.getFilePath(gd));
                        totalBorrados++;
                    }

                }

                // Integer.valueOf makes remove(Object) run, which deletes the id by value. Passing
                // a plain int would call remove(int) and delete by list position instead.
                idDocsLocalOnly.remove(Integer.valueOf(doc.getIdInt()));

            }

        }





        // Only ids that no server document matched reach this loop.
        for (Integer idInt: idDocsLocalOnly) {

            documento = findDocumento(idInt, context);
            if (documento != null) {
                FilesManager.deleteFile( documento.getFilePath(gd) );

                // The file path was read above while the row still existed; deleteDocumento now
                // removes the row and its pending signatures.
                deleteDocumento( context, idInt );
                totalBorrados++;
            }

        }

        Log.w( DocumentoDb.class.getName() , "deleteDocsNotOnServer fin");

        return totalBorrados;

    }

    /**
     * Deletes the document row by id_int, then its pending signatures. The returned count covers
     * document rows only, at most one given the primary key, while the signature count is only
     * logged.
     */
    public static int deleteDocumento(Context context, int idDocumento) {

        Log.w( DocumentoDb.class.getName() , "deleteDocumento inicio");

        int borrados = DatabaseHelper.getInstance(context).deleteWhere(getTableName(), "id_int", new String[] {String.valueOf(idDocumento)});
        int firmasBorradas = PendingSignatureStore.deleteByDocument(context, idDocumento);

        Log.w( DocumentoDb.class.getName() , "Borradas " + firmasBorradas + " del doc " + idDocumento);

        return borrados;
    }


    /**
     * With firmados, returns only documents whose estado equals Documento.ESTADO_FIRMADO, otherwise
     * only those whose estado differs. Name and title orders go to SQL; the two estado orders are
     * applied in memory after loading.
     */
    public static ArrayList<Documento> getDocumentosOrdered (Context context, boolean firmados, ListScreenController.SortOrder sortOrder)
    {
        Log.w( DocumentoDb.class.getName() , "getDocumentosPorFirmadoFromBDWithOrder inicio");

        QueryResult res;
        // id_int DESC is the default and stays in place for both estado orders, which the switch
        // does not handle. Those in-memory sorts are stable, so documents that tie on download
        // state keep this id order.
        String orderby = "id_int DESC";

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        ArrayList<String> whereClauses = new ArrayList<String>();
        whereClauses.add("estado");
        String[] whereArgs = { String.valueOf(Documento.ESTADO_FIRMADO) } ;

        if (sortOrder != null) {
            switch (sortOrder) {
                case OrdenacionNombreMenorAMayor:
                    orderby = "nombre_archivo_display ASC";
                    break;
                case OrdenacionNombreMayorAMenor:
                    orderby =  "nombre_archivo_display DESC";
                    break;
                case OrdenacionTitulo1MenorAMayor:
                    orderby = "titulo1 ASC";
                    break;
                case OrdenacionTitulo1MayorAMenor:
                    orderby = "titulo1 DESC";
                    break;
                case OrdenacionTitulo2MenorAMayor:
                    orderby = "titulo2 ASC";
                    break;
                case OrdenacionTitulo2MayorAMenor:
                    orderby = "titulo2 DESC";
                    break;
            }
        }

        // Both branches pass the same estado column and ESTADO_FIRMADO argument, and both pass
        // sortOrder on to the helper; only the helper method and its boolean flag differ.
        if (firmados) {
            res = dbHelper.queryWithOrConditions(getTableName(), whereClauses, orderby, whereArgs, true, sortOrder);
        } else {
            res = dbHelper.queryWithAndConditions(getTableName(), whereClauses, orderby, whereArgs, false, sortOrder);
        }



        Cursor cursor = res.getCursor();
        ArrayList<Documento> docs = new ArrayList<Documento>();
        // moveToFirst returns false for an empty result, so no row is read and an empty list is
        // returned.
        if (cursor.moveToFirst()) {
            do {
                docs.add(docFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        res.close();

        if (sortOrder != null) {
            // Downloaded documents come first: the comparator returns -1 when only the first is
            // downloaded, 1 when only the second is, and 0 when both or neither are. Example: A
            // downloaded and B not gives -1, so A precedes B.
            if (sortOrder == ListScreenController.SortOrder.OrdenacionEstadoMayorAMenor) {
                // getIsDownloaded takes GeneralData, so it is loaded once here and captured by the
                // comparator rather than fetched per comparison.
                GeneralData gd = GeneralData.getGeneralDataFromBD(context);
                Collections.sort(docs, new Comparator<Documento>() {
                    public int compare(Documento o1, Documento o2) {
                        return compareDownloaded(o1, o2);
                    }

                    private int compareDownloaded(Documento d1, Documento d2) {

                        if (d1.getIsDownloaded(gd) && !d2.getIsDownloaded(gd)) {
                            return -1;
                        } else if (d2.getIsDownloaded(gd) && !d1.getIsDownloaded(gd)) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                });
            } else if (sortOrder == ListScreenController.SortOrder.OrdenacionEstadoMenorAMayor) {

                GeneralData gd = GeneralData.getGeneralDataFromBD(context);
                new ConnectionHelper(false);

                // Mirror image of the order above: documents not yet downloaded come first, and
                // ties again keep their query order.
                Collections.sort(docs, new Comparator<Documento>() {
                    public int compare(Documento o1, Documento o2) {
                        return compareDownloaded(o1, o2);
                    }

                    private int compareDownloaded(Documento d1, Documento d2) {

                        if (d2.getIsDownloaded(gd) && !d1.getIsDownloaded(gd)) {
                            return -1;
                        } else if (d1.getIsDownloaded(gd) && !d2.getIsDownloaded(gd)) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }

                });
            }
        }

        Log.w( DocumentoDb.class.getName() , "getDocumentosPorFirmadoFromBDWithOrder fin");

        return docs;

    }

    /**
     * queryDocumentos is an instance method, so a throwaway instance is created to call it. Every
     * row is returned, in the order the helper's plain query gives.
     */
    public static ArrayList<Documento> getAllDocumentos(Context context) {
        Log.w( DocumentoDb.class.getName() , "getDocsFromBD inicio");

        DocumentoDb db = new DocumentoDb();
        return db.queryDocumentos(context);

    }

    /**
     * Matches fileName against nombre_archivo_real exactly as stored. Rows written by insertNewDoc
     * carry the added .pdf suffix, so fileName must include it to match them.
     */
    public static ArrayList<Documento> getDocumentosByRealName(Context context, String fileName) {

        Log.w( DocumentoDb.class.getName() , "getDocumentosPorFirmadoFromBD inicio");

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String[] whereArgs = { String.valueOf(fileName) } ;
        QueryResult res = dbHelper.queryWhere(getTableName(), "nombre_archivo_real",  whereArgs, true);
        Cursor cursor = res.getCursor();
        ArrayList<Documento> docs = new ArrayList<Documento>();
        if (cursor.moveToFirst()) {
            do {
                docs.add(docFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        res.close();

        return docs;
    }

    /**
     * Returns a list even though id_int is the primary key, so it holds zero or one document.
     */
    public static ArrayList<Documento> getDocumentosById(Context context, int id) {

        Log.w( DocumentoDb.class.getName() , "getDocumentosPorFirmadoFromBD inicio");

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String[] whereArgs = { String.valueOf(id) } ;
        QueryResult res = dbHelper.queryWhere(getTableName(), "id_int", whereArgs, true);
        Cursor cursor = res.getCursor();
        ArrayList<Documento> docs = new ArrayList<Documento>();
        if (cursor.moveToFirst()) {
            do {
                docs.add(docFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        res.close();

        return docs;
    }

    /**
     * True when the documentos table holds at least one row.
     */
    public static boolean hasDocumentos(Context context) {
        return DatabaseHelper.tableHasRows(DocumentoDb.getTableName(), context);
    }

    /**
     * A null cursor yields an empty list, and the QueryResult is closed in both cases.
     */
    private ArrayList<Documento> queryDocumentos(Context context) {

        Log.w( DocumentoDb.class.getName() , "getDocumentosFromBD inicio");


        // Get documents from repository
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        QueryResult res = dbHelper.query(getTableName());

        Cursor cursor = res.getCursor();

        ArrayList<Documento> docs = new ArrayList<Documento>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    docs.add(docFromCursor(cursor));
                } while (cursor.moveToNext());
            }
        }

        res.close();

        return docs;

    }

    /**
     * Reads only id_int from a full-table query. deleteDocsNotOnServer uses the result as its
     * working list of local ids and removes matched ones from it.
     */
    private static ArrayList<Integer> queryDocIds(Context context) {

        Log.w( DocumentoDb.class.getName() , "getDocumentosFromBD inicio");


        // Get documents from repository
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        QueryResult res = dbHelper.query(getTableName());

        Cursor cursor = res.getCursor();

        ArrayList<Integer> idArray = new ArrayList<Integer>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    idArray.add( cursor.getInt(cursor.getColumnIndex("id_int")));
                } while (cursor.moveToNext());
            }
        }

        res.close();

        return idArray;

    }

    /**
     * Returns the first row with the given id_int, or null when none exists. An exception while
     * reading is logged and also yields null, and the QueryResult is closed in finally in every
     * case.
     */
    private static Documento findDocumento(int idDoc, Context context) {

        Documento doc = null;

        // Get documents from repository
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String[] whereArgs = { String.valueOf(idDoc) } ;
        QueryResult res = dbHelper.queryWhere(getTableName(), "id_int", whereArgs, true);

        try {
            Cursor cursor = res.getCursor();


            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    doc = docFromCursor(cursor);
                }
            }

        }
        catch (Exception ex) {
            Log.w(DocumentoDb.class.getName(), "Error getDocFromBd " + ex.getMessage());
        }
        finally {
            res.close();
        }


        return doc;

    }


    /**
     * Maps the row the caller has positioned the cursor on to a Documento. Integer flags become
     * true only when exactly 1, so 0 or any other value reads as false.
     */
    private static Documento docFromCursor(Cursor cursor) {

        int id = cursor.getInt(cursor.getColumnIndex("id_int"));
        String t1 = cursor.getString(cursor.getColumnIndex("titulo1"));
        String t2 =  cursor.getString(cursor.getColumnIndex("titulo2"));
        String dispName =  cursor.getString(cursor.getColumnIndex("nombre_archivo_display"));
        String realName =  cursor.getString(cursor.getColumnIndex("nombre_archivo_real"));
        int numFirmas = cursor.getInt(cursor.getColumnIndex("num_firmas"));
        int idTipoDocumento = cursor.getInt(cursor.getColumnIndex("id_tipo_documento"));
        int estado = cursor.getInt(cursor.getColumnIndex("estado"));
        int numFirmaActual = cursor.getInt(cursor.getColumnIndex("num_firma_actual"));
        String tipoDocumento = cursor.getString(cursor.getColumnIndex("tipo_documento"));
        int flujoFirma = cursor.getInt(cursor.getColumnIndex("flujo_firma"));
        int tieneFirmasOnline = cursor.getInt(cursor.getColumnIndex("tiene_firmas_offline"));
        int generadoOffline = cursor.getInt(cursor.getColumnIndex("generado_offline"));



        Documento doc = new Documento();
        doc.setIdInt(id);
        doc.setTitulo1(t1);
        doc.setTitulo2(t2);
        doc.setFileDisplayName(dispName);
        doc.setFileRealName(realName);
        doc.setNumFirmas(numFirmas);
        doc.setIdTipoDocumento(idTipoDocumento);
        doc.setEstado(estado);
        doc.setNumFirmaActual(numFirmaActual);
        doc.setTipoDocumento(tipoDocumento);
        // The stored ordinal indexes FlujoFirma.values(); a value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        doc.setFlujoFirma(Documento.FlujoFirma.values()[flujoFirma]);
        doc.setTieneFirmasOnline(tieneFirmasOnline==1);
        doc.setGeneradoOffline(generadoOffline==1);


        return doc;
    }



    //get sql instruction
    public static String getCreateTableSql()
    {
        // id_int is the primary key, so the replace-based writes overwrite a document with the
        // same id instead of adding a second row. generado_offline defaults to 0 when an insert
        // omits it.
        return "CREATE table " + getTableName()+
                " (id_int integer primary key," +
                "titulo1 text," +
                "titulo2 text," +
                "nombre_archivo_display text," +
                "nombre_archivo_real text," +
                "num_firmas integer," +
                "id_tipo_documento integer, " +
                "estado integer," +
                "num_firma_actual integer, " +
                "tipo_documento string, " +
                "flujo_firma integer, " +
        "tiene_firmas_offline integer, " +
                        "generado_offline integer DEFAULT 0) ";
    }

    //get table name
    public static String getTableName()
    {
        return "documentos";
    }

    /**
     * Writes one new document without the existing-row lookup that saveDocumentos does. The real
     * file name is filenameReal plus .pdf, so abc becomes abc.pdf, and num_firmas and estado come
     * straight from doc. The row goes through replaceAllInTransaction, and the SQLiteDatabase it
     * returns is handed back instead of a success flag.
     */
    public static SQLiteDatabase insertNewDoc (Context context, GeneralData gd, Documento doc, String filenameReal)
    {

        Log.w( DocumentoDb.class.getName() , "getTransactionForNewDoc inicio");

        SQLiteDatabase transaction = null;

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        // Create document collection
        ArrayList<ContentValues> waitListValues = new ArrayList<ContentValues>();

        // Create values of the new document
        ContentValues values = new ContentValues();
        values.put("id_int", doc.getIdInt());
        values.put("titulo1", doc.getTitulo1());
        values.put("titulo2", doc.getTitulo2());
        values.put("nombre_archivo_real", filenameReal + ".pdf");
        values.put("nombre_archivo_display", doc.getFileDisplayName());
        values.put("num_firmas", doc.getNumFirmas());
        values.put("id_tipo_documento", doc.getIdTipoDocumento());
        values.put("estado", doc.getEstado());
        values.put("num_firma_actual",  doc.getNumFirmaActual(context));
        values.put("tipo_documento", doc.getTipoDocumento());
        values.put("flujo_firma", doc.getFlujoFirma().ordinal());
        values.put("tiene_firmas_offline", doc.getTieneFirmasOnline());
        values.put("generado_offline", doc.getGeneradoOffline());

        // Add values to collection
        waitListValues.add(values);

        // Start transaction with New Doc
        transaction = dbHelper.replaceAllInTransaction(getTableName(), waitListValues);

        return transaction;

    }



}
