/*
 * IntentService whose handler builds one request from the rating service base address plus the app
 * id. It expects a JSON object with a "ratings" array of objects carrying "id" and "rating". Each
 * entry's rating overwrites the RATING column of the provider row with that id. Intents are
 * handled one at a time on the service's worker thread.
 */
package com.norranor.ringtones.sb.naturesb;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.norranor.ringtones.sb.naturesb.dao.RatingProviderMetaData;
import com.norranor.ringtones.sb.naturesb.http.HttpClientFactory;
import com.norranor.ringtones.sb.naturesb.http.HttpGetRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches every rating for one app and copies each average into the local rating table.
 */
public class RatingService extends IntentService {

	public static final String RATING_SERVICE_ACTION = ".action.ACTION_MAIN";
	private static final String TAG = "RatingService";

	public RatingService() {
		super("RatingService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the service's worker thread, so it stops only once the ratings are stored.
		new GetRatingsTask().doInBackground(App.APP_ID);
	}

	/**
	 * Its doInBackground is called directly, so it runs synchronously on the calling thread and no
	 * onPostExecute step follows.
	 */
	private class GetRatingsTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			StringBuffer sb = new StringBuffer();

			// The app id is appended with no separator, so the base address must already end where
			// the id belongs.
			sb.append(App.RATING_SERVICE_URI).append(params[0]);

			HttpGetRequest getRequest = new HttpGetRequest(HttpClientFactory.getClient(), sb.toString());

			String response = getRequest.execute();
			// A status other than 200 gives null, and there is nothing to store.
			if (response == null) {
				return null;
			}

			ContentResolver cr = App.getContext().getContentResolver();
			
			try {
				JSONObject json = new JSONObject(response);
				JSONArray ratings = json.getJSONArray("ratings");
				int size = ratings.length();
				// One ContentValues is reused and cleared after each row, so every update sets
				// only RATING and leaves MY_RATING untouched.
				ContentValues values = new ContentValues();
				for (int i = 0; i < size; i++) {
					json = ratings.getJSONObject(i);
					int id = json.getInt("id");
					values.put(RatingProviderMetaData.RatingTableMetaData.RATING, json.getDouble("rating"));
					
					Uri uri = ContentUris.withAppendedId(
							RatingProviderMetaData.RatingTableMetaData.CONTENT_URI, id);
					// An id with no local row updates nothing, and no row is inserted.
					cr.update(uri, values, null, null);
					
					values.clear();
				}
				
			} catch (JSONException e) {
				// A malformed entry stops the loop, but rows already updated keep their new
				// ratings.
				Log.e(TAG, StackTraceUtils.getCustomStackTrace(e));
			}
			return null;
		}

	}
}
