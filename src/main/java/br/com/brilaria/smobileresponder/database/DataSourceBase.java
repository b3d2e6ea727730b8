/*
 * Base for each table's data source: it holds the shared SQLiteOpenHelper and lets that helper
 * create or rebuild the table.
 */
package br.com.brilaria.smobileresponder.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract public class DataSourceBase {

	protected SQLiteOpenHelper dbHelper;

	public DataSourceBase(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	abstract public void onCreate(SQLiteDatabase db);

	abstract public void onUpgrade(SQLiteDatabase db, int vOld, int vNew);
}
