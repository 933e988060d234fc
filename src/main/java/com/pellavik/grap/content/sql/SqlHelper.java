/*
 * Creates and migrates the SQLite database "statist.db", which holds a log entry table and a
 * package action table. On a fresh install, onCreate builds both tables directly at version 2. On
 * an older database, onUpgrade adds the package action table, renames the old log table, adds a
 * finalized flag and rescales the stored durations. A downgrade leaves the schema untouched.
 */
package com.pellavik.grap.content.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pellavik.grap.util.log.Logger;

public class SqlHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "statist.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade, which only has steps for reaching
	 * version 2.
	 */
	private static final int DATABASE_VERSION = 2;

	public SqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createEntryTable(db);
		createPackageActionTable(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// do nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.info("SQLH", "ON UPGRADE");
		// Only the move to version 2 is handled, so an upgrade to any other version changes
		// nothing here.
		if (newVersion > oldVersion && newVersion == 2) {
			createPackageActionTable(db);
			db.execSQL("ALTER TABLE " + "log_entry"
					+ " RENAME TO " + "log_entry_table");
			// The column default fills every existing row with 1, so entries logged before the
			// upgrade count as finalized.
			db.execSQL("ALTER TABLE " + "log_entry_table"
					+ " ADD COLUMN " + "_is_finalized"
					+ " integer default 1");
			// Runs once, during the upgrade, and rescales every stored duration, e.g. 12 becomes
			// 60.
			db.execSQL("UPDATE " + "log_entry_table"
					+ " SET " + "_duration" + " = " + "_duration"
					+ " * 5");
		}
	}

	/**
	 * Called only from onCreate; IF NOT EXISTS makes it a no-op if the table is already there.
	 */
	private void createEntryTable(SQLiteDatabase db) {
		StringBuilder parameters = new StringBuilder();
		parameters
				.append("_id")
				.append(" integer primary key autoincrement, ")
				.append("_duration")
				.append(" integer, ")
				.append("_is_fresh_installed")
				.append(" integer, ")
				.append("_package")
				.append(" text, ")
				.append("_timestamp")
				.append(" integer, ")
				.append("_is_finalized")
				.append(" integer");
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append("log_entry_table").append(" ( ")
				.append(parameters).append(" );");
		Logger.info("SQLITE HELPER", sb.toString());
		db.execSQL(sb.toString());

	}

	/**
	 * Shared by onCreate and onUpgrade; IF NOT EXISTS keeps a second call from failing.
	 */
	private void createPackageActionTable(SQLiteDatabase db) {
		StringBuilder parameters = new StringBuilder();
		parameters
				.append("_id")
				.append(" integer primary key autoincrement, ")
				.append("_package")
				.append(" text, ")
				.append("_type")
				.append(" integer, ")
				.append("_checked")
				.append(" integer, ")
				.append("_sended")
				.append(" text, ")
				.append("_action_time")
				.append(" integer");
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ")
				.append("package_action_table").append(" ( ")
				.append(parameters).append(" );");
		db.execSQL(sb.toString());
	}
}
