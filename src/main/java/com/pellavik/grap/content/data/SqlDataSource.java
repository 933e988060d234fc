package com.pellavik.grap.content.data;

import android.content.ContentValues;
import android.content.Context;

import com.pellavik.grap.content.sql.SqlHelper;

/**
 * The one data source shared by the library over SqlHelper's statist.db. SqlHelper opens the
 * database on first use and again on the first use after close().
 */
public class SqlDataSource {

	private static SqlDataSource sInstance;

	private final SqlHelper mHelper;

	private SqlDataSource(Context context) {
		mHelper = new SqlHelper(context.getApplicationContext());
	}

	public static synchronized SqlDataSource getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new SqlDataSource(context);
		}
		return sInstance;
	}

	/** Records the start of a usage of the package; returns the new entry's id. */
	public synchronized long insertEntry(String packageName, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("_package", packageName);
		values.put("_timestamp", timestamp);
		values.put("_is_finalized", 0);
		return mHelper.getWritableDatabase().insert("log_entry_table", null, values);
	}

	/** Stores the entry's duration in seconds and marks it finalized. */
	public synchronized void finalizeEntry(long entryId, long durationSeconds) {
		ContentValues values = new ContentValues();
		values.put("_duration", durationSeconds);
		values.put("_is_finalized", 1);
		mHelper.getWritableDatabase().update("log_entry_table", values, "_id = ?",
				new String[] { String.valueOf(entryId) });
	}

	public synchronized void close() {
		mHelper.close();
	}
}
