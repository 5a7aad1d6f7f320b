package com.talnerel.android.BackPageCruiser.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnerel.android.BackPageCruiser.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * The location database that APPDB reads: countries, their states and the sites of their cities.
 * It is filled from the location data file res/raw/locations when it is created.
 */
public class APPDBHelper extends SQLiteOpenHelper {

	private final Context context;

	public APPDBHelper(Context context, int version) {
		super(context, Constants.APP_DB_NAME, null, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS COUNTRIES (code TEXT PRIMARY KEY, name TEXT, sortorder INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS STATES (code TEXT PRIMARY KEY, name TEXT, country TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS SERVERS (url TEXT PRIMARY KEY, name TEXT, region INTEGER, state TEXT, display_option INTEGER)");
		loadLocations(db);
	}

	/**
	 * The tables hold only shipped data, so an upgrade builds them again from the data file.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS COUNTRIES");
		db.execSQL("DROP TABLE IF EXISTS STATES");
		db.execSQL("DROP TABLE IF EXISTS SERVERS");
		onCreate(db);
	}

	/**
	 * Each line of the data file is a table name and that row's values, separated by "|", e.g.
	 * "STATES|TX|Texas|US". Blank lines and lines starting with # are skipped.
	 */
	private void loadLocations(SQLiteDatabase db) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.locations), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0 || line.startsWith("#"))
					continue;
				String[] fields = line.split("\\|");
				db.execSQL(insertFor(fields[0]), Arrays.copyOfRange(fields, 1, fields.length));
			}
			reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String insertFor(String table) {
		if (table.equals("COUNTRIES"))
			return "INSERT INTO COUNTRIES (code, name, sortorder) VALUES (?, ?, ?)";
		if (table.equals("STATES"))
			return "INSERT INTO STATES (code, name, country) VALUES (?, ?, ?)";
		return "INSERT INTO SERVERS (url, name, region, state, display_option) VALUES (?, ?, ?, ?, ?)";
	}

	/**
	 * Opening once forces onCreate or onUpgrade to run now rather than on first query.
	 */
	public void initializeDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
	}
}
