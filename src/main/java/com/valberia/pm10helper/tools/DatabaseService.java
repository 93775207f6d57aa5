/*
 * Hosts the case database in a bound service and exposes its row operations through MyBinder.
 * onCreate opens the database that every binder method queries, and onDestroy closes the helper.
 * Callers therefore use the binder only between those two callbacks. Rows map to Case objects by
 * matching cursor column names against DatabaseHelper's constants.
 */
package com.valberia.pm10helper.tools;

import static com.valberia.pm10helper.tools.DatabaseHelper.TABLE_NAME;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;

import com.valberia.pm10helper.bean.Case;
import com.valberia.pm10helper.tools.DatabaseHelper.CaseTableFiled;

import java.util.ArrayList;
import java.util.List;

public class DatabaseService extends Service {

	private final String DATABASE_NAME = "caseDatabase.db";
	private final int VERSION = 1;
	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;

	private MyBinder binder = new MyBinder();

	public static boolean bluetoothEnabledBefore;

	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		dbHelper = new DatabaseHelper(this, DATABASE_NAME, VERSION);
		// SQLiteOpenHelper normally returns a writable handle here too; the binder's insert,
		// update and delete calls all go through this one handle.
		db = dbHelper.getReadableDatabase();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	/**
	 * Every method runs synchronously on the caller's thread against the shared db.
	 */
	public class MyBinder extends Binder {
		/**
		 * 获取记录条数
		 */
		public int getCasescount() {
			Cursor cursor = db.query(TABLE_NAME,
					new String[] { CaseTableFiled.ID }, null, null, null,
					null, null);
			int count = cursor.getCount();
			cursor.close();
			return count;
		}

		public int getUnReadCaseCount() {
			int count = 0;
			// An unread case is one whose hasread text is "0", which is what a stored false
			// becomes.
			String whereCalus = CaseTableFiled.HAS_READ + " like ?";
			String[] whereArgs = new String[] { "0" };
			Cursor cursor = db.query(TABLE_NAME,
					new String[] { CaseTableFiled.ID }, whereCalus, whereArgs,
					null, null, null);
			if (cursor == null) {
				return 0;
			} else {
				count = cursor.getCount();
				cursor.close();
			}
			return count;
		}

		public List<Case> queryAllCases() {
			// Ordering is a text sort on checkeddate, so it runs newest first only if the stored
			// strings sort chronologically.
			Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null,
					CaseTableFiled.CHECKED_DATE + " desc");
			List<Case> cases = new ArrayList<Case>();
			// Each column is matched by name rather than position, so fromMac and any unknown
			// column are simply skipped.
			int cloumn = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				Case caseInfo = new Case();
				for (int i = 0; i < cloumn; i++) {
					if (CaseTableFiled.ID.equals(cursor.getColumnName(i))) {
						caseInfo.setId(cursor.getInt(i));
					} else if (CaseTableFiled.CHECKED_DATE.equals(cursor
							.getColumnName(i))) {
						caseInfo.setCheckedTime(cursor.getString(i));
					} else if (CaseTableFiled.CASE_ID.equals(cursor
							.getColumnName(i))) {
						caseInfo.setCaseId(cursor.getInt(i));
					} else if (CaseTableFiled.HEART_RATE.equals(cursor
							.getColumnName(i))) {
						caseInfo.setHeartRate(cursor.getInt(i));
					} else if (CaseTableFiled.DURATION.equals(cursor
							.getColumnName(i))) {
						caseInfo.setDuration(cursor.getInt(i));
					} else if (CaseTableFiled.ANALYSIS_RESULT.equals(cursor
							.getColumnName(i))) {
						caseInfo.setAnalysisResult(cursor.getString(i));
					} else if (CaseTableFiled.FILE_NAME.equals(cursor
							.getColumnName(i))) {
						caseInfo.setFileName(cursor.getString(i));
					} else if (CaseTableFiled.HAS_READ.equals(cursor
							.getColumnName(i))) {
						// Any value other than "0", including null, counts as read.
						String string = cursor.getString(i);
						if ("0".equals(string)) {
							caseInfo.setHasRead(false);
						} else {
							caseInfo.setHasRead(true);
						}
					}
				}
				cases.add(caseInfo);
			}
			cursor.close();
			return cases;
		}

		public void updateCaseReadState(int id, boolean hasRead) {
			ContentValues values = new ContentValues();
			// The boolean is stored as 1 or 0 in a TEXT column; queryAllCases and
			// getUnReadCaseCount read it back as "1" or "0".
			values.put(CaseTableFiled.HAS_READ, hasRead);
			db.update(TABLE_NAME, values, CaseTableFiled.ID + " like ?",
					new String[] { String.valueOf(id) });
		}

		public void deleteData(int id) {
			db.delete(TABLE_NAME, CaseTableFiled.ID + " like ?",
					new String[] { String.valueOf(id) });
		}

		public void deleteAllData() {
			db.delete(TABLE_NAME, null, null);
		}

		public boolean insertData(Case caseInfo) {
			// The file name is the key for an upsert. A row with the same name is overwritten;
			// otherwise a new row is inserted.
			String selection = CaseTableFiled.FILE_NAME + " like ?";
			String[] args = new String[] { caseInfo.getFileName() };
			Cursor cursor = db.query(TABLE_NAME,
					new String[] { CaseTableFiled.ID }, selection, args, null,
					null, null);
			int id = -1;
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
			cursor.close();
			ContentValues values = new ContentValues();
			values.put(CaseTableFiled.CASE_ID, caseInfo.getCaseId());
			values.put(CaseTableFiled.CHECKED_DATE, caseInfo.getCheckedTime());
			values.put(CaseTableFiled.HEART_RATE, caseInfo.getHeartRate());
			values.put(CaseTableFiled.HAS_READ, caseInfo.hasRead());
			values.put(CaseTableFiled.DURATION, caseInfo.getDuration());
			values.put(CaseTableFiled.FILE_NAME, caseInfo.getFileName());
			values.put(CaseTableFiled.ANALYSIS_RESULT,
					caseInfo.getAnalysisResult());
			long result = 0;
			// The return value means "existing row replaced", not "write succeeded". The first
			// insert of a file name returns false; a second insert of the same name updates that
			// row and returns true.
			if (id < 0) {
				db.insert(TABLE_NAME, null, values);
				result = -1;
			} else {
				result = id;
				db.update(TABLE_NAME, values, CaseTableFiled.ID + " like ?",
						new String[] { String.valueOf(id) });
			}

			return (result != -1);
		}
	}
}
