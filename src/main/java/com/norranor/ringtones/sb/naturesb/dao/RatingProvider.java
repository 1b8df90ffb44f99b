/*
 * Serves the ratings through a content provider over one SQLite table. It allows a query by table
 * URI or by sound id, and an update of one row by id. When the database is first made, the table
 * is filled with one zeroed row per soundboard button, found by its sbN_button id name, so callers
 * only ever update. Inserts and deletes are refused. An upgrade drops the table and fills it
 * again, so the stored ratings go back to 0.
 */
package com.norranor.ringtones.sb.naturesb.dao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.norranor.ringtones.sb.naturesb.App;
import com.norranor.ringtones.sb.naturesb.SoundboardActivity;
import com.norranor.ringtones.sb.naturesb.dao.RatingProviderMetaData.RatingTableMetaData;

/**
 * Keeps the average and the user's own rating of each sound. A sound's id is the id of its button
 * on the soundboard.
 */
public class RatingProvider extends ContentProvider {

	/**
	 * Codes that the URI matcher returns: 1 for the whole table and 2 for table/<id>.
	 */
	private static final int RATINGS = 1;
	private static final int RATING_ID = 2;
	/**
	 * Selects a single row. The id is bound from the URI's last segment rather than written into
	 * the SQL.
	 */
	private static final String WHERE_ID = RatingTableMetaData._ID + "=?";

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(RatingProviderMetaData.AUTHORITY, RatingTableMetaData.TABLE_NAME,
				RATINGS);
		// "/#" matches only a numeric last segment, so ratings/12 gives RATING_ID and ratings/abc
		// gives NO_MATCH.
		sUriMatcher.addURI(RatingProviderMetaData.AUTHORITY, RatingTableMetaData.TABLE_NAME
				+ "/#", RATING_ID);
	}

	private DatabaseHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Kept so that onCreate can look up the button ids in the resources.
		 */
		private final Context mContext;

		DatabaseHelper(Context context) {
			super(context, App.DB_NAME, null, App.DB_VERSION);
			mContext = context;
		}

		/**
		 * Every sound gets its row here, rated 0 by all and by the user, so that later ratings
		 * only update.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + RatingTableMetaData.TABLE_NAME + " ("
					+ RatingTableMetaData._ID + " INTEGER PRIMARY KEY, "
					+ RatingTableMetaData.RATING + " REAL NOT NULL DEFAULT 0, "
					+ RatingTableMetaData.MY_RATING + " INTEGER NOT NULL DEFAULT 0)");
			ContentValues values = new ContentValues();
			// The names run from sb1_button to sb<INITIAL_CAPACITY>_button. The same values object
			// is reused, and each insert changes only _ID, so RATING and MY_RATING take their
			// column default of 0.
			for (int position = 1; position <= SoundboardActivity.INITIAL_CAPACITY; position++) {
				values.put(RatingTableMetaData._ID, mContext.getResources().getIdentifier(
						"sb" + position + "_button", "id", mContext.getPackageName()));
				db.insert(RatingTableMetaData.TABLE_NAME, null, values);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + RatingTableMetaData.TABLE_NAME);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		// Nothing is opened here. The database is made or upgraded on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		switch (sUriMatcher.match(uri)) {
		case RATINGS:
			// Whole-table queries pass the caller's selection through unchanged.
			return db.query(RatingTableMetaData.TABLE_NAME, projection, selection, selectionArgs,
					null, null, sortOrder);
		case RATING_ID:
			// For a row URI, the caller's selection and arguments are ignored, and only the id in
			// the URI selects the row.
			return db.query(RatingTableMetaData.TABLE_NAME, projection, WHERE_ID,
					new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Only one sound's row, named by the URI's id, is updated.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (sUriMatcher.match(uri) != RATING_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Returns the number of rows changed: 1 for a known sound and 0 for an id that has no row.
		return mOpenHelper.getWritableDatabase().update(RatingTableMetaData.TABLE_NAME, values,
				WHERE_ID, new String[] { uri.getLastPathSegment() });
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * The rows are made with the table; none are added or deleted.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
