/*
 * Opens or creates the SQLite database that holds document rows, building the available_document
 * table on first creation. The schema version is 2, and onUpgrade does nothing, so an existing
 * database keeps its tables unchanged when the version rises.
 */
package com.torlator.drm.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TorlatorDataDatabase extends SQLiteOpenHelper {

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the schema as it is.
	 */
	private static final int DATABASE_VERSION = 2;

	public TorlatorDataDatabase(Context context, String name) {
		super(context, name, null, DATABASE_VERSION);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite
	 * .SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v("torlator.drm", "Creating new data database");
		db.execSQL(SqlDocumentData.getCreateTableQuery());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite
	 * .SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
