/*
 * Defines the SQLite schema for stored cases: a helper that creates one table from the
 * CaseTableFiled column names the first time the database file is created. DatabaseService opens
 * it under its own name and version and reads and writes rows by those same column names.
 */
package com.valberia.pm10helper.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Built per instance from the static TABLE_NAME and column constants. hasread has TEXT
	 * affinity, so a boolean stored through ContentValues comes back as the string "0" or "1",
	 * which DatabaseService relies on.
	 */
	final String CREATE_TABLE_SQL = "create table " + TABLE_NAME + "("
			+ CaseTableFiled.ID + " integer primary key autoincrement,"
			+ CaseTableFiled.CHECKED_DATE + " TEXT ," + CaseTableFiled.CASE_ID
			+ " integer," + CaseTableFiled.DURATION + " integer,"
			+ CaseTableFiled.HEART_RATE + " integer,"
			+ CaseTableFiled.ANALYSIS_RESULT + " TEXT," + CaseTableFiled.FROM_MAC
			+ " TEXT," + CaseTableFiled.FILE_NAME + " TEXT,"
			+ CaseTableFiled.HAS_READ + " TEXT)";
	
	public static final String TABLE_NAME = "cases";

	public DatabaseHelper(Context context, String databaseName, int databaseVersion){
		super(context, databaseName, null, databaseVersion);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建数据库的时候 创建 case 表格
		db.execSQL(CREATE_TABLE_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * These column names serve both the schema and every query and cursor lookup in
	 * DatabaseService. onUpgrade does nothing, so a renamed column only takes effect in newly
	 * created databases.
	 */
	protected static class CaseTableFiled {
		protected static String ID = "id";
		protected static String CHECKED_DATE = "checkeddate";
		protected static String CASE_ID = "caseId";
		protected static String DURATION = "duration";
		protected static String HEART_RATE = "heartRate";
		protected static String ANALYSIS_RESULT = "analysisResult";
		protected static String FROM_MAC = "fromMac";
		protected static String FILE_NAME = "fileName";
		protected static String HAS_READ = "hasread";
	}

}
