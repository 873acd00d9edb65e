/*
 * Reads, inserts and deletes access records in the accesos SQLite table through the shared
 * DatabaseHelper instance. insertAcceso first looks up the referenced document through DocumentoDb
 * and writes a row only for a document that exists and was not generated offline. getAccesos maps
 * every row to an Acceso and closes the QueryResult, which closes the cursor and database
 * together, before returning.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mobile.biosign.data.Acceso;
import com.mobile.biosign.data.Documento;

import java.util.ArrayList;
import java.util.Date;

public class AccesoTable {
	private static String tableName = "accesos";
	/**
	 * id_acceso is an INTEGER PRIMARY KEY, so SQLite fills it in when an insert leaves it out, as
	 * insertAcceso does.
	 */
	private static final String createTableSql = "create table "
			+ tableName
			+ " ( id_acceso integer primary key, hora_acceso text not null, id_empresa text not null, id_usuario text not null, id_documento text not null);";

	public static int deleteAccesoById(Context context, int idint) {
		Log.w(AccesoTable.class.getName(), "deleteAcceso inicio");
		DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
		String[] whereValues = { String.valueOf(idint) };
		return dbhelper.deleteWhere(tableName, "id_acceso", whereValues);
	}

	public static String getTableName() {
		return tableName;
	}

	public static ArrayList<Acceso> getAccesos(Context context) {
		Log.w(AccesoTable.class.getName(), "getAccesosFromBD inicio");
		AccesoTable table = new AccesoTable();
		return table.queryAccesos(context);
	}

	public static boolean insertAcceso(Context context, Acceso acceso) {
		Log.w(AccesoTable.class.getName(), "updateData inicio");
		Documento doc;
		try {
			// Any failure here, such as a non-numeric id or an empty result list at get(0), leaves
			// doc null, so nothing is written and false is returned.
			doc = DocumentoDb
					.getDocumentosById(context,
							Integer.valueOf(acceso.getIdDocumento())).get(0);
		} catch (Exception e) {
			e.getMessage();
			doc = null;
		}
		long ret = -1;
		if (doc != null && !doc.getGeneradoOffline()) {
			ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
			ContentValues values = new ContentValues();
			// hora_acceso stores the Date.toString text of the device's current local time, rather
			// than any time carried in acceso.
			values.put("hora_acceso", new Date().toString());
			values.put("id_empresa", acceso.getIdEmpresa());
			values.put("id_usuario", acceso.getIdUsuario());
			values.put("id_documento", acceso.getIdDocumento());
			valueList.add(values);

			ret = DatabaseHelper.getInstance(context).replaceAll(tableName,
					valueList);
		}
		// True only when replaceAll did not report -1.
		return ret != -1;
	}

	public static String getCreateTableSql() {
		return createTableSql;
	}

	private ArrayList<Acceso> queryAccesos(Context context) {
		Log.w(AccesoTable.class.getName(), "getAccesosFicherosFromBD inicio");

		QueryResult result = DatabaseHelper.getInstance(context).query(tableName);
		Cursor cursor = result.getCursor();

		ArrayList<Acceso> accesos = new ArrayList<Acceso>();
		// An empty table leaves moveToFirst false and yields an empty list.
		if (cursor.moveToFirst()) {
			do {
				String idAcceso = cursor.getString(cursor
						.getColumnIndex("id_acceso"));
				String horaAcceso = cursor.getString(cursor
						.getColumnIndex("hora_acceso"));
				String idEmpresa = cursor.getString(cursor
						.getColumnIndex("id_empresa"));
				String idUsuario = cursor.getString(cursor
						.getColumnIndex("id_usuario"));
				String idDocumento = cursor.getString(cursor
						.getColumnIndex("id_documento"));

				Acceso acceso = new Acceso(idAcceso, horaAcceso, idEmpresa,
						idUsuario, idDocumento);

				accesos.add(acceso);
			} while (cursor.moveToNext());
		}
	
		result.close();
		
		return accesos;
	}
}
