/*
 * Opens the SDK's own SQLite file at schema version 1, with no table creation or migration here.
 */
package com.qualemex.sdk.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SDK 自己的数据库，表由 MEDBDataCenter.createTable 创建
 */
public class MEDBHelper extends SQLiteOpenHelper {

	public MEDBHelper(Context context) {
		super(context, "qualemex_sdk.db", null, 1);
	}

	/**
	 * Left empty, so a newly created database file has no tables until something else creates
	 * them.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * SQLiteOpenHelper returns its cached writable database while that database is still open, and
	 * reopens it otherwise.
	 */
	public SQLiteDatabase getDB() {
		return getWritableDatabase();
	}
}
