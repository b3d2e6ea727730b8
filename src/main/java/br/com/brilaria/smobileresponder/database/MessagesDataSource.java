/*
 * Keeps messages in a SQLite table, encrypting subject and content with Cryptography on write and
 * decrypting them on read. Sender, timestamp and direction are stored in clear. Each call opens
 * the database through the shared helper and closes it before returning. getMessage is the one
 * place rows become MessageInfo, so its mapping must mirror what addMessage writes.
 */
package br.com.brilaria.smobileresponder.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.brilaria.smobileresponder.dataContracts.MessageInfo;
import br.com.brilaria.smobileresponder.dataContracts.entities.Employee;
import br.com.brilaria.smobileresponder.resources.Cryptography;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagesDataSource extends DataSourceBase {

	private static final String TABLE_NAME = "messages";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_SUBJECT = "subject";
	private static final String COLUMN_SENDER = "sender";
	private static final String COLUMN_CONTENT = "content";
	private static final String COLUMN_DATETIME = "dateTime";
	private static final String COLUMN_DIRECTION = "messageDirection";

	private static final String DATABASE_CREATE = MessageFormat.format(
			"create table {0} " + "({1} integer primary key autoincrement, "
					+ "{2} text, " + "{3} text, " + "{4} text, " + "{5} int, "
					+ "{6} int)" + ";", TABLE_NAME, COLUMN_ID, COLUMN_SUBJECT,
			COLUMN_SENDER, COLUMN_CONTENT, COLUMN_DATETIME, COLUMN_DIRECTION);

	public MessagesDataSource(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int vOld, int vNew) {
		// Any version change drops the table and recreates it empty, losing stored messages.
		db.execSQL(MessageFormat.format("DROP TABLE IF EXISTS {0}", TABLE_NAME));
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long addMessage(MessageInfo message) {
		long insertId = -1;

		ContentValues values = new ContentValues();

		String subject = message.getSubject();
		// A null or empty subject leaves the column null, and getMessage likewise skips decrypting
		// it.
		if (null != subject
				&& subject.length() > 0)
			values.put(COLUMN_SUBJECT,
					Cryptography.encrypt(subject));

		values.put(COLUMN_SENDER, message.getSender().getUserName());
		values.put(COLUMN_CONTENT, Cryptography.encrypt(message.getContent()));
		// Stored as milliseconds since the epoch, and SQLite's integer storage holds the full long
		// value.
		values.put(COLUMN_DATETIME, message.getDate().getTime());
		// Stores the direction's numeric code, which getDirection maps back on read.
		values.put(COLUMN_DIRECTION, message.getMessageDirection().getCode());
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		insertId = db.insert(TABLE_NAME, null, values);
		db.close();

		return insertId;
	}

	public List<MessageInfo> getMessages() {
		List<MessageInfo> messageList = new ArrayList<MessageInfo>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Newest message first.
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, MessageFormat
				.format("{0} DESC", COLUMN_DATETIME));

		cursor.moveToFirst();

		// Column indices are resolved once here and reused for every row.
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(COLUMN_ID, cursor.getColumnIndex(COLUMN_ID));
		map.put(COLUMN_SUBJECT, cursor.getColumnIndex(COLUMN_SUBJECT));
		map.put(COLUMN_SENDER, cursor.getColumnIndex(COLUMN_SENDER));
		map.put(COLUMN_CONTENT, cursor.getColumnIndex(COLUMN_CONTENT));
		map.put(COLUMN_DATETIME, cursor.getColumnIndex(COLUMN_DATETIME));
		map.put(COLUMN_DIRECTION, cursor.getColumnIndex(COLUMN_DIRECTION));

		while (!cursor.isAfterLast()) {
			MessageInfo message = getMessage(cursor, map);
			messageList.add(message);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return messageList;
	}

	private MessageInfo getMessage(Cursor cursor, Map<String, Integer> map) {
		
		// The direction is read first because MessageInfo's constructor requires it.
		MessageInfo.Direction direction = MessageInfo.Direction.getDirection(cursor.getInt(map.get(COLUMN_DIRECTION)));
		
		MessageInfo message = new MessageInfo(direction);
		
		message.setId(cursor.getLong(map.get(COLUMN_ID)));
		String subject = cursor.getString(map.get(COLUMN_SUBJECT));
		if (null != subject && subject.length() > 0)
			message.setSubject(Cryptography.decrypt(subject));
		// Only the user name was stored, so the sender is rebuilt from the name alone.
		message.setSender(new Employee(cursor.getString(map.get(COLUMN_SENDER))));
		message.setContent(Cryptography.decrypt(cursor.getString(map
				.get(COLUMN_CONTENT))));
		message.setDate(new Date(cursor.getLong(map.get(COLUMN_DATETIME))));

		return message;
	}

	/**
	 * Deletes by _id and returns the rows removed: 1 if it existed, 0 otherwise.
	 */
	public long deleteMessage(MessageInfo message) {
		
		long deleteRow = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String selection = MessageFormat.format("{0} = ?", COLUMN_ID);
		String[] selectionArgs = { String.valueOf(message.getId()) };
		deleteRow = db.delete(TABLE_NAME, selection, selectionArgs);

		db.close();

		return deleteRow;
	}
}
