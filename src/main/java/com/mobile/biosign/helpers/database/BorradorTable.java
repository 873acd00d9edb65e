/*
 * Maps drafts between Borrador objects and the borradores SQLite table, all through the shared
 * DatabaseHelper instance. Server sync writes batches with insertBorradores.
 * deleteDraftsNotOnServer prunes server-sourced rows, and their files under the drafts directory,
 * whose ids the server no longer lists. The readers getBorradorById, getBorradoresByFileName and
 * queryBorradores each copy the same ten columns into new Borrador objects and then close their
 * QueryResult. getBorradores returns every row with downloaded drafts moved to the front.
 */
package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.mobile.biosign.sync.DraftsResponse;
import com.mobile.biosign.data.Borrador;
import com.mobile.biosign.data.GeneralData;
import com.mobile.biosign.helpers.ConnectionHelper;
import com.mobile.biosign.helpers.FilesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BorradorTable {
	public static String tableName = "borradores";
	/**
	 * The key is the pair (idint, is_from_server), so one idint can hold one server row and one
	 * local row; id_plantilla_origen is 0 when no value is given.
	 */
	public static String createTableSql = "CREATE table " + tableName
			+ " (idint int,nombre_archivo_real text,nombre_archivo_mostrar text,num_firmas int,id_tipo_documento int,estado int,num_firma_actual int,tipo_documento text, is_from_server int,id_plantilla_origen int DEFAULT 0, primary key (idint, is_from_server))";

	public static int deleteDraftsNotOnServer(Context context,
			GeneralData generalData, ArrayList<Borrador> lstServerDrafts) {
		Log.w(TemplateStore.class.getName(), "deleteDocsNotOnServer inicio");
		// Candidates come only from rows flagged as from the server. Each server id is taken out
		// of the list, and the ids left over are stale. Example: local [3, 5, 8] and server [5, 8,
		// 9] leave [3] to delete, and 9 is ignored.
		ArrayList<Integer> localIds = BorradorTable
				.queryServerDraftIds(context);
		for (Borrador serverDraft : lstServerDrafts) {
			// Boxing matters here: remove(Integer) removes the matching value, while remove(int)
			// would remove by index.
			localIds.remove(Integer.valueOf(serverDraft.getIdInt()));
		}
		int count = 0;
		for (Integer localId : localIds) {
			// getBorradorById and deleteBorrador match on idint alone. The first matching row is
			// read whichever flag it has, and every row with that idint is deleted. count grows
			// only for ids whose row was found.
			Borrador localDraft = BorradorTable.getBorradorById(context,
					localId);
			if (localDraft != null) {
				// The file path is getDraftsDirPath and the stored real file name joined with no
				// separator added.
				FilesManager.deleteFile(FilesManager
						.getDraftsDirPath(generalData)
						+ localDraft.getNombreArchivoReal());
				BorradorTable.deleteBorrador(context, localId);
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns null when no row has this idint. With two rows for the id, only the first row the
	 * cursor gives is read, and its idint is set from the argument.
	 */
	public static Borrador getBorradorById(Context context, int idInt) {
		DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
		String[] whereValues = { String.valueOf(idInt) };
		QueryResult result = dbhelper.queryWhere(tableName, "idint",
				whereValues, true);
		Cursor cursor = result.getCursor();
		Borrador borrador = null;
		if (cursor.moveToFirst()) {
			borrador = new Borrador();
			String nombre_archivo_real = cursor.getString(cursor
					.getColumnIndex("nombre_archivo_real"));
			String nombre_archivo_mostrar = cursor.getString(cursor
					.getColumnIndex("nombre_archivo_mostrar"));
			int num_firmas = cursor.getInt(cursor.getColumnIndex("num_firmas"));
			int id_tipo_documento = cursor.getInt(cursor
					.getColumnIndex("id_tipo_documento"));
			int estado = cursor.getInt(cursor.getColumnIndex("estado"));
			int num_firma_actual = cursor.getInt(cursor
					.getColumnIndex("num_firma_actual"));
			String tipo_documento = cursor.getString(cursor
					.getColumnIndex("tipo_documento"));
			// is_from_server is stored as an int and turned back into a Boolean by intToBool.
			Boolean isFromServer = DatabaseHelper.intToBool(
					cursor.getInt(cursor.getColumnIndex("is_from_server")));
			int idPlantillaOrigen = cursor.getInt(cursor
					.getColumnIndex("id_plantilla_origen"));
			borrador.setIdInt(idInt);
			borrador.setNombreArchivoDisplay(nombre_archivo_mostrar);
			borrador.setNombreArchivoReal(nombre_archivo_real);
			borrador.setNumFirmas(num_firmas);
			borrador.setIdTipoDocumento(id_tipo_documento);
			borrador.setEstado(estado);
			borrador.setNumFirmaActual(num_firma_actual);
			borrador.setTipoDocumento(tipo_documento);
			borrador.setIsFromServer(isFromServer);
			borrador.setIdPlantilla(idPlantillaOrigen);
		}
		result.close();
		return borrador;
	}

	/**
	 * Uses no instance state. nombre_archivo_real is left out of the values when the server sends
	 * it null or empty. Returns whatever replaceAll returns for the whole batch.
	 */
	public long insertBorradores(Context context, DraftsResponse dresults) {
		Log.w(BorradorTable.class.getName(), "updateBorradores inicio");
		ArrayList<Borrador> serverBorradores = dresults.getDrafts();
		ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
		// One ContentValues is built per server draft, and all of them go to replaceAll in a
		// single call.
		for (Borrador serverBorrador : serverBorradores) {
			ContentValues values = new ContentValues();
			values.put("idint", serverBorrador.getIdInt());
			if (serverBorrador.getNombreArchivoReal() != null
					&& !serverBorrador.getNombreArchivoReal().equals("")) {
				values.put("nombre_archivo_real",
						serverBorrador.getNombreArchivoReal());
			}
			values.put("nombre_archivo_mostrar",
					serverBorrador.getNombreArchivoDisplay());
			values.put("num_firmas", serverBorrador.getNumFirmas());
			values.put("id_tipo_documento",
					serverBorrador.getIdTipoDocumento());
			values.put("estado", serverBorrador.getEstado());
			values.put("num_firma_actual",
					serverBorrador.getNumFirmaActual());
			values.put("tipo_documento", serverBorrador.getTipoDocumento());
			values.put("is_from_server",
					serverBorrador.getIsFromServer());
			values.put("id_plantilla_origen",
					serverBorrador.getIdPlantilla());
			valueList.add(values);
		}

		long ret = DatabaseHelper.getInstance(context)
				.replaceAll(tableName, valueList);

		return ret;
	}

	/**
	 * Writes one draft through replaceAll and returns its result. Needs no instance state, like
	 * insertBorradores.
	 */
	public long insertBorrador(Context context, Borrador borrador,
			GeneralData generalData) {
		Log.w(BorradorTable.class.getName(), "updateBorrador inicio");
		ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
		ContentValues values = new ContentValues();
		values.put("idint", borrador.getIdInt());
		// Unlike insertBorradores, a failure to resolve the draft's file, from any exception in
		// getFichero or getName, still writes the column, as an empty string.
		try {
			values.put("nombre_archivo_real", borrador
					.getFichero(context, generalData).getName());
		} catch (Exception e) {
			values.put("nombre_archivo_real", "");
		}
		values.put("nombre_archivo_mostrar", borrador.getNombreArchivoDisplay());
		values.put("num_firmas", borrador.getNumFirmas());
		values.put("id_tipo_documento", borrador.getIdTipoDocumento());
		values.put("estado", borrador.getEstado());
		values.put("num_firma_actual", borrador.getNumFirmaActual());
		values.put("tipo_documento", borrador.getTipoDocumento());
		values.put("is_from_server", borrador.getIsFromServer());
		values.put("id_plantilla_origen", borrador.getIdPlantilla());
		valueList.add(values);
		return DatabaseHelper.getInstance(context).replaceAll(tableName,
				valueList);
	}

	public static ArrayList<Borrador> getBorradores(final Context context) {
		Log.w(BorradorTable.class.getName(), "getBorradoresFromBD inicio");
		// A BorradorTable is created only to reach the instance reader queryBorradores.
		BorradorTable table = new BorradorTable();
		ArrayList<Borrador> localBorradores = table.queryBorradores(context);

		final GeneralData generalData = GeneralData
				.getGeneralDataFromBD(context);
		new ConnectionHelper(false);
		// Los borradores descargados van primero
		Collections.sort(localBorradores, new Comparator<Borrador>() {
			@Override
			public int compare(Borrador b1, Borrador b2) {
				if (b1.getIsDownloaded(generalData) && !b2.getIsDownloaded(generalData)) {
					return -1;
				} else if (b2.getIsDownloaded(generalData) && !b1.getIsDownloaded(generalData)) {
					return 1;
				}
				return 0;
			}
		});

		return localBorradores;
	}

	public static ArrayList<Borrador> getBorradoresByFileName(Context context,
			String fileName) {
		DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
		// String.valueOf turns a null fileName into the text null, which is then matched
		// literally.
		String[] whereValues = { String.valueOf(fileName) };
		QueryResult result = dbhelper.queryWhere(tableName,
				"nombre_archivo_real", whereValues, true);
		Cursor cursor = result.getCursor();
		ArrayList<Borrador> lstBorr = new ArrayList<Borrador>();
		if (cursor.moveToFirst()) {
			do {
				// Unlike getBorradorById, idint is read from each row here, because the filter is
				// the file name.
				int idInt = cursor.getInt(cursor.getColumnIndex("idint"));
				Borrador borrador = new Borrador();
				String nombre_archivo_real = cursor.getString(cursor
						.getColumnIndex("nombre_archivo_real"));
				String nombre_archivo_mostrar = cursor.getString(cursor
						.getColumnIndex("nombre_archivo_mostrar"));
				int num_firmas = cursor.getInt(cursor
						.getColumnIndex("num_firmas"));
				int id_tipo_documento = cursor.getInt(cursor
						.getColumnIndex("id_tipo_documento"));
				int estado = cursor.getInt(cursor.getColumnIndex("estado"));
				int num_firma_actual = cursor.getInt(cursor
						.getColumnIndex("num_firma_actual"));
				String tipo_documento = cursor.getString(cursor
						.getColumnIndex("tipo_documento"));
				Boolean isFromServer = DatabaseHelper.intToBool(
						cursor.getInt(cursor.getColumnIndex("is_from_server")));
				int idPlantillaOrigen = cursor.getInt(cursor
						.getColumnIndex("id_plantilla_origen"));
				borrador.setIdInt(idInt);
				borrador.setNombreArchivoDisplay(nombre_archivo_mostrar);
				borrador.setNombreArchivoReal(nombre_archivo_real);
				borrador.setNumFirmas(num_firmas);
				borrador.setIdTipoDocumento(id_tipo_documento);
				borrador.setEstado(estado);
				borrador.setNumFirmaActual(num_firma_actual);
				borrador.setTipoDocumento(tipo_documento);
				borrador.setIsFromServer(isFromServer);
				borrador.setIdPlantilla(idPlantillaOrigen);
				lstBorr.add(borrador);
			} while (cursor.moveToNext());
		}
		result.close();
		return lstBorr;
	}

	/**
	 * Matches idint only, so both the server row and the local row with that id are deleted;
	 * returns deleteWhere's result.
	 */
	public static int deleteBorrador(Context context, int idint) {
		Log.w(BorradorTable.class.getName(), "deleteBorrador inicio");

		DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
		String[] whereValues = { String.valueOf(idint) };
		return dbhelper.deleteWhere(tableName, "idint", whereValues);
	}

	public static String getTableName() {
		return tableName;
	}

	public static String getCreateTableSql() {
		return createTableSql;
	}

	public static boolean clearTable(Context context) {
		return DatabaseHelper.getInstance(context).clearTable(getTableName());
	}

	/**
	 * Reads every row, unfiltered, in the order the query returns them; an empty table gives an
	 * empty list.
	 */
	private ArrayList<Borrador> queryBorradores(Context context) {
		Log.w(BorradorTable.class.getName(), "getDraftsFromBD inicio");
		QueryResult result = DatabaseHelper.getInstance(context).query(tableName);
		Cursor cursor = result.getCursor();

		ArrayList<Borrador> lstBorr = new ArrayList<Borrador>();
		if (cursor.moveToFirst()) {
			do {
				int idInt = cursor.getInt(cursor.getColumnIndex("idint"));
				String nombre_archivo_real = cursor.getString(cursor
						.getColumnIndex("nombre_archivo_real"));
				String nombre_archivo_mostrar = cursor.getString(cursor
						.getColumnIndex("nombre_archivo_mostrar"));
				int num_firmas = cursor.getInt(cursor
						.getColumnIndex("num_firmas"));
				int id_tipo_documento = cursor.getInt(cursor
						.getColumnIndex("id_tipo_documento"));
				int estado = cursor.getInt(cursor.getColumnIndex("estado"));
				int num_firma_actual = cursor.getInt(cursor
						.getColumnIndex("num_firma_actual"));
				String tipo_documento = cursor.getString(cursor
						.getColumnIndex("tipo_documento"));
				Boolean isFromServer = DatabaseHelper.intToBool(
						cursor.getInt(cursor.getColumnIndex("is_from_server")));
				int idPlantillaOrigen = cursor.getInt(cursor
						.getColumnIndex("id_plantilla_origen"));

				Borrador borrador = new Borrador();
				borrador.setIdInt(idInt);
				borrador.setNombreArchivoDisplay(nombre_archivo_mostrar);
				borrador.setNombreArchivoReal(nombre_archivo_real);
				borrador.setNumFirmas(num_firmas);
				borrador.setIdTipoDocumento(id_tipo_documento);
				borrador.setEstado(estado);
				borrador.setNumFirmaActual(num_firma_actual);
				borrador.setTipoDocumento(tipo_documento);
				borrador.setIsFromServer(isFromServer);
				borrador.setIdPlantilla(idPlantillaOrigen);

				lstBorr.add(borrador);
			} while (cursor.moveToNext());
		}
		result.close();
		return lstBorr;
	}

	private static ArrayList<Integer> queryServerDraftIds(Context context) {
		Log.w(DocumentoDb.class.getName(), "getIdsFromBD inicio");
		DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
		// Filters on is_from_server equal to 1, the value stored for true.
		String[] whereValues = { "1" };
		ArrayList<String> whereCols = new ArrayList<String>();
		whereCols.add("is_from_server");
		QueryResult result = dbhelper.queryAllEqual(tableName, whereCols, whereValues);
		Cursor cursor = result.getCursor();
		ArrayList<Integer> ret = new ArrayList<Integer>();
		// A null cursor is treated as having no rows.
		if (cursor != null && cursor.moveToFirst()) {
			do {
				ret.add(Integer.valueOf(cursor.getInt(cursor
						.getColumnIndex("idint"))));
			} while (cursor.moveToNext());
		}
		result.close();
		return ret;
	}
}
