/*
 * Keeps one row per version string in table download_info of database download.db, holding the
 * url, file size, completed size, an is_con_down state and a message. Callers read a row with
 * selectDb, create it with addDb and rewrite it with updataDb. Both writes map a DownFileInfo to
 * columns through toValues, and CloseDb releases the helper's connection.
 */
package com.galvatro.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载记录：每个版本一条
 */
public class Dao {

	private static final String TABLE = "download_info";

	private final SQLiteOpenHelper dbHelper;

	public Dao(Context context) {
		// Schema version 1 with an empty onUpgrade, so the table is created once, when the
		// database file is first opened, and is never altered afterwards.
		dbHelper = new SQLiteOpenHelper(context, "download.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (version TEXT PRIMARY KEY,"
						+ " url TEXT, file_size INTEGER, compelete_size INTEGER,"
						+ " is_con_down INTEGER, message TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Returns null when no row matches the version. The finally block closes the cursor on every
	 * path, including that early return.
	 */
	public DownFileInfo selectDb(String version) {
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, null,
				"version = ?", new String[] { version }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			DownFileInfo info = new DownFileInfo();
			info.setsVersion(cursor.getString(cursor.getColumnIndexOrThrow("version")));
			info.setsUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
			// file_size is read as an int while compelete_size is read as a long, matching the
			// DownFileInfo field types.
			info.setiFileSize(cursor.getInt(cursor.getColumnIndexOrThrow("file_size")));
			info.setiCompeleteSize(cursor.getLong(cursor.getColumnIndexOrThrow("compelete_size")));
			info.setIsConDown(cursor.getInt(cursor.getColumnIndexOrThrow("is_con_down")));
			info.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("message")));
			return info;
		} finally {
			cursor.close();
		}
	}

	/**
	 * A plain insert with version as the primary key, so a second addDb for the same version is
	 * rejected and the existing row stays as it was; use updataDb to change a row.
	 */
	public void addDb(DownFileInfo info) {
		dbHelper.getWritableDatabase().insert(TABLE, null, toValues(info));
	}

	/**
	 * Matches on the version held in info, so nothing changes when that version has no row yet.
	 */
	public void updataDb(DownFileInfo info) {
		dbHelper.getWritableDatabase().update(TABLE, toValues(info),
				"version = ?", new String[] { info.getsVersion() });
	}

	public void CloseDb() {
		dbHelper.close();
	}

	private static ContentValues toValues(DownFileInfo info) {
		ContentValues values = new ContentValues();
		values.put("version", info.getsVersion());
		values.put("url", info.getsUrl());
		values.put("file_size", info.getiFileSize());
		values.put("compelete_size", info.getiCompeleteSize());
		values.put("is_con_down", info.getIsConDown());
		values.put("message", info.getMessage());
		return values;
	}
}
