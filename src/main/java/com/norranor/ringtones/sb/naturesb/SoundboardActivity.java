/*
 * Builds a 39-button soundboard. A tap plays a bundled raw sound. A long press opens a
 * quick-action menu that can copy the sound to external storage and register it in the media store
 * as a ringtone, notification or alarm, assign it to a contact, rate it, or remove the copies. The
 * static soundMap is keyed by each button's layout id and filled by setupButton in onCreate, so it
 * must be filled before updateRatings, getFile or any menu action reads it. One static MediaPlayer
 * is shared by every button. Ratings are read from a local content provider into each button's
 * small RatingBar, refreshed by a background web fetch and by the rating dialog's result.
 */
package com.norranor.ringtones.sb.naturesb;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.norranor.ringtones.sb.naturesb.actionbar.ActionItem;
import com.norranor.ringtones.sb.naturesb.actionbar.QuickAction;
import com.norranor.ringtones.sb.naturesb.dao.RatingProviderMetaData;
import com.norranor.ringtones.sb.naturesb.http.HttpClientFactory;
import com.norranor.ringtones.sb.naturesb.http.HttpGetRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundboardActivity extends Activity implements MobclixAdViewListener {

	/**
	 * Equals the number of setupButton calls in onCreate.
	 */
	public static final int INITIAL_CAPACITY = 39;
	private static final String TAG = "SoundboardActivity";
	private static final String QUERY_STRING = "query";
	/**
	 * onActivityResult has no case for this code, so the contact screen's result goes only to
	 * super.
	 */
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;
	private static final int RINGTONE_PICKER_RESULT = 999;
	private static final int RATING_DIALOG = 3;
	/**
	 * When true, GetRatingsTask logs a stack trace for JSON parse failures.
	 */
	private static final boolean DEBUG = true;
	public static final String RINGTONE_TYPE = "Ringtone";
	public static final String NOTIFICATION_TYPE = "Notification";
	public static final String ALARM_TYPE = "Alarm";
	/**
	 * These three segments are appended to the external storage root in getFile. Each begins and
	 * ends with '/', so the file name can follow directly.
	 */
	public static final String RINGTONE_PATH = "/media/audio/ringtones/";
	public static final String ALARM_PATH = "/media/audio/alarms/";
	public static final String NOTIFICATION_PATH = "/media/audio/notifications/";

	/**
	 * Key is the layout id of a button's FrameLayout. setupButton puts into it again whenever the
	 * activity is created, replacing the entry for the same key.
	 */
	public static Map<Integer, Ringtone> soundMap = new HashMap<Integer, Ringtone>(
			INITIAL_CAPACITY);
	/**
	 * Shared by every button and across activity instances. onDestroy releases it and sets it to
	 * null, and every later use checks for null first.
	 */
	private static MediaPlayer mp = new MediaPlayer();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setupButton, which looks up each button's views in this layout.
		setContentView(R.layout.main);

		// Arguments are the "#n" label position, the button's FrameLayout id (also its soundMap
		// key), the sound to play and the button image.
		setupButton(1, R.id.sb1_button, R.raw.sb1, R.drawable.sb1);
		setupButton(2, R.id.sb2_button, R.raw.sb2, R.drawable.sb2);
		setupButton(3, R.id.sb3_button, R.raw.sb3, R.drawable.sb3);
		setupButton(4, R.id.sb4_button, R.raw.sb4, R.drawable.sb4);
		setupButton(5, R.id.sb5_button, R.raw.sb5, R.drawable.sb5);
		setupButton(6, R.id.sb6_button, R.raw.sb6, R.drawable.sb6);
		setupButton(7, R.id.sb7_button, R.raw.sb7, R.drawable.sb7);
		setupButton(8, R.id.sb8_button, R.raw.sb8, R.drawable.sb8);
		setupButton(9, R.id.sb9_button, R.raw.sb9, R.drawable.sb9);
		setupButton(10, R.id.sb10_button, R.raw.sb10, R.drawable.sb10);
		setupButton(11, R.id.sb11_button, R.raw.sb11, R.drawable.sb11);
		setupButton(12, R.id.sb12_button, R.raw.sb12, R.drawable.sb12);
		setupButton(13, R.id.sb13_button, R.raw.sb13, R.drawable.sb13);
		setupButton(14, R.id.sb14_button, R.raw.sb14, R.drawable.sb14);
		setupButton(15, R.id.sb15_button, R.raw.sb15, R.drawable.sb15);
		setupButton(16, R.id.sb16_button, R.raw.sb16, R.drawable.sb16);
		setupButton(17, R.id.sb17_button, R.raw.sb17, R.drawable.sb17);
		setupButton(18, R.id.sb18_button, R.raw.sb18, R.drawable.sb18);
		setupButton(19, R.id.sb19_button, R.raw.sb19, R.drawable.sb19);
		setupButton(20, R.id.sb20_button, R.raw.sb20, R.drawable.sb20);
		setupButton(21, R.id.sb21_button, R.raw.sb21, R.drawable.sb21);
		setupButton(22, R.id.sb22_button, R.raw.sb22, R.drawable.sb22);
		setupButton(23, R.id.sb23_button, R.raw.sb23, R.drawable.sb23);
		setupButton(24, R.id.sb24_button, R.raw.sb24, R.drawable.sb24);
		setupButton(25, R.id.sb25_button, R.raw.sb25, R.drawable.sb25);
		setupButton(26, R.id.sb26_button, R.raw.sb26, R.drawable.sb26);
		setupButton(27, R.id.sb27_button, R.raw.sb27, R.drawable.sb27);
		setupButton(28, R.id.sb28_button, R.raw.sb28, R.drawable.sb28);
		setupButton(29, R.id.sb29_button, R.raw.sb29, R.drawable.sb29);
		setupButton(30, R.id.sb30_button, R.raw.sb30, R.drawable.sb30);
		setupButton(31, R.id.sb31_button, R.raw.sb31, R.drawable.sb31);
		setupButton(32, R.id.sb32_button, R.raw.sb32, R.drawable.sb32);
		setupButton(33, R.id.sb33_button, R.raw.sb33, R.drawable.sb33);
		setupButton(34, R.id.sb34_button, R.raw.sb34, R.drawable.sb34);
		setupButton(35, R.id.sb35_button, R.raw.sb35, R.drawable.sb35);
		setupButton(36, R.id.sb36_button, R.raw.sb36, R.drawable.sb36);
		setupButton(37, R.id.sb37_button, R.raw.sb37, R.drawable.sb37);
		setupButton(38, R.id.sb38_button, R.raw.sb38, R.drawable.sb38);
		setupButton(39, R.id.sb39_button, R.raw.sb39, R.drawable.sb39);

		// Runs only after all buttons are set up, because it looks each database row's id up in
		// soundMap and in the layout.
		updateRatings();
		// If external media is not writable, a toast is shown and the activity finishes. finish()
		// does not end onCreate, so the ad setup and the startup sound below still run.
		if (SdCardUtils.isMediaWritable(true)) {
			new GetRatingsTask().execute();
		} else {
			Toast.makeText(this, getResources().getString(R.string.no_sd_card),
					Toast.LENGTH_LONG).show();
			finish();
		}

		AdManager.setTestDevices(new String[] { "emulator",
				"7787EE7A00C6881E01E49C8E9B5BA0F8",
				"040373BF1401001C"
		});

		// Mobclix
		MobclixMMABannerXLAdView topAdView = (MobclixMMABannerXLAdView) findViewById(R.id.adview_banner_top);
		// Registers this activity so the callbacks below can show or hide each banner.
		topAdView.addMobclixAdViewListener(this);

		MobclixMMABannerXLAdView midAdView = (MobclixMMABannerXLAdView) findViewById(R.id.adview_banner_mid);
		midAdView.addMobclixAdViewListener(this);

		MobclixMMABannerXLAdView bottomAdView = (MobclixMMABannerXLAdView) findViewById(R.id.adview_banner_bottom);
		bottomAdView.addMobclixAdViewListener(this);

		try {
			// Replaces the player created at class load with one for sb26. If create returns null,
			// start() throws, the empty catch swallows it, and mp stays null until the next tap.
			mp = MediaPlayer.create(SoundboardActivity.this,
					R.raw.sb26);
			mp.start();
		} catch (Exception e) {
		}
	}

	public void onSuccessfulLoad(MobclixAdView view) {
		Log.i(TAG, "The ad request was successful!");
		// Makes the ad view visible once it has loaded.
		view.setVisibility(View.VISIBLE);
	}

	public void onFailedLoad(MobclixAdView view, int errorCode) {
		Log.i(TAG, "The ad request failed with error code: " + errorCode);
		// On failure only MobclixIABRectangleMAdView instances are hidden; any other view keeps
		// its current visibility.
		if (view instanceof MobclixIABRectangleMAdView) {
			view.setVisibility(View.GONE);
		}
	}

	public boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode) {
		Log.v(TAG, "The ad request returned open allocation code: " + openAllocationCode);
		return false;
	}

	/**
	 * Supplies the keywords string resource to the ad library.
	 */
	public String keywords() {
		return getString(R.string.keywords);
	}

	public String query() {
		return QUERY_STRING;
	}

	public void onAdClick(MobclixAdView view) {
		Log.i(TAG, "Ad clicked!");
	}

	public void onCustomAdTouchThrough(MobclixAdView view, String string) {
		Log.i(TAG, "The custom ad responded with '" + string
				+ "' when touched!");

	}

	@Override
	protected void onStop() {
		super.onStop();
		// The player is only stopped here. It is released on the next button click or in onDestroy.
		if (mp != null) {
			mp.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting the field to null makes onStop and the tap handler skip the released player.
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		float rating;
		int resourceId;
		Uri uri = null;
		switch (requestCode) {
		case RINGTONE_PICKER_RESULT:
			// A null picked URI leaves the default ringtone unchanged.
			if (resultCode == Activity.RESULT_OK) {
				uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this,
							RingtoneManager.TYPE_RINGTONE, uri);
				}
			}
			break;
		case RATING_DIALOG:
			if (resultCode == RESULT_OK) {
				// 0.0f is also the fallback when the extra is missing, and in that case the bar is
				// left as it was.
				rating = data.getFloatExtra(App.AVERAGE_RATING, 0.0f);
				int myRating = data.getIntExtra(App.MY_RATING, 0);
				resourceId = data.getIntExtra(App.RESOURCE_ID, 0);
				if (rating != 0.0f) {
					setRating(resourceId, rating, myRating);
				}
			}
			break;
		}

		// Called for every request code, including ones this switch does not handle.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the button's small RatingBar is updated here. Unlike updateRatings, the Ringtone entry
	 * in soundMap keeps its old values.
	 */
	private void setRating(int resourceId, float rating, int myRating) {
		FrameLayout layout = (FrameLayout) findViewById(resourceId);
		RatingBar ratingBar = (RatingBar) layout
				.findViewById(R.id.ratingbar_small);
		ratingBar.setRating(rating);
	}

	/**
	 * Every button layout holds children with the same ids (sound_button, buttonTitle,
	 * ratingbar_small), so each lookup is scoped to the FrameLayout found by resourceId.
	 */
	private void setupButton(int position, final int resourceId, final int rawId,
			int drawableId) {
		Ringtone ringtoneInfo = new Ringtone(resourceId, rawId, position);
		soundMap.put(resourceId, ringtoneInfo);

		// Setup sounds
		FrameLayout imageButtonLayout = (FrameLayout) findViewById(resourceId);
		ImageButton imageButton = (ImageButton) imageButtonLayout
				.findViewById(R.id.sound_button);
		imageButton.setImageDrawable(getResources().getDrawable(drawableId));
		TextView buttonText = (TextView) imageButtonLayout
				.findViewById(R.id.buttonTitle);
		buttonText.setText("#" + position);

		imageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Releasing the previous player cuts off whatever sound is still playing, so only
				// one sound plays at a time.
				if (mp != null) {
					mp.release();
				}
				// create returns null on failure; mp then stays null and the next tap skips the
				// release.
				mp = MediaPlayer.create(SoundboardActivity.this, rawId);
				if (mp != null) {
					mp.start();
				} else {
					Log.e(TAG, "Cannot create media player!");
				}
			}
		});

		imageButton.setOnLongClickListener(new View.OnLongClickListener() {

			public boolean onLongClick(View view) {
				// Vibrate
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Gives a 30 ms vibration as feedback for the long press.
				v.vibrate(30);
				if (mp != null) {
					// Playback is only stopped here; the next tap releases this player.
					mp.stop();
				}
				// Declared final so every item's listener can dismiss the same popup after acting.
				final QuickAction qa = new QuickAction(view);

				ActionItem ringtone = new ActionItem();

				ringtone.setTitle(getString(R.string.ringtone));
				ringtone.setIcon(getResources().getDrawable(R.drawable.ringtone));
				ringtone.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Copies the sound into the ringtone folder, makes it the default
						// ringtone, and toasts on success.
						saveSound(resourceId, RingtoneManager.TYPE_RINGTONE);
						qa.dismiss();
					}
				});

				ActionItem ringtoneContact = new ActionItem();

				ringtoneContact.setTitle(getString(R.string.contact_ringtone));
				ringtoneContact.setIcon(getResources().getDrawable(
						R.drawable.customringtone));
				ringtoneContact.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Saves a ringtone-type copy without changing the default, then opens the
						// contact chooser.
						chooseContactForRingtone(resourceId);
						qa.dismiss();
					}
				});

				ActionItem notification = new ActionItem();

				notification.setTitle(getString(R.string.notification));
				notification.setIcon(getResources().getDrawable(R.drawable.notification));
				notification.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						saveSound(resourceId, RingtoneManager.TYPE_NOTIFICATION);
						qa.dismiss();
					}
				});

				ActionItem alarm = new ActionItem();

				alarm.setTitle(getString(R.string.alarm));
				alarm.setIcon(getResources()
						.getDrawable(R.drawable.alarm));
				alarm.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						saveSound(resourceId, RingtoneManager.TYPE_ALARM);
						qa.dismiss();
					}
				});

				ActionItem rate = new ActionItem();

				rate.setTitle(getString(R.string.rate));
				rate.setIcon(getResources()
						.getDrawable(R.drawable.rate));
				rate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showRatingDialog(resourceId);
						qa.dismiss();
					}
				});

				ActionItem remove = new ActionItem();

				remove.setTitle(getString(R.string.remove));
				remove.setIcon(getResources()
						.getDrawable(R.drawable.remove));
				remove.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Removes the copies of all three types, not only those this button saved.
						deleteRingtone(resourceId);
						qa.dismiss();
					}
				});

				qa.addActionItem(ringtone);
				qa.addActionItem(ringtoneContact);
				qa.addActionItem(notification);
				qa.addActionItem(alarm);
				qa.addActionItem(rate);
				qa.addActionItem(remove);
				qa.show();

				// Returning true consumes the long press, so releasing it does not also fire the
				// click listener and play the sound again.
				return true;
			}
		});
	}

	/**
	 * The dialog's result is handled in the RATING_DIALOG case of onActivityResult, which reads
	 * the resource id back from the result extras.
	 */
	private void showRatingDialog(int resourceId) {
		Intent i = new Intent(SoundboardActivity.this, RatingDialog.class);
		i.putExtra(App.RESOURCE_ID, resourceId);
		startActivityForResult(i, RATING_DIALOG);
	}

	/**
	 * Save the sound to storage and set it as the default for the given type
	 * 
	 * @param resourceId
	 * @param type
	 */
	private boolean addAndSetRingtone(int resourceId, int type) {
		// type is a RingtoneManager constant. It chooses the folder and media flags in addRingtone
		// and also which default is replaced here.
		Uri uri = addRingtone(resourceId, type);
		boolean success = (uri != null);
		if (success) {
			// The default changes only when the media store insert returned a URI.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}

		return success;
	}

	/**
	 * Save the sound to storage and add it to the media database
	 * 
	 * @param resourceId
	 * @param type
	 * @return the new media URI, or null on failure
	 */
	private Uri addRingtone(int resourceId, int type) {
		// Precondition: resourceId must be a key set up by setupButton, otherwise ringtoneInfo is
		// null.
		Ringtone ringtoneInfo = soundMap.get(resourceId);

		// Save ringtone in the sdcard
		InputStream byteTone = getResources().openRawResource(
				ringtoneInfo.getRingtoneId());
		byte[] tempStore;
		Uri newUri = null;

		try {
			// The whole sound is buffered in memory: available() sets the array length and one
			// read fills it.
			tempStore = new byte[byteTone.available()];
			byteTone.read(tempStore);
			byteTone.close();
		} catch (IOException e) {
			// Returning null makes addAndSetRingtone report failure, so saveSound shows no toast.
			return newUri;
		}

		File sbFile = getFile(resourceId, type);
		// On the first save the media folder under external storage may not exist yet.
		if (!sbFile.getParentFile().exists()) {
			sbFile.getParentFile().mkdirs();
		}

		FileOutputStream saveTone = null;
		try {
			saveTone = new FileOutputStream(sbFile.getAbsolutePath());

			saveTone.write(tempStore);
			saveTone.flush();
			saveTone.close();
		} catch (FileNotFoundException e) {
			// Thrown by the constructor, so there is no stream to close here.
			return newUri;
		} catch (IOException e) {
			try {
				saveTone.close();
			} catch (IOException closeException) {
			}
			return newUri;
		}

		// Measured after the write, so the stored size matches the bytes on disk.
		long fileSize = sbFile.length();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, sbFile.getAbsolutePath());
		// The title keeps its spaces while getFile's name uses underscores. For a title "Rain
		// Drops" the title is "<prefix> Rain Drops" and the file is "<prefix> Rain_Drops.mp3".
		values.put(MediaStore.MediaColumns.TITLE, getString(R.string.tone_prefix)
				+ ' ' + ringtoneInfo.getTitle(type));
		values.put(MediaStore.MediaColumns.SIZE, fileSize);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		values.put(MediaStore.Audio.Media.ARTIST, "Example Studio");
		// For the three known types exactly one of these flags is true; for any other type all
		// three are false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		// Delete older copies
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sbFile
				.getAbsolutePath());
		String where = MediaStore.MediaColumns.DATA + "=\""
				+ sbFile.getAbsolutePath() + "\"";
		getContentResolver().delete(uri, where, null);

		// Add the new copy to the media database
		newUri = getContentResolver().insert(uri, values);

		return newUri;
	}

	/**
	 * Builds <external storage>/media/audio/<kind>/<prefix> <title>.mp3, with spaces in the title
	 * replaced by underscores. For TYPE_ALARM and a title "Thunder Storm" it ends in
	 * alarms/<prefix> Thunder_Storm.mp3. Only the three RingtoneManager types add a folder.
	 */
	private File getFile(int resourceId, int type) {
		StringBuffer sbPath = new StringBuffer();
		sbPath.append(Environment.getExternalStorageDirectory());

		Ringtone ringtoneInfo = soundMap.get(resourceId);

		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			sbPath.append(NOTIFICATION_PATH);
		} else if (type == RingtoneManager.TYPE_ALARM) {
			sbPath.append(ALARM_PATH);
		} else if (type == RingtoneManager.TYPE_RINGTONE) {
			sbPath.append(RINGTONE_PATH);
		}

		String filename = getString(R.string.tone_prefix) + ' '
				+ ringtoneInfo.getTitle(type).replaceAll(" ", "_") + ".mp3";
		sbPath.append(filename);

		return new File(sbPath.toString());
	}

	/**
	 * The per-type results are ignored. The toast uses the ringtone-type title and is shown
	 * whether or not anything was deleted.
	 */
	private void deleteRingtone(int resourceId) {
		deleteRingtone(resourceId, RingtoneManager.TYPE_RINGTONE);
		deleteRingtone(resourceId, RingtoneManager.TYPE_NOTIFICATION);
		deleteRingtone(resourceId, RingtoneManager.TYPE_ALARM);
		Ringtone ringtoneInfo = soundMap.get(resourceId);

		String fileName = getString(R.string.tone_prefix) + ' '
				+ ringtoneInfo.getTitle(RingtoneManager.TYPE_RINGTONE);
		CharSequence toastMsg = MessageFormat.format(getText(
				R.string.ringtone_removed).toString(), fileName);
		Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Deletes the file if it exists, then removes media rows matching its path. Returns true when
	 * the media store deleted no rows.
	 */
	private boolean deleteRingtone(int resourceId, int type) {
		File sbFile = getFile(resourceId, type);

		if (sbFile.exists()) {
			sbFile.delete();
		}
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(sbFile
				.getAbsolutePath());
		String where = MediaStore.MediaColumns.DATA + "=\""
				+ sbFile.getAbsolutePath() + "\"";
		int deleteCode = getContentResolver().delete(uri, where, null);
		return deleteCode == 0;
	}

	/**
	 * Only success is toasted; a failed save shows nothing.
	 */
	private boolean saveSound(int resourceId, int type) {
		CharSequence toastMsg;
		boolean success = addAndSetRingtone(resourceId, type);

		Ringtone ringtoneInfo = soundMap.get(resourceId);
		String fileName = getString(R.string.tone_prefix) + ' '
				+ ringtoneInfo.getTitle(type);
		if (success) {
			switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				toastMsg = MessageFormat.format(getText(
						R.string.ringtone_set_text).toString(), fileName);
				break;
			case RingtoneManager.TYPE_ALARM:
				toastMsg = MessageFormat.format(getText(
						R.string.alarm_set_text).toString(), fileName);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				toastMsg = MessageFormat.format(getText(
						R.string.notification_set_text).toString(), fileName);
				break;
			// An unknown type reaches this branch after addAndSetRingtone has already saved the
			// file, yet the call still returns false with an error toast.
			default:
				toastMsg = MessageFormat.format(getText(
						R.string.illegal_media_type_error).toString(), fileName);
				success = false;
				break;
			}
			Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
		}
		return success;
	}

	/**
	 * For ringtones only; save the sound and open a screen to choose the
	 * contact to assign it to
	 */
	private boolean chooseContactForRingtone(int resourceId) {
		Uri uri = addRingtone(resourceId, RingtoneManager.TYPE_RINGTONE);
		try {
			if (uri != null) {
				// The new media URI is sent as the data of an ACTION_EDIT intent to
				// ChooseContactActivity, named by class within this package.
				Intent intent = new Intent(android.content.Intent.ACTION_EDIT,
						uri);
				intent.setClassName(this.getPackageName(), getPackageName()
						+ ".ChooseContactActivity");
				startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
			} else {
				Toast.makeText(this, getText(R.string.cannot_assign),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e("Ringtones", "Couldn't open Choose Contact window");
		}
		return true;
	}

	/**
	 * Bring up menu when the menu key is pressed
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		// Vibrate
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 30 ms each time the system asks for the options menu.
		v.vibrate(30);

		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Handle clicks on the menu items
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings_menu_item:
			Intent settingsActivity = new Intent(this,
					RingtonePreferences.class);
			startActivity(settingsActivity);
			return true;
		case R.id.about_menu_item:
			// Start the About screen
			Intent aboutActivity = new Intent(this, About.class);
			startActivity(aboutActivity);
			return true;
		case R.id.close_menu_item:
			// Close the application
			finish();
			return true;
		}
		// Returning false for unknown items lets the system continue its own handling.
		return false;
	}

	/**
	 * Loop over a cursor and update the UI
	 */
	private void updateRatings() {
		// managedQuery lets the activity manage this cursor.
		Cursor cursor = managedQuery(
				RatingProviderMetaData.RatingTableMetaData.CONTENT_URI,
				RatingProviderMetaData.RatingTableMetaData.PROJECTION, null,
				null, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				// Columns are read by position, so PROJECTION must list the resource id, the
				// average rating and the user's own rating in that order.
				int id = cursor.getInt(0);
				float rating = cursor.getFloat(1);
				int myRating = cursor.getInt(2);
				// Every row's id must be a soundMap key and a view id in this layout.
				Ringtone ringtoneInfo = soundMap.get(id);
				ringtoneInfo.setMyRating(myRating);
				ringtoneInfo.setAverageRating(rating);
				FrameLayout layout = (FrameLayout) findViewById(id);
				RatingBar ratingBar = (RatingBar) layout
						.findViewById(R.id.ratingbar_small);
				ratingBar.setRating(rating);
				cursor.moveToNext();
			}
		} else {
			// An empty rating table only logs this; the bars keep their layout defaults.
			Log.e(TAG, "Resource ID doesn't exist in the database.");
		}

		cursor.close();
	}

	/**
	 * Fetches RATING_SERVICE_URI followed directly by APP_ID. The expected JSON is
	 * {"ratings":[{"id":..,"rating":..}, ...]}, and each entry overwrites the RATING column of the
	 * provider row with that id.
	 */
	private class GetRatingsTask extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... params) {
			StringBuffer sb = new StringBuffer();
			sb.append(App.RATING_SERVICE_URI)
					.append(App.APP_ID);
			HttpGetRequest get = new HttpGetRequest(HttpClientFactory
					.getClient(), sb.toString());
			String jsonString = get.execute();
			// A null or empty response writes nothing and skips the refresh.
			if (jsonString != null && (!jsonString.equals(""))) {
				ContentResolver contentResolver = App.getContext()
						.getContentResolver();
				try {
					JSONObject jsonObj = new JSONObject(jsonString);
					JSONArray ratings = jsonObj.getJSONArray("ratings");
					int jsonArrayLength = ratings.length();
					// One ContentValues is reused for every entry and cleared after each update,
					// so no column carries over.
					ContentValues values = new ContentValues();
					for (int i = 0; i < jsonArrayLength; i++) {
						JSONObject obj = ratings.getJSONObject(i);
						int resourceId = obj.getInt("id");
						float rating = (float) obj.getDouble("rating");

						values.put(RatingProviderMetaData.RatingTableMetaData.RATING, rating);

						Uri ratingUri = ContentUris.withAppendedId(
								RatingProviderMetaData.RatingTableMetaData.CONTENT_URI,
								resourceId);

						contentResolver.update(ratingUri, values, null, null);
						values.clear();
					}
				} catch (JSONException e) {
					if (DEBUG) {
						Log.e(TAG, StackTraceUtils.getCustomStackTrace(e));
					}
				}
				// Reloads every bar from the provider, even after a parse error.
				updateRatings();
			}
			return null;
		}

	}
}
