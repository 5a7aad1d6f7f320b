/*
 * Runs lookup queries over the COUNTRIES, STATES and SERVERS tables through an APPDBHelper built
 * at version APP_DB_VERSION. Call open() before any query or close(), since they all use the db
 * handle that open() sets. Each lookup returns a raw Cursor that the caller must close, or null
 * when the query throws SQLiteException.
 */
package com.talnerel.android.BackPageCruiser.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class APPDB {

	private final Context context;

	private SQLiteDatabase db;
	public final APPDBHelper dbhelper;

	public APPDB(Context ctx) {
		this.context = ctx;
		dbhelper = new APPDBHelper(context, Constants.APP_DB_VERSION);
	}

	public void close() {
		db.close();
	}

	/**
	 * If a writable handle cannot be opened, this falls back to a read-only one; the lookups only
	 * read, so they still work with it.
	 */
	public void open() {
		try {
			db = dbhelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbhelper.getReadableDatabase();
		}
	}

	/* **** LOOKUP QUERIES **** */

	public Cursor getCountries() {

		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT code, name, sortorder FROM COUNTRIES ORDER BY sortorder", null);
		} catch (SQLiteException e) {
		}

		return c;
	}

	public Cursor getStates(String countryCode) {

		Cursor c = null;
		try {
			c = db.rawQuery(
					"SELECT code, name FROM STATES WHERE country = ? ORDER BY name ASC",
					new String[] { countryCode });
		} catch (SQLiteException e) {
		}

		return c;
	}

	public Cursor getSites(String stateCode) {

		Cursor c = null;
		try {
			// Ordering by display_option first groups servers by that column, and name only orders
			// servers within each group.
			c = db.rawQuery(
					"SELECT url, name, region FROM SERVERS WHERE state = ? ORDER BY display_option, name ASC",
					new String[] { stateCode });
		} catch (SQLiteException e) {

		}

		return c;
	}
}
