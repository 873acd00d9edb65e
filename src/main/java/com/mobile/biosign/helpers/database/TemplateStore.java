/*
 * Keeps the local list of signature templates in the plantillas table. saveTemplates writes a
 * TemplatesResponse into the table, and deleteTemplatesNotOnServer removes the rows and files of
 * stored templates whose ids are absent from a given list. The readers rebuild Plantilla objects
 * from cursor rows, parsing fechaact as a long. getAllTemplates orders its result so templates for
 * which isDescargada is true come first.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.data.Plantilla;
import com.mobile.biosign.helpers.ConnectionHelper;
import com.mobile.biosign.helpers.FilesManager;
import com.mobile.biosign.sync.TemplatesResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TemplateStore {
    // Column names
    private static String idColumn = "id";
    private static String nombreColumn = "nombre";
    private static String filenameColumn = "filename";
    private static String idTipoFirmaColumn = "idtipofirma";
    private static String fechaActColumn = "fechaact";
    /**
     * Built when the class initializes, so it must stay declared after the column-name fields;
     * moved above them, those fields would still be null and the SQL would contain "null" as
     * column names. id is an integer primary key, so SQLite uses it as the rowid.
     */
    private static final String createSql = "CREATE table " + getTableName() + " (" +
            idColumn + " integer primary key," +
            nombreColumn + " text," +
            filenameColumn + " text," +
            idTipoFirmaColumn + " int," +
            fechaActColumn + " INTEGER)";

    /**
     * Starts from every id in the table, strikes out each id present in templates, and deletes
     * what is left, removing the template file under getTemplatesDirPath before the row. For local
     * ids 1, 2, 3 and templates holding id 2, templates 1 and 3 are deleted and 2 is returned. Ids
     * whose row getTemplateById cannot read are skipped and not counted.
     */
    public static int deleteTemplatesNotOnServer(Context context, GeneralData generalData, ArrayList<Plantilla> templates) {
        Log.w(TemplateStore.class.getName(), "deleteDocsNotOnServer inicio");
        int records = 0;

        ArrayList<Integer> templateIds = TemplateStore.getTemplateIds(context);

        // Sacamos los que si hay en el servidor
        for (Plantilla plantilla : templates) {
            // Boxing picks remove(Object), which removes the matching id; a bare int would call
            // remove(int) and drop the element at that index instead.
            templateIds.remove(Integer.valueOf(plantilla.getId()));
        }

        // Borramos los que no están en el servidor
        for (int id : templateIds) {
            Plantilla tpl = TemplateStore.getTemplateById(id, context);
            if (tpl != null) {
                FilesManager.deleteFile(FilesManager.getTemplatesDirPath(generalData) + tpl.getFilename());
                TemplateStore.deleteTemplate(context, Integer.toString(id));
                records++;
            }
        }

        return records;
    }

    /**
     * Deletes the row whose id equals idplantilla and returns deleteWhere's result.
     */
    public static int deleteTemplate(Context context, String idplantilla) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String [] whereArgs = {String.valueOf(idplantilla)};
        return dbHelper.deleteWhere(getTableName(), idColumn, whereArgs);
    }

    /**
     * Returns null when no row matches or when reading fails, for instance when fechaact is null
     * or not numeric and Long.parseLong throws; the finally block closes the result in every case.
     */
    private static Plantilla getTemplateById(int id, Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String [] whereArgs = {String.valueOf(id)};
        QueryResult result = dbHelper.queryWhere(getTableName(), idColumn, whereArgs, true);

        Plantilla tpl = null;

        try {
            Cursor cursor = result.getCursor();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String idPlantilla = cursor.getString(cursor.getColumnIndex(idColumn));
                    String nombrePlantilla = cursor.getString(cursor.getColumnIndex(nombreColumn));
                    String filename = cursor.getString(cursor.getColumnIndex(filenameColumn));
                    String idTipoFirma = cursor.getString(cursor.getColumnIndex(idTipoFirmaColumn));
                    String fechaActString = cursor.getString(cursor.getColumnIndex(fechaActColumn));
                    long fechaAct = Long.parseLong(fechaActString);

                    tpl = new Plantilla(idPlantilla, nombrePlantilla, filename, idTipoFirma, fechaAct);
                }
            }
        } catch (Exception er) {
            Log.w(DocumentoDb.class.getName(), "Error getDocFromBd " + er.getMessage());
        } finally {
            result.close();
        }

        return tpl;
    }

    public static String getTableName() {
        return "plantillas";
    }
    public static boolean clearTable(Context context) {
        return DatabaseHelper.getInstance(context).clearTable(getTableName());
    }

    public static String getCreateTableSql() {
        return createSql;
    }

    /**
     * Creates an instance only to reach the instance method loadTemplatesSorted.
     */
    public static ArrayList<Plantilla> getAllTemplates(Context context) {
        TemplateStore templateStore = new TemplateStore();
        return templateStore.loadTemplatesSorted(context);
    }

    /**
     * Returns every template stored under the given filename, or an empty list. Unlike
     * getTemplateById, a fechaact that Long.parseLong cannot read throws out of this method
     * instead of being logged.
     */
    public static ArrayList<Plantilla> getTemplatesByFilename(Context context, String filename) {
        Log.w(BorradorTable.class.getName(), "getTemplateByFilename inicio");

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        String [] whereArgs = {String.valueOf(filename)};
        QueryResult result = dbHelper.queryWhere(getTableName(), filenameColumn, whereArgs, true);
        Cursor cursor = result.getCursor();
        ArrayList<Plantilla> plantillas = new ArrayList<>();
        // nos aseguramos de que existe al menos un registro
        if (cursor.moveToFirst()) {
            String idPlantilla;
            String nombrePlantilla;
            String filenameTemplate;
            String idTipoFirma;
            String fechaActString;
            long fechaAct;
            do {
                idPlantilla = cursor.getString(cursor.getColumnIndex(idColumn));
                nombrePlantilla = cursor.getString(cursor.getColumnIndex(nombreColumn));
                filenameTemplate = cursor.getString(cursor.getColumnIndex(filenameColumn));
                idTipoFirma = cursor.getString(cursor.getColumnIndex(idTipoFirmaColumn));
                fechaActString = cursor.getString(cursor.getColumnIndex(fechaActColumn));
                fechaAct = Long.parseLong(fechaActString);

                // Añadimos el registro a la lista de registros
                plantillas.add(new Plantilla(idPlantilla, nombrePlantilla, filenameTemplate, idTipoFirma, fechaAct));
            } while(cursor.moveToNext());
        }
        result.close();

        return plantillas;
    }

    /**
     * Reads all rows, then sorts so templates for which isDescargada returns true precede the
     * rest.
     */
    private ArrayList<Plantilla> loadTemplatesSorted(Context context) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        QueryResult result = dbHelper.query(getTableName());
        Cursor cursor = result.getCursor();
        ArrayList<Plantilla> plantillas = new ArrayList<>();

        // nos aseguramos de que existe al menos un registro
        if (cursor.moveToFirst()) {
            String idPlantilla;
            String nombrePlantilla;
            String filenameTemplate;
            String idTipoFirma;
            String fechaActString;
            long fechaAct;
            do {
                idPlantilla = cursor.getString(cursor.getColumnIndex(idColumn));
                nombrePlantilla = cursor.getString(cursor.getColumnIndex(nombreColumn));
                filenameTemplate = cursor.getString(cursor.getColumnIndex(filenameColumn));
                idTipoFirma = cursor.getString(cursor.getColumnIndex(idTipoFirmaColumn));
                fechaActString = cursor.getString(cursor.getColumnIndex(fechaActColumn));
                fechaAct = Long.parseLong(fechaActString);

                // Añadimos el registro a la lista de registros
                plantillas.add(new Plantilla(idPlantilla, nombrePlantilla, filenameTemplate, idTipoFirma, fechaAct));
            } while(cursor.moveToNext());
        }
        result.close();

        // Final so the anonymous comparator can capture it; it is loaded once rather than per
        // comparison.
        final GeneralData generalData = GeneralData.getGeneralDataFromBD(context);
        new ConnectionHelper(false);
        // Downloaded templates go first
        Collections.sort(plantillas, new Comparator<Plantilla>() {
            @Override
            public int compare(Plantilla lhs, Plantilla rhs) {
                int result = 0;

                if (lhs.isDescargada(generalData) && !rhs.isDescargada(generalData)) {
                    result = -1;
                } else if (rhs.isDescargada(generalData) && !lhs.isDescargada(generalData)) {
                    result = 1;
                }

                return result;
            }
        });

        return plantillas;
    }


    /**
     * Collects the id of every row, or an empty list when the cursor is null or the table is
     * empty; deleteTemplatesNotOnServer edits this list in place.
     */
    private static ArrayList<Integer> getTemplateIds(Context context) {
        Log.w(DocumentoDb.class.getName(), "getIdsFromBD inicio");

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        QueryResult result = dbHelper.query(getTableName());
        Cursor cursor = result.getCursor();
        ArrayList<Integer> ids = new ArrayList<>();
        // nos aseguramos de que existe al menos un registro
        if (cursor != null) {
            if (cursor.moveToFirst()) { // dejamos cursor en primera posición
                do {
                    int id = cursor.getInt(cursor.getColumnIndex(idColumn));
                    ids.add(id);
                } while (cursor.moveToNext());
            }
        }

        result.close();

        return ids;
    }

    /**
     * Builds one row per template in the response and writes them all with a single replaceAll
     * call; returns false only when replaceAll returns -1. fechaact receives getSFechaAct's value,
     * which the readers later parse with Long.parseLong.
     */
    public boolean saveTemplates(Context context, TemplatesResponse response) {
        boolean result = true;
        ArrayList<Plantilla> data = response.getTemplates();
        ArrayList<ContentValues> records = new ArrayList<>();

        for (Plantilla tplt : data) {
            ContentValues registro = new ContentValues();
            registro.put(idColumn, tplt.getId());
            registro.put(nombreColumn, tplt.getNombre());
            registro.put(filenameColumn, tplt.getFilename());
            registro.put(idTipoFirmaColumn, tplt.getIdTipoFirma());
            registro.put(fechaActColumn, tplt.getSFechaAct());

            records.add(registro);
        }


        long updateAll = DatabaseHelper.getInstance(context).replaceAll(getTableName(), records);
        result = (updateAll != -1);
        return result;
    }

}
