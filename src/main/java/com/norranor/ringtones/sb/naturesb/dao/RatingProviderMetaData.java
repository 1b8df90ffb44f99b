/*
 * Holds the provider's authority, its table name, the content URI built from the two, and the
 * column names. The provider and its callers share these, so both sides agree on the URIs and
 * columns.
 */
package com.norranor.ringtones.sb.naturesb.dao;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the rating provider and of its one table.
 */
public class RatingProviderMetaData {

	public static final String AUTHORITY = "com.norranor.ringtones.sb.naturesb.ratings";

	public static final class RatingTableMetaData implements BaseColumns {

		public static final String TABLE_NAME = "ratings";
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ TABLE_NAME);

		/** Average of all users' ratings, as the rating server reports it. */
		public static final String RATING = "rating";
		/** This user's own rating. */
		public static final String MY_RATING = "my_rating";

		/**
		 * Column 0 is the sound's id, 1 the average rating and 2 the user's own rating.
		 */
		public static final String[] PROJECTION = { _ID, RATING, MY_RATING };
	}
}
