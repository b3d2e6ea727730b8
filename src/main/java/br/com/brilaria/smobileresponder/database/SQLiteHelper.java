/*
 * Shared SQLiteOpenHelper for smobile.db that owns one instance of each data source and forwards
 * the create and upgrade callbacks to each of them. Callers fetch a data source by class through
 * getDataSource.
 */
package br.com.brilaria.smobileresponder.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.brilaria.smobileresponder.SMobileApplication;

import java.util.ArrayList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static SQLiteHelper instance;

	/**
	 * Raising this makes Android call onUpgrade, which drops and recreates every registered table.
	 */
	private static final int DATABASE_VERSION = 7;
	private static final String DATABASE_NAME = "smobile.db";

	private List<DataSourceBase> dataSources = new ArrayList<DataSourceBase>();

	private SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		dataSources.add(new MessagesDataSource(this));
		dataSources.add(new NetworkRequestDataSource(this));
		dataSources.add(new MedicalFormDataSource(this));
	}

	/**
	 * Created lazily on the first call, using the application instance as context.
	 */
	public static SQLiteHelper getInstance() {
		if (instance == null) {
			instance = new SQLiteHelper(SMobileApplication.getInstance());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (DataSourceBase dataSource : dataSources) {
			dataSource.onCreate(db);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int vOld, int vNew) {
		for (DataSourceBase dataSource : dataSources) {
			dataSource.onUpgrade(db, vOld, vNew);
		}
	}

	/**
	 * Returns the first registered source that is an instance of type, or null if none is.
	 */
	public <T extends DataSourceBase> T getDataSource(Class<T> type) {
		for (DataSourceBase dataSource : dataSources) {
			if (type.isInstance(dataSource)) {
				return type.cast(dataSource);
			}
		}
		return null;
	}
}
