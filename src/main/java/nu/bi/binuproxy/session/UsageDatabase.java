/*
 * SQLite store in "binu.db" with a single table whose rows each hold one JSON string.
 * SessionManager inserts failed or offline usage posts here, then later reads and deletes them.
 */
package nu.bi.binuproxy.session;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper for internal database storage.
 */
final class UsageDatabase extends SQLiteOpenHelper {

	public UsageDatabase(Context context) {
		// Version 1; raising it runs onUpgrade, which drops every stored row.
		super(context, DATABASE_NAME, null, 1);
	}

	public static final String USAGE_TABLE_NAME = "usage";
	public static final String USAGE_COLUMN_ID = "id";
	public static final String USAGE_COLUMN_JSON = "data";

	private static final String DATABASE_NAME = "binu.db";


	@Override
	public void onCreate(SQLiteDatabase db) {
		// The integer primary key is assigned on insert and is the id that SessionManager uses to
		// delete each row.
		db.execSQL(
						"create table usage " +
										"(id integer primary key, data text)"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS usage");
		onCreate(db);
	}

	public boolean insertUsage(String data) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(USAGE_COLUMN_JSON, data);
		db.insert(USAGE_TABLE_NAME, null, contentValues);
		return true;
	}

}
