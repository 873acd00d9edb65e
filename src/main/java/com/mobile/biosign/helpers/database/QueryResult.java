/*
 * Pairs a query's Cursor with the SQLiteDatabase it came from, so that one close releases both.
 */
package com.mobile.biosign.helpers.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class QueryResult{
	Cursor cursor = null;
	SQLiteDatabase database = null;
	
	public QueryResult(Cursor cursor, SQLiteDatabase database) {
		this.cursor = cursor;
		this.database = database;
	}
		
	private void closeDatabase(){
		try{
			database.close();
		}
		catch(Exception e){
			Log.w(DatabaseHelper.class.getName(), "Error intentando cerrar la base de datos "+e.getStackTrace());
		}
	}
	
	private void closeCursor(){
		try{
			cursor.close();
		}
		catch(Exception e){
			Log.w(DatabaseHelper.class.getName(), "Error intentando cerrar el cursor "+e.getStackTrace());
		}
	}
	
	public Cursor getCursor(){
		return cursor;
	}
	
	/**
	 * Closes the cursor before its database. Each step logs and swallows its own exception, so a
	 * failure on the cursor still lets the database close. The cursor from getCursor must not be
	 * used after this call.
	 */
	public void close(){
		closeCursor();
		closeDatabase();		
	}	
}
