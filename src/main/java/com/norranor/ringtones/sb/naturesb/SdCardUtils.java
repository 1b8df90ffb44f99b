/*
 * Reads the external storage state on each call and answers whether that storage can be used.
 */
package com.norranor.ringtones.sb.naturesb;

import android.os.Environment;

/**
 * Tells whether the external storage, where the sounds are saved, can be used.
 */
public class SdCardUtils {

	/**
	 * A card mounted read-only only counts when no write access is asked for.
	 */
	public static boolean isMediaWritable(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		// A read-only card gives true when requireWriteAccess is false and false when it is true,
		// and every other state gives false.
		return !requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
