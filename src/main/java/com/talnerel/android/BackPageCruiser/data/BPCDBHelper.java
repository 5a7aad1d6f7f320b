/*
 * Creates and upgrades the database file named by Constants.DB_NAME for BPCDB. onCreate builds the
 * newest schema directly, while onUpgrade adds steps based on the old version. Both paths end with
 * the images and reply columns on POSTS.
 */
package com.talnerel.android.BackPageCruiser.data;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BPCDBHelper extends SQLiteOpenHelper {

	private static String DB_NAME = Constants.DB_NAME;

	public BPCDBHelper(Context context, int version) {
		super(context, DB_NAME, null, version);
	}

	/**
	 * SEARCHES is keyed on url and also unique on url under NOCASE, so two feed URLs that differ
	 * only in letter case count as the same feed.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		// POSTS table create string
		String CREATE_TABLE_POSTS = "CREATE TABLE IF NOT EXISTS  POSTS (_id INTEGER PRIMARY KEY, "
				+ "searchurl TEXT, "
				+ "url TEXT, "
				+ "reply TEXT, "
				+ "title TEXT, "
				+ "created INTEGER, "
				+ "description  TEXT, "
				+ "images TEXT, "
				+ "parsed INTEGER, "
				+ "favorite INTEGER, " + "deleted INTEGER)";

		// SEARCHES table create string
		String CREATE_TABLE_SEARCHES = "CREATE TABLE IF NOT EXISTS  SEARCHES (_id INTEGER, "
				+ "title TEXT, "
				+ "keywords TEXT, "
				+ "url TEXT, "
				+ "lastupdated INTEGER, "
				+ "lastviewed INTEGER, "
				+ "newposts INTEGER, "
				+ "status TEXT, "
				+ "deleted INTEGER, "
				+ "PRIMARY KEY ([url]), "
				+ "UNIQUE ([url] COLLATE 'NOCASE'))";

		// Create Tables
		db.execSQL(CREATE_TABLE_POSTS);
		db.execSQL(CREATE_TABLE_SEARCHES);
	}

	/**
	 * Each step is its own if, so upgrading from version 1 runs all three in order. Each step
	 * catches and logs SQLException, so a failing statement does not stop the later steps.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < 2) {
			try {
				db.execSQL("ALTER TABLE POSTS ADD COLUMN images TEXT");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// drop APP DB tables (removed in version 3)
		if (oldVersion < 3) {
			try {
				db.execSQL("DROP TABLE IF EXISTS CATEGORIES");
				db.execSQL("DROP TABLE IF EXISTS COUNTRIES");
				db.execSQL("DROP TABLE IF EXISTS SERVERS");
				db.execSQL("DROP TABLE IF EXISTS SECTIONS");
				db.execSQL("DROP TABLE IF EXISTS STATES");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// add reply column
		if (oldVersion < 4) {
			try {
				db.execSQL("ALTER TABLE POSTS ADD COLUMN reply TEXT");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opening a writable handle makes SQLiteOpenHelper run onCreate or onUpgrade when needed.
	 * Closing it right away leaves the file at the current version without holding a connection
	 * open.
	 */
	public void initializeDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();		
		db.close();		
	}

}
