package com.pellavik.grap.content.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.pellavik.grap.content.sql.SqlHelper;

/**
 * The one data source shared by the library over SqlHelper's statist.db. The database is opened
 * on first use and again on the first use after close().
 */
public class SqlDataSource {

	private static SqlDataSource sInstance;

	private final SqlHelper mHelper;
	private SQLiteDatabase mDatabase;

	private SqlDataSource(Context context) {
		mHelper = new SqlHelper(context.getApplicationContext());
	}

	public static synchronized SqlDataSource getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SqlDataSource(context);
		}
		return sInstance;
	}

	private SQLiteDatabase open() {
		if (mDatabase == null || !mDatabase.isOpen()) {
			mDatabase = mHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	/** Records the start of a usage of the package; returns the new entry's id. */
	public synchronized long insertEntry(String packageName, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("_package", packageName);
		values.put("_timestamp", timestamp);
		values.put("_is_finalized", 0);
		return open().insert("log_entry_table", null, values);
	}

	/** Stores the entry's duration in seconds and marks it finalized. */
	public synchronized void finalizeEntry(long entryId, long durationSeconds) {
		ContentValues values = new ContentValues();
		values.put("_duration", durationSeconds);
		values.put("_is_finalized", 1);
		open().update("log_entry_table", values, "_id = ?",
				new String[] { String.valueOf(entryId) });
	}

	public synchronized void close() {
		mHelper.close();
	}
}
