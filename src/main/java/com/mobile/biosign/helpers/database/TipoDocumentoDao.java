/*
 * Stores document types in one table, with a row for each pair of document type and signature
 * type, keyed on IdTipoDocumento plus Codigo. saveTiposDocumento flattens each type's signature
 * list into rows, empties the table with clearTable, then writes every row through
 * DatabaseHelper.replaceAll. The clear and the write are separate database operations.
 * findTipoDocumento reads all rows for one id and folds them back into a single TipoDocumento.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mobile.biosign.data.TipoDocumento;
import com.mobile.biosign.data.TipoFirma;
import com.mobile.biosign.sync.DocumentTypesResponse;

import java.util.ArrayList;

public class TipoDocumentoDao {

	// Nombre de la tabla
	private static String TABLE_NAME = "tipos_documento";

	// esquema
	private static String CREATE_SQL = "create table " + TABLE_NAME + " ( "
			+ "IdTipoDocumento integer not null, "
			+ "NombreTipoDocumento text not null, "
			+ "NumFirmas int not null, "
			+ "Codigo int not null, "
			+ "Texto text not null, "
			+ "ModoFirma int not null, "
			+ "primary key (IdTipoDocumento, Codigo))";

	/**
	 * Returns null when no row matches. Name, signature count and mode are repeated on every row,
	 * so the values from the last row are used. For example, two rows for id 5 with codes 1 and 2
	 * give one TipoDocumento holding two TipoFirma.
	 */
	public static TipoDocumento findTipoDocumento(int idTipoDocumento, Context con) {

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(con);
		QueryResult resultSet = null;
		String[] whereArgs = new String[1];
		whereArgs[0] = String.valueOf(idTipoDocumento);
		resultSet = dbHelper.queryWhere(TipoDocumentoDao.getTableName(),"IdTipoDocumento", whereArgs, true);

		TipoDocumento documento = null;
		ArrayList<TipoFirma> tipoFirma = new ArrayList<TipoFirma>();

		Cursor cursor = null;

		try {
			cursor = resultSet.getCursor();
			if (cursor != null && cursor.moveToFirst()) {
				int idTipoDoc = -1;
				String nombreTipoDoc = "";
				int numFirmas = 1;
				int modoFirma = 0;
				do {
					// Cada fila aporta un tipo de firma del mismo tipo de documento
					idTipoDoc = cursor.getInt(cursor.getColumnIndex("IdTipoDocumento"));
					nombreTipoDoc = cursor.getString(cursor.getColumnIndex("NombreTipoDocumento"));
					numFirmas = cursor.getInt(cursor.getColumnIndex("NumFirmas"));
					modoFirma = cursor.getInt(cursor.getColumnIndex("ModoFirma"));

					String codigo = cursor.getString(cursor.getColumnIndex("Codigo"));
					String texto = cursor.getString(cursor.getColumnIndex("Texto"));

					tipoFirma.add(new TipoFirma(codigo, texto));

				} while (cursor.moveToNext());

				if (idTipoDoc != -1) {
					documento = new TipoDocumento(idTipoDoc, nombreTipoDoc, numFirmas, modoFirma, tipoFirma);
				}
			}

		} catch (Exception ex) {
			Log.w(DocumentoDb.class.getName(), "Error getDocFromBd " + ex.getMessage());
		} finally {
			// Closing the QueryResult releases both the cursor and the database that queryWhere
			// opened. queryWhere always returns a QueryResult, even when the query failed.
			resultSet.close();
		}

		return documento;
	}

	public static String getTableName() {
		return TABLE_NAME;
	}

	public static String getCreateSql() {
		return CREATE_SQL;
	}

	/**
	 * Returns false when replaceAll reports -1. That also happens when there are no rows to write,
	 * for example when no type has a signature type, and by then the table has already been
	 * emptied.
	 */
	public boolean saveTiposDocumento(Context context, DocumentTypesResponse tiposDocumento) {
		// Preparo la lista de elementos a insertar
		ArrayList<ContentValues> itemValues = new ArrayList<ContentValues>();

		for (TipoDocumento tipo : tiposDocumento.getDocumentTypes()) {

			for(TipoFirma firma: tipo.getTiposFirma()) {

				ContentValues cv = new ContentValues();
				cv.put("IdTipoDocumento", tipo.getIdTipoDocumento());
				cv.put("NombreTipoDocumento", tipo.getNombreTipoDocumento());
				cv.put("NumFirmas", tipo.getNumFirmas());
				cv.put("Codigo", firma.getCodigo());
				cv.put("Texto", firma.getTexto());
				// The mode is stored as its enum ordinal, so reordering the enum constants changes
				// what rows already saved mean.
				cv.put("ModoFirma", tipo.getModoFirma().ordinal());

				itemValues.add(cv);				
			}
		}

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		dbHelper.clearTable(TipoDocumentoDao.getTableName());
		long rowId = dbHelper.replaceAll(TipoDocumentoDao.getTableName(), itemValues);

		return rowId != -1;

	}
}
