/*
 * SQLite helper for user.db, version 1, holding a one-row table of global flags. onCreate builds
 * t_global, inserts the default row and sets m_isFirstRun. loadGlobal opens the database with the
 * Context saved by the latest constructor call, so an instance must exist before it is used.
 */
package com.example.estoolss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserHelper extends SQLiteOpenHelper {
	  
	static Context m_context;
	
	public static boolean m_isFirstRun = false;
	
	public UserHelper(Context context) {
		super(context, "user.db", null, 1);
		m_context = context;
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			
			String sGlobalSql = "create table t_global"
					+ "(verFlag integer,"
					+ "runFlag integer,"
					+ "otherFlag integer,"
					+ "remark text)";

			db.execSQL(sGlobalSql);
			
			initDatabase(db);
			
			m_isFirstRun = true;			
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	private void initDatabase(SQLiteDatabase db) {
		try {
			
			ContentValues values = new ContentValues();
			
			values.put("verFlag", 1);
			values.put("runFlag", 0);
			values.put("otherFlag", 0);
			values.put("remark", "0");
			
			db.insert("t_global", null, values);
	
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reads the first row by column position, 0 to 3 in the order onCreate declares them, so the
	 * column order there and here must match.
	 */
	public static void loadGlobal(Global global) {
		UserHelper helper = new UserHelper(m_context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c= db.query("t_global", null, null, null, null, null, null);
		c.moveToFirst();
		global.verFlag = c.getInt(0);
		global.runFlag = c.getInt(1);
		global.otherFlag = c.getInt(2);
		global.remarkString = c.getString(3);
		c.close();
		helper.close();
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
