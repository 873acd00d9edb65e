/*
 * Keeps the three endpoint URLs as a single row in endpoints_sync. saveEndpoints clears the table
 * and inserts the new row, and getEndpoints reads the first row back into an EndPointsEmpresa, or
 * returns null when the table is empty.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mobile.biosign.data.EndPointsEmpresa;

public class EndpointsDb {

    public static String getTableName() {
        return "endpoints_sync";
    }

    public Boolean saveEndpoints(Context context, EndPointsEmpresa ep) {

        ContentValues values = new ContentValues();
        values.put("endpointfirma", ep.getEpFirma());
        values.put("endpointsync", ep.getEpSyncDevices());
        values.put("endpointfirmaelectronica", ep.getEpFirmaElectronica());
        // clearAndInsert replaces any previous row, so the table holds one endpoint set. The
        // columns are declared not null, so a missing endpoint value makes SQLite reject the row.
        Boolean saveSuccessful = DatabaseHelper.getInstance(context).clearAndInsert(this.getTableName(), values);
        return saveSuccessful;

    }

    public static EndPointsEmpresa getEndpoints(Context context) {

        EndpointsDb db = new EndpointsDb();
        return db.queryEndpoints(context);

    }


    private EndPointsEmpresa queryEndpoints(Context context) {

        EndPointsEmpresa ep = null;

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        QueryResult res = dbHelper.query(getTableName());

        Cursor cursor = res.getCursor();


        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String epFirma = cursor.getString(cursor.getColumnIndex("endpointfirma"));
                String epSync = cursor.getString(cursor.getColumnIndex("endpointsync"));
                String epFirmaElectronica = cursor.getString(cursor.getColumnIndex("endpointfirmaelectronica"));
                // The constructor takes the sync endpoint first, then firma, then firma
                // electronica, which is a different order from the columns.
                ep = new EndPointsEmpresa(epSync, epFirma, epFirmaElectronica);
            }
        }

        res.close();

        return ep;
    }



    //get sql instruction
    public static String getCreateTableSql()
    {



        return "create table " + getTableName()+" ( " +
                "endpointfirma text not null, " +
                "endpointsync text not null, " +
                "endpointfirmaelectronica text not null" +
                " )";
    }

}
