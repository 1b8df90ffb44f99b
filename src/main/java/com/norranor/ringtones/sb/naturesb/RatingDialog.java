/*
 * Shows a rating screen for one resource. It reads the stored average and the user's earlier
 * rating from the local rating content provider and lets the user pick a new rating on a bar. The
 * chosen rating goes to the remote rating service on a background task. That task writes the
 * returned average and the user's rating back into the provider. When the average is nonzero, the
 * activity hands both to its caller with RESULT_OK, then finishes. A send still running when the
 * activity is destroyed is cancelled.
 */
package com.norranor.ringtones.sb.naturesb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norranor.ringtones.sb.naturesb.dao.RatingProviderMetaData;
import com.norranor.ringtones.sb.naturesb.http.HttpClientFactory;
import com.norranor.ringtones.sb.naturesb.http.HttpGetRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingDialog extends Activity {

	private static final String TAG = "RatingDialogActivity";

	/**
	 * Average shown in the label; the service's returned average replaces it after a successful
	 * send.
	 */
	private float mAvgRating;
	private int mImageId;
	private int mResourceId;
	/** User's rating */
	private int mRating;

	private Button mOkButton;
	TextView mRatingText;
	TextView mMyRatingText;
	RatingBar mRatingBar;
	/**
	 * Holds the send task so onDestroy can cancel it; onPostExecute resets it to null.
	 */
	private AsyncTask<?, ?, ?> mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.your_rating));
		setContentView(R.layout.rating_dialog);

		Bundle extras = getIntent().getExtras();
		// The caller must pass the resource id as an int extra, because it keys both the provider
		// row and the service request path.
		mResourceId = extras.getInt(App.RESOURCE_ID);

		mRatingText = (TextView) findViewById(R.id.rating_text);
		mMyRatingText = (TextView) findViewById(R.id.my_rating_text);

		findViewById(R.id.rating_cancel_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		mOkButton = (Button) findViewById(R.id.rating_ok_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendRating(mImageId, mRating);
			}
		});
		// Stays disabled until the bar moves to a value different from the stored rating, so an
		// unchanged rating cannot be sent.
		mOkButton.setEnabled(false);

		mRatingBar = (RatingBar) findViewById(R.id.rating_bar);
		mRatingBar
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// initRatingDialog calls setRating with the stored value, which fires this
						// listener with an equal rating, so the button stays disabled. The float
						// is truncated, so a bar value of 3.5 stores 3.
						if (rating != mRating) {
							mOkButton.setEnabled(true);
							mRating = (int) rating;
							StringBuilder sb = new StringBuilder();
							sb.append(getString(R.string.your_rating))
									.append(" ").append(mRating).append("/")
									.append(App.MAX_RATING);
							mMyRatingText.setText(sb.toString());

						}
					}
				});

		initRatingDialog(mResourceId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a task still running is cancelled; cancel(true) may interrupt its worker thread.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}

	private void initRatingDialog(int id) {

		Uri uri = ContentUris.withAppendedId(
				RatingProviderMetaData.RatingTableMetaData.CONTENT_URI, id);

		// managedQuery ties the cursor to the activity lifecycle.
		Cursor c = managedQuery(uri, RatingProviderMetaData.RatingTableMetaData.PROJECTION, null,
				null, null);

		// With no row, the labels keep their layout text and mRating stays 0.
		if (!c.moveToFirst()) {
			Log.w(TAG, "Resource ID doesn't exist in the database.");
		} else {

			// Columns are read by position, so index 1 (average) and index 2 (user's rating)
			// depend on the order of PROJECTION.
			mAvgRating = c.getFloat(1);
			mRating = c.getInt(2);

			StringBuilder sb = new StringBuilder();
			sb.append(getString(R.string.rating_bar_label)).append(" ")
					.append(mAvgRating).append("/").append(App.MAX_RATING);
			mRatingText.setText(sb.toString());

			StringBuilder myRatingSb = new StringBuilder();
			myRatingSb.append(getString(R.string.your_rating)).append(" ")
					.append(mRating).append("/").append(App.MAX_RATING);
			mMyRatingText.setText(myRatingSb.toString());

			mRatingBar.setRating(mRating);

			c.close();
		}
	}

	/**
	 * Builds the parameters in the order the task expects: app id, resource id, rating.
	 */
	private void sendRating(int imageId, int rating) {

		// App id, resource id and the user's rating
		Integer[] params = new Integer[3];
		// RatingService fetches ratings with this same app id.
		params[0] = App.APP_ID;
		params[1] = mResourceId;
		params[2] = rating;

		// Each send creates its own progress dialog, which the task shows before the request and
		// dismisses afterwards.
		mTask = new SendRatingTask(new ProgressDialog(this)).execute(params);
	}

	/**
	 * Returns the average reported by the service, or 0 when no usable answer came back.
	 */
	private class SendRatingTask extends AsyncTask<Integer, Void, Double> {

		private ProgressDialog progressDialog;

		SendRatingTask(ProgressDialog progressDialog) {
			this.progressDialog = progressDialog;
		}

		@Override
		public void onPreExecute() {
			progressDialog
					.setMessage(getString(R.string.send_rating_progress));
			progressDialog.show();
		}

		@Override
		public Double doInBackground(Integer... params) {
			StringBuffer sb = new StringBuffer();
			// Path is app/resource/rating, for example .../rating/30028/12/4.
			sb.append(App.RATING_SERVICE_URI).append(params[0])
					.append('/').append(params[1]).append('/').append(params[2]);
            // Zero doubles as the "no result" marker that onPostExecute checks.
            double rating = 0;

            HttpGetRequest getRequest = new HttpGetRequest(HttpClientFactory.getClient(), sb.toString());
            String response = getRequest.execute();

			// A null or empty response skips the provider write and returns 0.
			if (response != null && !response.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(response);
                    rating = json.getDouble("rating");
                } catch (JSONException e) {
                    // A parse failure is logged, nothing is written and 0 is returned.
                    Log.e(TAG, StackTraceUtils.getCustomStackTrace(e));
                    return rating;
                }
                // The provider is updated only after a successful parse, storing the new average
                // and the user's rating in row params[1].
                ContentValues values = new ContentValues();
                values.put(RatingProviderMetaData.RatingTableMetaData.RATING, rating);
                values.put(RatingProviderMetaData.RatingTableMetaData.MY_RATING, params[2]);
                Uri uri = ContentUris.withAppendedId(
                        RatingProviderMetaData.RatingTableMetaData.CONTENT_URI, params[1]);
                ContentResolver cr = getContentResolver();
                cr.update(uri, values, null, null);
            }
			return rating;
		}

		@Override
		public void onPostExecute(Double result) {
			// If the activity is already finishing, the dialog and result are skipped and only the
			// task reference is cleared.
			if (isFinishing()) {
				mTask = null;
				return;
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			mTask = null;
            // A result of 0 means failure: there is no toast and no result, so the caller gets the
            // default RESULT_CANCELED. For example, a response of {"rating":3.5} gives 3.5f here
            // and RESULT_OK.
            if(result != 0) {
                mAvgRating = result.floatValue();
                Toast.makeText(
                        RatingDialog.this,
                        getString(R.string.send_rating_success),
                        Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.putExtra(App.AVERAGE_RATING, mAvgRating);
                // mRating is the value picked on the bar, the same one sent to the service.
                intent.putExtra(App.MY_RATING, mRating);
                intent.putExtra(App.RESOURCE_ID, mResourceId);
                setResult(RESULT_OK, intent);
            }
			finish();
		}

	}
}
