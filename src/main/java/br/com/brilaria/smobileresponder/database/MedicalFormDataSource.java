/*
 * Stores medical forms in one SQLite table, with each whole form serialized by Gson into form_body
 * and a few fields copied into their own columns. Writes run inside a transaction and close the
 * database afterwards. Reads rebuild forms only from form_body, so the other columns serve just
 * for filtering and sorting. num_1 is the lookup and delete key, but the schema does not make it
 * unique.
 */
package br.com.brilaria.smobileresponder.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.brilaria.smobileresponder.dataContracts.entities.MedicalForm;

import com.google.gson.Gson;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MedicalFormDataSource extends DataSourceBase {

	private final static String TABLE_NAME_FORM = "medicalForm";
	private static final String COLUMN_ID_INTERNAL_FORM = "_id";
	private static final String COLUMN_NUM_1 = "num_1";
	private static final String COLUMN_COMPLETE = "complete";
	private static final String COLUMN_SENT = "sent";
	private static final String COLUMN_CDTS = "cdts";
	private static final String COLUMN_UDTS = "udts";
	private static final String COLUMN_FORM_BODY = "form_body";

	/**
	 * Every column except _id is text, so num_1, complete and sent compare as strings in the
	 * clauses below.
	 */
	private static final String DATABASE_CREATE_FORM = MessageFormat
		.format(
			"create table {0} "
				+ "({1} integer primary key autoincrement, "
				+ "{2} text, "
				+ "{3} text, "
				+ "{4} text, "
				+ "{5} text, "
				+ "{6} text, "
				+ "{7} text); ",
				TABLE_NAME_FORM,
				COLUMN_ID_INTERNAL_FORM,
				COLUMN_NUM_1,
				COLUMN_COMPLETE,
				COLUMN_SENT,
				COLUMN_CDTS,
				COLUMN_UDTS,
				COLUMN_FORM_BODY);

	public MedicalFormDataSource(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_FORM);		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int vOld, int vNew) {
		// Any version change drops the table and recreates it empty, discarding stored forms.
		db.execSQL(MessageFormat.format("DROP TABLE IF EXISTS {0}", TABLE_NAME_FORM));
		onCreate(db);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails or an exception is swallowed.
	 */
	public long addMedicalForm(MedicalForm medicalForm) {
		long insertId = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			db.beginTransaction();

			ContentValues values = new ContentValues();
			values.put(COLUMN_NUM_1, medicalForm.getNum1());
			values.put(COLUMN_COMPLETE, medicalForm.getComplete());
			// New rows always start as not sent, and nothing in this class changes the flag later.
			values.put(COLUMN_SENT, "0");
			values.put(COLUMN_CDTS, medicalForm.getGeneralInfo().getCdts());
			values.put(COLUMN_UDTS, medicalForm.getGeneralInfo().getUdts());
			Gson gson = new Gson();
			values.put(COLUMN_FORM_BODY, gson.toJson(medicalForm));

			insertId = db.insert(TABLE_NAME_FORM, null, values);
			// Commits only for a positive row id; otherwise endTransaction rolls the insert back.
			if (insertId > 0) {
				db.setTransactionSuccessful();
			}
		} catch (Exception ex) {
		} finally {
			db.endTransaction();
			db.close();
		}
		return insertId;
	}

	/**
	 * Deletes every row whose num_1 matches, and returns the count or -1 after a swallowed
	 * exception.
	 */
	public long deleteMedicalForm(MedicalForm medicalForm) {
		long deleteRow = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			db.beginTransaction();

			int rowAffected = 0;
			String selection = COLUMN_NUM_1 + " = ?";
			String[] selectionArgs = { medicalForm.getNum1() };
			deleteRow = db.delete(TABLE_NAME_FORM, selection,
					selectionArgs);

			// The count is never negative, so this commits even when no row matched.
			if (deleteRow >= rowAffected) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {

		} finally {
			db.endTransaction();
			db.close();
		}

		return deleteRow;
	}

	/**
	 * A null selection makes delete remove every row and return how many went.
	 */
	public long cleanMedicalForm() {
		long deleteRow = -1;

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			db.beginTransaction();

			int rowAffected = 0;
			String selection = null;
			String[] selectionArgs = null;
			deleteRow = db.delete(TABLE_NAME_FORM, selection, selectionArgs);

			if (deleteRow >= rowAffected) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {

		} finally {
			db.endTransaction();
			db.close();
		}

		return deleteRow;
	}

	public MedicalForm getMedicalFormById(String eventId) {
		MedicalForm medicalForm = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// The sort by complete and then sent, both ascending as text, decides which row comes back
		// when several share num_1.
		Cursor cursor = db.query(TABLE_NAME_FORM, null, COLUMN_NUM_1 + " = ?",
				new String[] {  eventId }, null, null, MessageFormat.format(
						"{0}, {1} ASC", COLUMN_COMPLETE, COLUMN_SENT));

		// With no match the cursor is already past the end, so the loop is skipped and null is
		// returned.
		cursor.moveToFirst();

		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(COLUMN_FORM_BODY, cursor.getColumnIndex(COLUMN_FORM_BODY));

		// the last matching row wins
		while (!cursor.isAfterLast()) {
			medicalForm = getMedicalForm(cursor, map);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return medicalForm;
	}

	public List<MedicalForm> getAllMedicalForms() {
		List<MedicalForm> medicalForms = new ArrayList<MedicalForm>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Sorting by _id returns forms in insertion order.
		Cursor cursor = db.query(TABLE_NAME_FORM, null, null, null, null, null, COLUMN_ID_INTERNAL_FORM);

		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(COLUMN_FORM_BODY, cursor.getColumnIndex(COLUMN_FORM_BODY));

		while (cursor.moveToNext()) {
			medicalForms.add(getMedicalForm(cursor, map));
		}

		cursor.close();
		db.close();
		return medicalForms;
	}

	/**
	 * Only form_body is read, and the map keeps its column index so the index is looked up once
	 * per query.
	 */
	private MedicalForm getMedicalForm(Cursor cursor, Map<String, Integer> map) {
		Gson gson = new Gson();
		return gson.fromJson(cursor.getString(map.get(COLUMN_FORM_BODY)), MedicalForm.class);
	}
}
