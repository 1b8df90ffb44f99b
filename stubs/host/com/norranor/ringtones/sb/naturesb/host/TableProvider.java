package com.norranor.ringtones.sb.naturesb.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Host stand-in base: a system content provider that Robolectric lacks, kept as one table of real
 * rows in an in-memory SQLite database. A URI that ends in a number names the row with that _id;
 * any other URI names the whole table.
 */
public abstract class TableProvider extends ContentProvider {

	private final String mTable;
	private final String mColumns;
	private SQLiteDatabase mDb;

	protected TableProvider(String table, String columns) {
		mTable = table;
		mColumns = columns;
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ mColumns + ")");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mDb.query(mTable, projection, where(uri, selection), args(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.insert(mTable, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(mTable, values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(mTable, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// Always null, where Android's providers answer a MIME type for each URI.
		return null;
	}

	private static boolean isRow(Uri uri) {
		return TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}

	private static String where(Uri uri, String selection) {
		// A row URI drops the caller's selection and its args, where Android's providers combine
		// them with the _id.
		return isRow(uri) ? "_id=?" : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return isRow(uri) ? new String[] { uri.getLastPathSegment() } : selectionArgs;
	}
}
