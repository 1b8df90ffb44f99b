package com.norranor.ringtones.sb.naturesb.host;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Host stand-in for the media store, which Robolectric has in a form that refuses
 * MediaColumns.DATA. Like the old Android this app targets, it keeps the audio rows with their file
 * path, and answers a row's MIME type, which RingtoneManager checks before it makes a sound the
 * default.
 */
public class MediaStoreProvider extends TableProvider {

	public MediaStoreProvider() {
		super("audio", MediaStore.MediaColumns.DATA + ", " + MediaStore.MediaColumns.TITLE + ", "
				+ MediaStore.MediaColumns.SIZE + ", " + MediaStore.MediaColumns.MIME_TYPE + ", "
				+ MediaStore.Audio.Media.ARTIST + ", " + MediaStore.Audio.Media.IS_RINGTONE + ", "
				+ MediaStore.Audio.Media.IS_NOTIFICATION + ", " + MediaStore.Audio.Media.IS_ALARM
				+ ", " + MediaStore.Audio.Media.IS_MUSIC);
	}

	@Override
	public String getType(Uri uri) {
		Cursor cursor = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null,
				null);
		try {
			// A table URI gets its first row's type, or null when the table is empty, where
			// Android's media store answers its directory type.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}
}
