/*
 * Stores the company settings as a single row in datos_empresa. saveGeneralData clears the table
 * and inserts the current values, and getGeneralData rebuilds a GeneralData from the first row, or
 * returns null when none is stored. Flags are read back from integer columns through intToBool.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mobile.biosign.data.GeneralData;

public class GeneralDataDb {

    public static String tableName = "datos_empresa";
    /**
     * Static fields initialise in textual order, and tableName is not a compile-time constant. It
     * must therefore stay declared above this line, or this statement would be built with null as
     * the table name. Reassigning tableName later does not change this string.
     */
    private static String createTableSql = "create table " + tableName + " ( idempresa int primary key, nombre text not null, titulo1 text, titulo2 text, tieneplantillas int, tienelocalizacion int, colorcorporativo text, imagenlogo text, permiteOffline int )";

    public static String getTableName() {
        return tableName;
    }

    public static String getCreateTableSql() {
        return createTableSql;
    }

    public static Boolean saveGeneralData(Context context, GeneralData gd) {

        // Create values of the company data
        ContentValues values = new ContentValues();
        values.put("idempresa", gd.getIdEmpresa());
        values.put("nombre", gd.getNombre());
        values.put("titulo1",gd.getTitulo1());
        values.put("titulo2", gd.getTitulo2());
        values.put("tieneplantillas", DatabaseHelper.boolToInt(gd.getTienePlantillas()));// 0 false-1 true
        values.put("tienelocalizacion", DatabaseHelper.boolToInt(gd.getTieneLocalizacion())); // 0 false-1 true
        values.put("colorcorporativo", gd.getColorCorporativo());
        values.put("imagenlogo", gd.getImagenLogoAsString());
        values.put("permiteOffline", gd.getPermiteOffline());

        // clearAndInsert removes any earlier row, so only the latest company data is kept.
        Boolean saveSuccessful = DatabaseHelper.getInstance(context).clearAndInsert(tableName, values);

        return saveSuccessful;

    }

    /**
     * Unlike the static save, this is an instance method, so callers need a GeneralDataDb object.
     * Only the first row is read, which after clearAndInsert is the only one.
     */
    public GeneralData getGeneralData(Context context) {

        GeneralData gd = null;

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        QueryResult res = dbHelper.query(getTableName());

        Cursor cursor = res.getCursor();


        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int idempresa = cursor.getInt(cursor.getColumnIndex("idempresa"));
                String nombre = cursor.getString(cursor.getColumnIndex("nombre"));
                String titulo1 = cursor.getString(cursor.getColumnIndex("titulo1"));
                String titulo2 = cursor.getString(cursor.getColumnIndex("titulo2"));
                Boolean tieneplantillas = DatabaseHelper.intToBool(cursor.getInt(cursor.getColumnIndex("tieneplantillas")));
                Boolean tienelocalizacion = DatabaseHelper.intToBool(cursor.getInt(cursor.getColumnIndex("tienelocalizacion")));
                String colorcorporativo = cursor.getString(cursor.getColumnIndex("colorcorporativo"));
                String imagenlogo = cursor.getString(cursor.getColumnIndex("imagenlogo"));
                Boolean permiteOffline = DatabaseHelper.intToBool(cursor.getInt(cursor.getColumnIndex("permiteOffline")));
                gd = new GeneralData(idempresa, nombre, titulo1, titulo2, tieneplantillas, tienelocalizacion, colorcorporativo, imagenlogo, permiteOffline);

            }
        }

        res.close();

        return gd;

    }

}
