/*
 * Robolectric tests of the soundboard screen. They cover playing sounds, the long-press action
 * popup, saving a sound as a ringtone, notification or alarm, removing saved sounds, choosing a
 * contact's ringtone, and the options menu. Buttons are found by their sbN_button id names and
 * actions by their index in the popup. Each action tap idles the main looper so that queued work
 * finishes before the asserts. Every media player the app creates is recorded so the newest one
 * can be checked, and RatingTest reuses tapAction.
 */
package com.norranor.ringtones.sb.naturesb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norranor.ringtones.sb.naturesb.host.Host;
import com.norranor.ringtones.sb.naturesb.host.RatingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardActivityTest {

	/**
	 * Indexes of the actions in the order the popup lists them. Index 4, rate, is used from
	 * RatingTest.
	 */
	private static final int RINGTONE = 0;
	private static final int CONTACT_RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 3;
	private static final int REMOVE = 5;

	private RatingServer server;
	/**
	 * Filled by the create listener in order of creation, so the last entry is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws IOException {
		server = Host.setUp();
		// Background work runs at once, so each test sees what the tasks did.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** 39 captioned buttons, the start-up sound, and a tap plays that button's sound alone. */
	@Test
	public void playsTheTappedSound() {
		SoundboardActivity activity = Robolectric.setupActivity(SoundboardActivity.class);
		// Captions run from "#1" to "#39", one per button position.
		for (int position = 1; position <= 39; position++) {
			assertEquals("#" + position, ((TextView) button(activity, position).findViewById(
					R.id.buttonTitle)).getText().toString());
		}
		// The board plays sb26 as soon as it starts, before any tap.
		assertPlaying(R.raw.sb26);

		soundButton(activity, 7).performClick();
		MediaPlayer first = assertPlaying(R.raw.sb7);
		soundButton(activity, 39).performClick();
		assertPlaying(R.raw.sb39);
		// The earlier player has reached END, so a new tap releases the old sound rather than
		// playing both.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	/** Without a writable card the soundboard says so and closes. */
	@Test
	public void closesWithoutWritableCard() {
		// A read-only card is not enough for the soundboard, which needs write access.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		SoundboardActivity activity = Robolectric.setupActivity(SoundboardActivity.class);
		assertEquals(activity.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	/** A long press vibrates, stops the sound and offers the six actions in order. */
	@Test
	public void longPressShowsSixActions() {
		SoundboardActivity activity = Robolectric.setupActivity(SoundboardActivity.class);
		// A sound is started first so the test can see the long press stop it.
		soundButton(activity, 2).performClick();
		ViewGroup actions = longPress(activity, 2);

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(30, shadowOf(vibrator).getMilliseconds());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(players.get(players.size() - 1))
				.getState());
		// Expected titles in popup order, so index i here is the action index that tapAction
		// takes.
		int[] titles = { R.string.ringtone, R.string.contact_ringtone, R.string.notification,
				R.string.alarm, R.string.rate, R.string.remove };
		assertEquals(titles.length, actions.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(activity.getString(titles[i]), ((TextView) actions.getChildAt(i)
					.findViewById(R.id.title)).getText().toString());
		}
	}

	/** Each type copies the sound to its folder, adds its media row and becomes the default. */
	@Test
	public void setsRingtoneNotificationAndAlarm() throws IOException {
		SoundboardActivity activity = Robolectric.setupActivity(SoundboardActivity.class);
		// Each row holds the action index, the RingtoneManager type, the folder under media/audio,
		// the word used in the file name and title, the media flag that should be 1, and the toast
		// text resource.
		Object[][] types = {
				{ RINGTONE, RingtoneManager.TYPE_RINGTONE, "ringtones", "Ringtone",
						MediaStore.Audio.Media.IS_RINGTONE, R.string.ringtone_set_text },
				{ NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION, "notifications",
						"Notification", MediaStore.Audio.Media.IS_NOTIFICATION,
						R.string.notification_set_text },
				{ ALARM, RingtoneManager.TYPE_ALARM, "alarms", "Alarm",
						MediaStore.Audio.Media.IS_ALARM, R.string.alarm_set_text } };
		// Every flag except the type's own must be 0, IS_MUSIC included.
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE,
				MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM,
				MediaStore.Audio.Media.IS_MUSIC };
		for (Object[] type : types) {
			tapAction(activity, 12, (Integer) type[0]);

			// For the ringtone row this is media/audio/ringtones/Nature Ringtone_#12.mp3 on
			// external storage, and the copy must match the raw sb12 bytes.
			File file = new File(Environment.getExternalStorageDirectory(), "media/audio/"
					+ type[2] + "/Nature " + type[3] + "_#12.mp3");
			assertArrayEquals(rawBytes(activity, R.raw.sb12), Files.readAllBytes(file.toPath()));
			Cursor row = mediaRow(activity, file);
			assertTrue(row.moveToFirst());
			// The title has a space where the file name has an underscore, for example Nature
			// Ringtone #12.
			assertEquals("Nature " + type[3] + " #12", row.getString(row.getColumnIndex(
					MediaStore.MediaColumns.TITLE)));
			for (String flag : flags) {
				assertEquals(flag, flag.equals(type[4]) ? 1 : 0, row.getInt(row.getColumnIndex(
						flag)));
			}
			// The media row's id appended to its table URI gives the URI that the type's default
			// must now be.
			Uri uri = ContentUris.withAppendedId(mediaUri(file), row.getLong(row
					.getColumnIndex(MediaStore.MediaColumns._ID)));
			assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity,
					(Integer) type[1]));
			assertEquals(MessageFormat.format(activity.getString((Integer) type[5]),
					"Nature " + type[3] + " #12"),
					ShadowToast.getTextOfLatestToast());
		}
	}

	/** Remove deletes the saved files and their media rows. */
	@Test
	public void removesSavedSounds() {
		SoundboardActivity activity = Robolectric.setupActivity(SoundboardActivity.class);
		tapAction(activity, 4, RINGTONE);
		// Position 4 is saved twice, once as a ringtone and once as an alarm, so Remove has two
		// files to delete.
		tapAction(activity, 4, ALARM);
		File ringtone = new File(Environment.getExternalStorageDirectory(),
				"media/audio/ringtones/Nature Ringtone_#4.mp3");
		File alarm = new File(Environment.getExternalStorageDirectory(),
				"media/audio/alarms/Nature Alarm_#4.mp3");
		assertTrue(ringtone.exists() && alarm.exists());

		tapAction(activity, 4, REMOVE);
		assertFalse(ringtone.exists() || alarm.exists());
		assertFalse(mediaRow(activity, ringtone).moveToFirst());
		assertFalse(mediaRow(activity, alarm).moveToFirst());
		// The toast names only the ringtone title, even though the alarm is removed too.
		assertEquals(MessageFormat.format(activity.getString(
				R.string.ringtone_removed), "Nature Ringtone #4"),
				ShadowToast.getTextOfLatestToast());
	}

	/** The sound saved as a ringtone goes to the contact picked in the chooser. */
	@Test
	public void setsContactRingtone() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Two contacts, so the test can show that only the picked one changes.
		Uri ann = addContact(resolver, "Ann");
		Uri bob = addContact(resolver, "Bob");
		SoundboardActivity activity = Robolectric.setupActivity(SoundboardActivity.class);
		tapAction(activity, 9, CONTACT_RINGTONE);

		// The contact action first saves the sound as a ringtone file, then starts the chooser
		// with that file's media URI as its data.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		File file = new File(Environment.getExternalStorageDirectory(),
				"media/audio/ringtones/Nature Ringtone_#9.mp3");
		Cursor row = mediaRow(activity, file);
		assertTrue(row.moveToFirst());
		assertEquals(ContentUris.withAppendedId(mediaUri(file), row.getLong(0)), intent.getData());

		ChooseContactActivity chooser = Robolectric.buildActivity(ChooseContactActivity.class,
				intent).setup().get();
		ListView list = chooser.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// The chooser sorts by display name, so position 1 is Bob.
		shadowOf(list).performItemClick(1);
		assertEquals(intent.getData().toString(), customRingtone(resolver, bob));
		// Ann's ringtone stays unset and is read back as null.
		assertNull(customRingtone(resolver, ann));
		assertEquals(MessageFormat.format(chooser.getString(
				R.string.success_contact_ringtone), "Bob"),
				ShadowToast.getTextOfLatestToast());
		assertTrue(chooser.isFinishing());
	}

	/** The menu opens the settings and the About screen, which a tap closes, and closes. */
	@Test
	public void menuOpensSettingsAboutAndCloses() {
		SoundboardActivity activity = Robolectric.setupActivity(SoundboardActivity.class);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Three items: settings, About and close.
		assertEquals(3, menu.size());

		activity.onOptionsItemSelected(menu.findItem(R.id.settings_menu_item));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(RingtonePreferences.class.getName(), settings.getComponent().getClassName());
		// Building the settings screen checks that it starts from its preferences resource without
		// failing.
		Robolectric.buildActivity(RingtonePreferences.class, settings).setup();

		activity.onOptionsItemSelected(menu.findItem(R.id.about_menu_item));
		Intent aboutIntent = shadowOf(activity).getNextStartedActivity();
		About about = Robolectric.buildActivity(About.class, aboutIntent).setup().get();
		about.findViewById(R.id.aboutBox).performClick();
		assertTrue(about.isFinishing());

		// Checked first, so that it is the close item that finishes the soundboard.
		assertFalse(activity.isFinishing());
		activity.onOptionsItemSelected(menu.findItem(R.id.close_menu_item));
		assertTrue(activity.isFinishing());
	}

	private static View button(SoundboardActivity activity, int position) {
		// Resolves "sb" + position + "_button", for example sb12_button for position 12, the same
		// names that RatingProvider uses for its rows.
		return activity.findViewById(activity.getResources().getIdentifier("sb" + position
				+ "_button", "id", activity.getPackageName()));
	}

	private static View soundButton(SoundboardActivity activity, int position) {
		// Each button position holds a layout whose sound_button child takes the taps.
		return button(activity, position).findViewById(R.id.sound_button);
	}

	/** Long-presses a sound and returns the list of actions that pops up. */
	static ViewGroup longPress(SoundboardActivity activity, int position) {
		soundButton(activity, position).performLongClick();
		// Robolectric records the latest popup window, and its tracks container holds one row per
		// action.
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.tracks);
	}

	static void tapAction(SoundboardActivity activity, int position, int action) {
		longPress(activity, position).getChildAt(action).performClick();
		// Idling runs the work the action posted to the main thread, so its files, rows and toasts
		// exist when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MediaPlayer assertPlaying(int rawId) {
		// The newest player is the one the last tap created.
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(rawId, shadowOf(player).getSourceResId());
		assertTrue(player.isPlaying());
		return player;
	}

	private static byte[] rawBytes(Context context, int rawId) throws IOException {
		InputStream in = context.getResources().openRawResource(rawId);
		try {
			// The stream is closed in finally even when reading fails.
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static Uri mediaUri(File file) {
		// Picks the internal or external audio table from the path, and these files are on
		// external storage.
		return MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
	}

	private static Cursor mediaRow(Context context, File file) {
		// Finds the media row by its file path in the DATA column, where an empty cursor means
		// there is no row.
		return context.getContentResolver().query(mediaUri(file), null,
				MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() }, null);
	}

	static Uri addContact(ContentResolver resolver, String name) {
		ContentValues values = new ContentValues();
		values.put(Contacts.DISPLAY_NAME, name);
		// Returns the new contact's row URI, which is used later to read its custom ringtone.
		return resolver.insert(Contacts.CONTENT_URI, values);
	}

	private static String customRingtone(ContentResolver resolver, Uri contact) {
		Cursor cursor = resolver.query(contact, new String[] { Contacts.CUSTOM_RINGTONE }, null,
				null, null);
		cursor.moveToFirst();
		// Null when the contact has no custom ringtone, as Ann's check expects.
		return cursor.getString(0);
	}
}
