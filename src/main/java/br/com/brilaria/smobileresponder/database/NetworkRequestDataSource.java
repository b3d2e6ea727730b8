/*
 * Queues offline network requests in SQLite so they can be sent later. addRequest stores service,
 * action, the encrypted JSON body and a timestamp. getRequests turns every row back into an
 * OffLineRequest that carries its row id, and deleteRequest removes a row by that id. Each method
 * opens and closes the database itself.
 */
package br.com.brilaria.smobileresponder.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.brilaria.smobileresponder.network.JsonRequestBase;
import br.com.brilaria.smobileresponder.network.RequestType;
import br.com.brilaria.smobileresponder.network.requests.OffLineRequest;
import br.com.brilaria.smobileresponder.resources.Cryptography;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class NetworkRequestDataSource extends DataSourceBase {

	private static final String TABLE_NAME = "networkRequest";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_SERVICE = "service";
	private static final String COLUMN_ACTION = "action";
	private static final String COLUMN_BODY = "body";
	private static final String COLUMN_DATETIME = "dateTime";

	private static final String DATABASE_CREATE = MessageFormat.format(
			"create table {0} " + "({1} integer primary key autoincrement, "
					+ "{2} text, " + "{3} text, " + "{4} text, " + "{5} int)"
					+ ";", TABLE_NAME, COLUMN_ID, COLUMN_SERVICE,
			COLUMN_ACTION, COLUMN_BODY, COLUMN_DATETIME);

	public NetworkRequestDataSource(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int vOld, int vNew) {
		// Any version change drops the table, discarding every queued request.
		db.execSQL(MessageFormat.format("DROP TABLE IF EXISTS {0}", TABLE_NAME));
		onCreate(db);
	}

	public long addRequest(JsonRequestBase request) {
		long insertId = -1;

		// Only OffLine requests are stored; any other type returns -1 without opening the
		// database.
		if (request.getRequestType() != RequestType.OffLine) {
			return insertId;
		}

		ContentValues values = new ContentValues();
		values.put(COLUMN_SERVICE, request.getService());
		values.put(COLUMN_ACTION, request.getAction());

		JSONObject body = request.getBody();
		// A null body leaves the column null, and getRequest checks for null before decrypting.
		if (body != null) {
			values.put(COLUMN_BODY, Cryptography.encrypt(body.toString()));
		}
		// Stored as milliseconds since the epoch.
		values.put(COLUMN_DATETIME, request.getRequestTimestamp().getTime());

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		insertId = db.insert(TABLE_NAME, null, values);
		db.close();

		return insertId;
	}

	public List<OffLineRequest> getRequests() {
		List<OffLineRequest> requestsList = new ArrayList<OffLineRequest>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// With no ORDER BY, SQL itself guarantees no particular replay order.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

		// On an empty table the cursor is already past the end, so the loop is skipped and an
		// empty list is returned.
		cursor.moveToFirst();

		// Column indices are resolved once and reused for every row.
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(COLUMN_ID, cursor.getColumnIndex(COLUMN_ID));
		map.put(COLUMN_SERVICE, cursor.getColumnIndex(COLUMN_SERVICE));
		map.put(COLUMN_ACTION, cursor.getColumnIndex(COLUMN_ACTION));
		map.put(COLUMN_BODY, cursor.getColumnIndex(COLUMN_BODY));
		map.put(COLUMN_DATETIME, cursor.getColumnIndex(COLUMN_DATETIME));

		while (!cursor.isAfterLast()) {
			OffLineRequest request = getRequest(cursor, map);
			requestsList.add(request);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return requestsList;
	}

	private OffLineRequest getRequest(Cursor cursor,
			Map<String, Integer> columns) {

		int id = cursor.getInt(columns.get(COLUMN_ID));
		String service = cursor.getString(columns.get(COLUMN_SERVICE));
		String action = cursor.getString(columns.get(COLUMN_ACTION));

		String body = cursor.getString(columns.get(COLUMN_BODY));
		if (null != body) {
			body = Cryptography.decrypt(body);
		}

		Date dateTime = new Date(cursor.getLong(columns.get(COLUMN_DATETIME)));

		// The body is passed on as decrypted text, or as null if none was stored.
		return new OffLineRequest(id, service, action, body, dateTime);
	}

	/**
	 * Returns rows removed: 1 when the id exists, 0 otherwise, since _id is the primary key.
	 */
	public int deleteRequest(OffLineRequest request) {
		int deleteRow = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String selection = MessageFormat.format("{0} = ?", COLUMN_ID);
		String[] selectionArgs = { String.valueOf(request.getId()) };
		deleteRow = db.delete(TABLE_NAME, selection, selectionArgs);

		db.close();

		return deleteRow;
	}
}
