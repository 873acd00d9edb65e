package com.mobile.biosign.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.mobile.biosign.helpers.ListScreenController.SortOrder;

import java.util.ArrayList;

/**
 * Helper de acceso a la BD
 * 
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored version on the next
	 * open, so the version checks there must cover every step up to this number.
	 */
	private static int DB_VERSION = 86;
	private static String DB_NAME = "3GMS_DB";
	private DatabaseSchema schema = null;
	
	private final Context context;

	/**
	 * The name and version arguments are ignored; the helper always opens DB_NAME at DB_VERSION.
	 */
	private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, DB_NAME, factory, DB_VERSION);
		this.context = context;
	}

	
	/**
	 * Transforma un Boolean a int (1 / 0)
	 * 
	 * @param bool
	 *            true/false
	 * 
	 * @return 1/0
	 */
	public static int boolToInt(Boolean bool) {
		// Unboxing means a null argument throws NullPointerException instead of returning 0.
		if (bool) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Obtiene el helper de la BD
	 * 
	 * @param con
	 *            contexto de la app
	 * 
	 * @return el Helper de la BD
	 */
	public static DatabaseHelper getInstance(Context con) {
		// Each call builds a new helper. Write and delete methods close the database themselves,
		// while query methods hand it to the caller inside a QueryResult.
		return new DatabaseHelper(con, DB_NAME, null, DB_VERSION);
	}

	private DatabaseSchema getSchema() {
		
		if(schema != null) {
			return schema;
		}
		
		return  new DatabaseSchema();
	}


	/**
	 * Transforma un int (1 / 0) a Boolean
	 * 
	 * @param numero 1/0
	 * 
	 * @return true/false
	 */
	public static Boolean intToBool(int numero) {
		// Only 1 maps to true, so 0, 2 and the -1 default of columns added in onUpgrade all read
		// as false.
		if (numero == 1)
			return true;
		else
			return false;
	}

	/**
	 * Verifica si una tabla tiene datos */
	public static Boolean tableHasRows(String tableName, Context con) {
		Boolean tieneRegistros = false;
		QueryResult r = null;

		// On a failed query the QueryResult holds a null cursor; getCount then throws, the catch
		// swallows it and the method returns false.
		r = DatabaseHelper.getInstance(con).query(tableName);

		try {
			if (r.getCursor().getCount() > 0)
				tieneRegistros = true;
		} catch (Exception ex) {

		} finally {
			r.close();
		}

		return tieneRegistros;
	}

	/**
	 * Cierra el objeto database
	 * 
	 */
	public static void closeQuietly(SQLiteDatabase db) {
		try {
			if (db != null && db.isOpen()) {
				db.close();
			}

		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(),
					"Error intentando cerrar la base de datos "
							+ Log.getStackTraceString(ex));
		}
	}

	/**
	 * Ejecuta un 'delete' de una tabla filtrando por una columna
	 * 
	 * @param nombreTabla
	 *            table
	 * @param clave
	 *            nombre de la columna
	 * @param valores
	 *            Array con los valores que hay que comprobar
	 * 
	 * @return el número de registros borrados o -1 si hay error
	 * 
	 */
	public int deleteWhere(String nombreTabla, String clave, String[] valores) {
		SQLiteDatabase db = null;

		try {
			db = this.getReadableDatabase();

			// A single placeholder is built, so valores carries the one value compared with clave.
			return db.delete(nombreTabla, clave + "=?", valores);
		}

		catch (Exception ex) {

			Log.w(DatabaseHelper.class.getName(), "Error deleteWhere "
					+ ex.getStackTrace());
		} finally {
			closeQuietly(db);
		}

		return -1;

	}

	/**
	 * Inserta o reemplaza una lista de registros
	 * 
	 * @param nombreTabla
	 *            table
	 * @param items
	 *            ArrayList de contentValues
	 * 
	 * @return el id de fila del último registro reemplazado o -1
	 * 
	 */
	public long replaceAll(String nombreTabla, ArrayList<ContentValues> items) {
		SQLiteDatabase db = null;
		// Stays -1 when items is empty, so callers comparing with -1 see an empty list as a
		// failure.
		long result = -1;

		try {
			db = this.getWritableDatabase();
			db.beginTransaction();

			for (ContentValues item : items) {
				// replace returns -1 for a failed row without throwing, so the loop goes on and
				// only the last row's id is kept.
				result = db.replace(nombreTabla, null, item);
			}

			// Without this mark endTransaction rolls back every row written in the loop, which is
			// what happens when an exception skips it.
			db.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(),
					"Error insertando lista de registros"
							+ ex.getStackTrace());

		} finally {
			if (db != null) {
				db.endTransaction();
			}
			closeQuietly(db);
		}
		return result;
	}

	/**
	 * Ejecuta un 'select' de una tabla
	 * 
	 * @param nombreTabla
	 *            table
	 * 
	 * @return Un QueryResult con el Cursor de los valores rescatados
	 * 
	 */
	public QueryResult query(String nombreTabla) {
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			db = this.getReadableDatabase();
			cursor = db.query(nombreTabla, null, null, null, null, null, null);

		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error ejecutarSelect "
					+ ex.getStackTrace());
		}

		// The caller owns both the cursor and the database through QueryResult and must close it;
		// the cursor is null if the query failed.
		return new QueryResult(cursor, db);

	}

	/**
	 * Ejecuta un 'select' de una tabla filtrando por una columna
	 * 
	 * @param nombreTabla
	 *            table
	 * @param clave
	 *            nombre de la columna
	 * @param valores
	 *            Array con los valores que hay que comprobar
	 * @param iguales
	 *            boolean on/off, si es true, verifica valores iguales, sino
	 *            niega.
	 * 
	 * @return Un QueryResult con los valores rescatados
	 * 
	 */
	public QueryResult queryWhere(String nombreTabla, String clave, String[] valores,
			Boolean iguales) {
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			db = this.getReadableDatabase();
			String where;
			if (iguales) {
				where = clave + "=?";
			} else {
				where = clave + "!=?";
			}
			
			// A null iguales throws on unboxing inside the try, so it ends up logged with a null
			// cursor.
			cursor = db.query(nombreTabla, null,where, valores, null, null,
					null, null);
		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error ejecutarSelect "
					+ ex.getStackTrace());
		}

		return new QueryResult(cursor, db);
	}

	public QueryResult queryDistinct(String nombreTabla,
			String clave, String[] valores, Boolean iguales, String[] campos) {
		
		String where;
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			
			db = this.getReadableDatabase();
			
			// Sin 'iguales' la clave se usa tal cual como condición
			if(iguales != null) {
				if (iguales) {
					where = clave + "=?";
				} else {
					where = clave + "!=?";
				}				
			} else {
				where = clave;
			}
			
			// distinct=true drops duplicate rows over the selected campos, and a null campos
			// selects every column. When iguales is null, valores must match the placeholders
			// written inside clave.
			cursor = db.query(true, nombreTabla, campos,where, valores, null, null,
					null, null);
		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error ejecutarSelect "
					+ ex.getStackTrace());
		}

		return new QueryResult(cursor, db);
		
	}
	
	/**
	 * Ejecuta un 'select' de una tabla con parámetros y valores unidos con AND
	 * 
	 * @param nombreTabla
	 *            table
	 * @param columnas
	 *            Array con los nombres de las columnas
	 * @param orderBy
	 *            orden de los resultados (order by)
	 * @param valores
	 *            Array con los valores que hay que comprobar
	 * @param iguales
	 *            boolean on/off, si es true, verifica valores iguales, sino
	 *            niega.
	 * 
	 * @return Un QueryResult con los valores rescatados
	 * 
	 */
	public QueryResult queryWithAndConditions(String nombreTabla,
			ArrayList<String> columnas, String orderBy, String[] valores,
			boolean iguales, SortOrder orderType) {

		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			String wheres = "";

			// Placeholders follow the order of columnas, so valores must list values in that
			// order: columnas [a, b] builds " a=? AND b=?" bound to valores[0] and valores[1].
			if (iguales) {
				for (String clave : columnas) {
					if (wheres.equals("")) {
						wheres += " " + clave + "=?";
					} else {
						wheres += " AND " + clave + "=?";
					}

				}
			} else {
				for (String clave : columnas) {
					if (wheres.equals("")) {
						wheres += " " + clave + "!=?";
					} else {
						wheres += " AND " + clave + "!=?";
					}

				}
			}

			db = this.getReadableDatabase();
			cursor = db.query(nombreTabla, null, wheres, valores, null, null,
					orderBy, null);
		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error ejecutarSelect "
					+ ex.getStackTrace());
		}

		return new QueryResult(cursor, db);

	}

	/**
	 * Ejecuta un 'select' de una tabla con parámetros y valores
	 * 
	 * @param nombreTabla
	 *            table
	 * @param columnas
	 *            Array con los nombres de las columnas
	 * @param valores
	 *            Array con los valores que hay que comprobar
	 * 
	 * @return Un QueryResult con los valores rescatados
	 * 
	 */
	public QueryResult queryAllEqual(String nombreTabla,
			ArrayList<String> columnas, String[] valores) {

		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			db = this.getReadableDatabase();

			String wheres = "";

			// An empty columnas leaves wheres empty, and the query then returns every row.
			for (String clave : columnas) {
				if (wheres.equals("")) {
					wheres += " " + clave + "=?";
				} else {
					wheres += " AND " + clave + "=?";
				}

			}

			cursor = db.query(nombreTabla, null, wheres, valores, null, null,
					null, null);

		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error ejecutarSelect "
					+ ex.getStackTrace());
		}

		return new QueryResult(cursor, db);
	}

	/**
	 * Inserta o reemplaza un registro en  una tabla con parámetros y valores
	 * 
	 * @param tableName
	 *            table
	 * @param values
	 *            ContentValue
	 * 
	 * @return true si se ha cargado correctamente, false si no
	 * 
	 */
	public boolean insertOrReplace(String tableName, ContentValues values) {
		SQLiteDatabase db = null;
		Boolean cargadoOk = false;

		try {
			db = this.getWritableDatabase();
			// replaceOrThrow throws on a constraint violation instead of returning -1; catching
			// Throwable turns that into false.
			long result = db.replaceOrThrow(tableName, null, values);

			if (result != -1) {
				cargadoOk = true;
			}
		}

		catch (Throwable ex) {
			Log.w(DatabaseHelper.class.getName(),
					"Error insertando nuevo registro " + ex.getStackTrace());

		} finally {
			closeQuietly(db);
		}

		return cargadoOk;

	}
	/**
	 * Ejecuta un delete de una tabla, filtrando por todos los parámetros 
	 * 
	 * @param nombreTabla
	 *            table
	 * @param columnas
	 *            Array con los nombres de las columnas
	 * @param valores
	 *            Array con los valores que hay que comprobar
	 * 
	 * @return result registros afectados o -1 si hay error
	 * 
	 */
	public int deleteAllEqual(String nombreTabla,
			ArrayList<String> columnas, String[] valores) {
		SQLiteDatabase db = null;

		try {
			db = this.getWritableDatabase();

			String wheres = "";

			for (String clave : columnas) {
				if (wheres.equals("")) {
					wheres += " " + clave + "=?";
				} else {
					wheres += " AND " + clave + "=?";
				}

			}

			// An empty columnas leaves wheres empty, which deletes every row of the table.
			return db.delete(nombreTabla, wheres, valores);			
			

		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error deleteWhere "
					+ ex.getStackTrace());
		} finally {
			closeQuietly(db);
		}

		return -1;
		
	}
	/**
	 * Inserta una lista de datos en una transacción 
	 * 
	 * @param tableName
	 *            table
	 * @param itemValues
	 *            ArrayList de ContentValues
	 * 
	 * @return la BD con la transacción iniciada y sin confirmar
	 * 
	 */
	public SQLiteDatabase replaceAllInTransaction(String tableName,
			ArrayList<ContentValues> itemValues) {

		SQLiteDatabase db = null;
		try {

			// The transaction is left open. The caller must call setTransactionSuccessful,
			// endTransaction and close on the returned database. If getWritableDatabase fails,
			// null is returned.
			db = this.getWritableDatabase();
			db.beginTransaction();

			for (ContentValues cv : itemValues) {
				long result = db.replace(tableName, null, cv);
				if (result == -1) {
					// Stops the loop at the first failed row. The database is still returned with
					// its transaction open, and the caller decides whether to commit.
					throw new Exception();
				}

			}

			

		} catch (Exception ex) {

			Log.w(DatabaseHelper.class.getName(),
					"Error insertando lista de registros"
							+ ex.getStackTrace());

		}

		return db;

	}

	/**
	 * Ejecuta un 'select' de una tabla
	 * haciendo uso de OR en where
	 * 
	 * @param nombreTabla
	 *            table
	 * @param columnas
	 *            Array con los nombres de las columnas
	 * @param orderBy
	 *            orden de los resultados (order by)
	 * @param valores
	 *            Array con los valores que hay que comprobar
	 * 
	 * @return Un QueryResult con los valores rescatados
	 * 
	 */
		
	public QueryResult queryWithOrConditions(String nombreTabla,
			ArrayList<String> columnas, String orderBy, String[] valores,
			boolean iguales, SortOrder orderType) {
		
		Cursor cursor = null;
		SQLiteDatabase db = null;

		try {
			String wheres = "";

			if (iguales) {
				for (String clave : columnas) {
					if (wheres.equals("")) {
						wheres += " " + clave + "=?";
					} else {
						wheres += " OR " + clave + "=?";
					}

				}
			} else {
				for (String clave : columnas) {
					if (wheres.equals("")) {
						wheres += " " + clave + "!=?";
					} else {
						wheres += " OR " + clave + "!=?";
					}

				}
			}

			db = this.getReadableDatabase();
			cursor = db.query(nombreTabla, null, wheres, valores, null, null,
					orderBy, null);
		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error ejecutarSelect "
					+ ex.getStackTrace());
		}

		return new QueryResult(cursor, db);

	}
	public Boolean clearAndInsert(String nombreTabla,ContentValues values) {
		Boolean success = false;
		try {
			// clearTable only deletes rows, so the table is still there for the insert. The two
			// steps are not one transaction, so a failed insert leaves the table empty.
			success = clearTable(nombreTabla);

			if (success) {
				success = insertOrReplace(nombreTabla, values);
			}
		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error clearAndInsert "
					+ ex.getStackTrace());
		}

		return success;
	}

	public void resetDatabase(Context con) {
		
		// Deleting the file makes the next open run onCreate, which rebuilds the tables from the
		// schema.
		con.deleteDatabase(DatabaseHelper.DB_NAME);
		
		Log.w(DatabaseHelper.class.getName(), "Base de datos reseteada");
	}

	protected boolean clearTable(String nameTable) {
		SQLiteDatabase db = null;
		Boolean cargadoOk = false;

		try {
			db = this.getWritableDatabase();
			// A null where clause removes every row; the table definition is kept.
			db.delete(nameTable, null, null);

			db.close();
			cargadoOk = true;

		} catch (Exception ex) {
			Log.w(DatabaseHelper.class.getName(), "Error clearTable "
					+ ex.getStackTrace());

		} finally {
			closeQuietly(db);
		}

		return cargadoOk;
	}

	/**
	 * Crea las tablas necesarias para la aplicación
	 * 
	 * 
	 * @param db
	 * 
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// One catch wraps the whole loop, so the first failing statement is logged and the
			// ones after it are not run.
			for (String statement : this.getSchema().getCreateSqlStatements()){
				db.execSQL(statement);
			}
		} catch (android.database.SQLException exc) {
			Log.w(DatabaseHelper.class.getName(), "Error creando tabla "
					+ exc.getStackTrace());
		}

	}

	/**
	 * Crea o actualiza las tablas necesarias para la aplicación
	 * 
	 * 
	 * @param sqLiteDatabase
	 * 
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int nLastVersion,
			int nNewVersion) {
		// Databases older than 83 lose their tables here; the onCreate call at the end recreates
		// them empty, with every column, so the column steps below are for 83 and above only.
		if (nLastVersion < 83) {
			try {
				for (String statement : this.getSchema().getDropSqlStatements()){
					sqLiteDatabase.execSQL(statement);
				}
			} catch (android.database.SQLException exc) {
				Log.w(DatabaseHelper.class.getName(),
						"Error borrando tabla " + exc.getStackTrace());
			}
		} else {
			final String BORRADORES_TABLE_NAME = BorradorTable.getTableName();

			String selectQuery = "PRAGMA table_info(" + BORRADORES_TABLE_NAME + ")";

			Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);
			Boolean isColumnID_TEMPLATE_FROM_ORIGIN_Exists = false;
			if (cursor.moveToFirst()) {
				do {
					String columnName = cursor.getString(1);
					if (columnName != null && columnName.equals("id_plantilla_origen")) {
						isColumnID_TEMPLATE_FROM_ORIGIN_Exists = true;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();

			// ALTER TABLE ADD COLUMN fails if the column already exists. Checking first keeps each
			// step repeatable on databases that already have it.
			if(!isColumnID_TEMPLATE_FROM_ORIGIN_Exists) {
				sqLiteDatabase.execSQL("ALTER TABLE " + BORRADORES_TABLE_NAME + " ADD COLUMN id_plantilla_origen INTEGER DEFAULT -1");
			}
		}
		if(nLastVersion >= 83 && nLastVersion<85){
			final String DOCUMENTS_TABLE_NAME = DocumentoDb.getTableName();
			Boolean isColumnIS_OFFLINE_SIGNE_Exists = false;
			Boolean isColumnSIGNED_OFFLINE_Exists = false;

			//Comprobación columna tiene_firmas_offline
			String selectQuery = "PRAGMA table_info(" + DOCUMENTS_TABLE_NAME + ")";
			Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String columnName = cursor.getString(1);
					if (columnName != null && columnName.equals("tiene_firmas_offline")) {
						isColumnIS_OFFLINE_SIGNE_Exists = true;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
			if (!isColumnIS_OFFLINE_SIGNE_Exists) {
				sqLiteDatabase.execSQL("ALTER TABLE " + DOCUMENTS_TABLE_NAME + " ADD COLUMN tiene_firmas_offline INTEGER DEFAULT -1");
			}

			//Comprobación columna generado_offline
			selectQuery = "PRAGMA table_info(" + DOCUMENTS_TABLE_NAME + ")";
			cursor = sqLiteDatabase.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String columnName = cursor.getString(1);
					if (columnName != null && columnName.equals("generado_offline")) {
						isColumnSIGNED_OFFLINE_Exists = true;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
			if (!isColumnSIGNED_OFFLINE_Exists) {
				sqLiteDatabase.execSQL("ALTER TABLE " + DOCUMENTS_TABLE_NAME + " ADD COLUMN generado_offline INTEGER DEFAULT 0");
			}

			//Comprobación columna permiteOffline
			Boolean isColumnAVAILABLE_FOR_OFFLINE_SIGNATURE_Exists = false;
			final String GENERAL_DATA_TABLE_NAME = GeneralDataDb.getTableName();
			selectQuery = "PRAGMA table_info(" + GENERAL_DATA_TABLE_NAME + ")";
			cursor = sqLiteDatabase.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String columnName = cursor.getString(1);
					if (columnName != null && columnName.equals("permiteOffline")) {
						isColumnAVAILABLE_FOR_OFFLINE_SIGNATURE_Exists = true;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
			if (!isColumnAVAILABLE_FOR_OFFLINE_SIGNATURE_Exists) {
				// Coming from below 85, permiteOffline is added here with DEFAULT 0 and the
				// version 86 check then finds it. Only a database at 85 gets the column with
				// DEFAULT -1.
				sqLiteDatabase.execSQL("ALTER TABLE " + GENERAL_DATA_TABLE_NAME + " ADD COLUMN permiteOffline INTEGER DEFAULT 0");
			}
		}
		if(nLastVersion >= 83 && nLastVersion < 86){
			final String GENERAL_DATA_TABLE_NAME = GeneralDataDb.getTableName();
			Boolean isColumnAVAILABLE_FOR_OFFLINE_SIGNATURE_Exists = false;

			//Comprobación columna permiteOffline
			String selectQuery = "PRAGMA table_info(" + GENERAL_DATA_TABLE_NAME + ")";
			Cursor cursor = sqLiteDatabase.rawQuery(selectQuery, null);
			if (cursor.moveToFirst()) {
				do {
					String columnName = cursor.getString(1);
					if (columnName != null && columnName.equals("permiteOffline")) {
						isColumnAVAILABLE_FOR_OFFLINE_SIGNATURE_Exists = true;
						break;
					}
				} while(cursor.moveToNext());
			}
			cursor.close();
			if (!isColumnAVAILABLE_FOR_OFFLINE_SIGNATURE_Exists) {
				sqLiteDatabase.execSQL("ALTER TABLE " + GENERAL_DATA_TABLE_NAME + " ADD COLUMN permiteOffline INTEGER DEFAULT -1");
			}
		}

		// Runs on every upgrade path, recreating the tables dropped for versions below 83.
		onCreate(sqLiteDatabase);

	}


}
