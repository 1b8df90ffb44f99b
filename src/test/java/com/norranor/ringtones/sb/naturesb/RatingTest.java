/*
 * Robolectric tests of the rating flow. They cover the rating dialog opened from a long press on
 * the soundboard, sending a vote, the ratings stored in the provider, and the rating service. Each
 * test starts a fresh rating server from Host and stops it afterwards. Ratings are seeded and
 * checked directly through the content resolver with the store and assertStored helpers.
 * Background tasks run inline unless a test swaps the executor.
 */
package com.norranor.ringtones.sb.naturesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norranor.ringtones.sb.naturesb.dao.RatingProviderMetaData.RatingTableMetaData;
import com.norranor.ringtones.sb.naturesb.host.Host;
import com.norranor.ringtones.sb.naturesb.host.RatingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

	/**
	 * Index of the rate action in the long-press popup, the fifth of its six rows.
	 */
	private static final int RATE = 4;
	/**
	 * The app id as text, the first argument of every vote sent to the server.
	 */
	private static final String APP = String.valueOf(App.APP_ID);

	private RatingServer server;

	@Before
	public void setUp() throws IOException {
		server = Host.setUp();
		// Background work runs at once, so each test sees what the tasks did.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The dialog shows the stored ratings, sends the vote and the soundboard shows it. */
	@Test
	public void ratesASound() {
		// The dialog must show these seeded values, 2.5 and 3, read from the provider.
		store(R.id.sb5_button, 2.5f, 3);
		SoundboardActivity soundboard = Robolectric.setupActivity(SoundboardActivity.class);
		server.vote(APP, String.valueOf(R.id.sb5_button), 2);
		RatingDialog dialog = openRatingDialog(soundboard, 5);
		assertEquals("Average rating: 2.5/5.0", text(dialog, R.id.rating_text));
		assertEquals("Your rating: 3/5.0", text(dialog, R.id.my_rating_text));
		// OK stays disabled until the rating bar is changed.
		assertFalse(dialog.findViewById(R.id.rating_ok_button).isEnabled());

		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
		assertTrue(dialog.findViewById(R.id.rating_ok_button).isEnabled());
		dialog.findViewById(R.id.rating_ok_button).performClick();
		// Idling the main looper runs what the send posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		// 3.5 is the mean of the server's earlier vote of 2 and the new 5. The user's own rating
		// is the 5 just given.
		assertEquals(3.5f, result.getFloatExtra(App.AVERAGE_RATING, 0), 0);
		assertEquals(5, result.getIntExtra(App.MY_RATING, 0));
		assertStored(R.id.sb5_button, 3.5f, 5);

		// Hands the dialog's result to the soundboard as the answer to the request that started
		// the dialog, after which the button's bar shows the new average.
		shadowOf(soundboard).receiveResult(shadowOf(soundboard).getNextStartedActivity(),
				Activity.RESULT_OK, result);
		assertEquals(3.5f, bar(soundboard, R.id.sb5_button).getRating(), 0);
	}

	/** With no server to reach, nothing is stored and the dialog closes without a result. */
	@Test
	public void failedSendStoresNothing() {
		SoundboardActivity soundboard = Robolectric.setupActivity(SoundboardActivity.class);
		RatingDialog dialog = openRatingDialog(soundboard, 6);
		// The server is stopped only after the dialog opens, so it is the send alone that fails.
		server.stop();
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
		dialog.findViewById(R.id.rating_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		// 0 and 0 are the defaults the row got when the table was made.
		assertStored(R.id.sb6_button, 0f, 0);
	}

	/** An unreadable answer keeps the stored ratings, in the dialog and the service. */
	@Test
	public void unreadableAnswersKeepStoredRatings() throws IOException {
		store(R.id.sb7_button, 2.5f, 3);
		SoundboardActivity soundboard = Robolectric.setupActivity(SoundboardActivity.class);
		RatingDialog dialog = openRatingDialog(soundboard, 7);
		// The proxy port now leads to a server that answers 200 with a page that is not a rating
		// answer.
		HttpServer portal = answer(200, "<html>Sign in</html>");
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(5);
		dialog.findViewById(R.id.rating_ok_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());
		// The seeded ratings stay even though the answer carried a success status.
		assertStored(R.id.sb7_button, 2.5f, 3);
		portal.stop(0);

		HttpServer busy = answer(503, "Busy");
		// handleIntent runs the service's work on this thread against a server that answers 503.
		Robolectric.buildIntentService(RatingService.class).create().handleIntent();
		assertStored(R.id.sb7_button, 2.5f, 3);
		busy.stop(0);
	}

	/** A send still running when the dialog goes away is cancelled and stores nothing. */
	@Test
	public void leavingCancelsTheSend() {
		SoundboardActivity soundboard = Robolectric.setupActivity(SoundboardActivity.class);
		SoundboardActivityTest.tapAction(soundboard, 10, RATE);
		// Built through a controller rather than setupActivity, so the test can take the dialog
		// through pause, stop and destroy itself.
		ActivityController<RatingDialog> controller = Robolectric.buildActivity(
				RatingDialog.class, shadowOf(soundboard).getNextStartedActivity()).setup();
		List<Runnable> queued = new ArrayList<Runnable>();
		// From here on tasks are only queued, so the send is still pending when the dialog is
		// destroyed.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		((RatingBar) controller.get().findViewById(R.id.rating_bar)).setRating(4);
		controller.get().findViewById(R.id.rating_ok_button).performClick();
		controller.pause().stop().destroy();
		// The send queued by the click runs only after destroy, and the unchanged 0 and 0 show
		// that it stored nothing.
		queued.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertStored(R.id.sb10_button, 0f, 0);
	}

	/** The averages on the server show on the buttons once the soundboard opens. */
	@Test
	public void showsServerRatingsOnStart() {
		server.vote(APP, String.valueOf(R.id.sb3_button), 4);
		server.vote(APP, String.valueOf(R.id.sb3_button), 5);
		// Votes of 4 and 5 give sb3 an average of 4.5 and one vote of 2 gives sb30 an average of
		// 2, while sb4 has no votes and stays at 0.
		server.vote(APP, String.valueOf(R.id.sb30_button), 2);
		SoundboardActivity soundboard = Robolectric.setupActivity(SoundboardActivity.class);

		assertEquals(4.5f, bar(soundboard, R.id.sb3_button).getRating(), 0);
		assertEquals(2f, bar(soundboard, R.id.sb30_button).getRating(), 0);
		assertEquals(0f, bar(soundboard, R.id.sb4_button).getRating(), 0);
		// The average is stored as well, while the user's own rating keeps its default of 0.
		assertStored(R.id.sb3_button, 4.5f, 0);
	}

	/** The service stores the server's averages and keeps the user's own ratings. */
	@Test
	public void serviceStoresAverages() {
		// Seeds a user rating of 4 that the service must not overwrite.
		store(R.id.sb8_button, 0f, 4);
		server.vote(APP, String.valueOf(R.id.sb8_button), 1);
		server.vote(APP, String.valueOf(R.id.sb8_button), 2);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RatingService.class);
		// resolveService returns null when no declared service matches the intent, and then this
		// check fails.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(
				intent, 0));

		// Work handed to another thread never runs: the service must store before it stops.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
		});
		Robolectric.buildIntentService(RatingService.class, intent).create().handleIntent();
		// 1.5 is the mean of the votes 1 and 2, and the user's own rating of 4 is kept.
		assertStored(R.id.sb8_button, 1.5f, 4);
	}

	/**
	 * Taps the rate action of the button at this position and builds the dialog from the intent
	 * the soundboard started for a result. Peeking leaves that intent queued, and ratesASound
	 * later takes it with getNextStartedActivity.
	 */
	private static RatingDialog openRatingDialog(SoundboardActivity soundboard, int position) {
		SoundboardActivityTest.tapAction(soundboard, position, RATE);
		Intent intent = shadowOf(soundboard).peekNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RatingDialog.class, intent).setup().get();
	}

	/** Points the app at a server that answers every request with this status and body. */
	private static HttpServer answer(int status, String body) throws IOException {
		// Port 0 lets the system pick a free port, and the second 0 asks for the default backlog.
		HttpServer other = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), 0), 0);
		other.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		other.start();
		// The app's client reaches servers through the system proxy, so changing the proxy port
		// sends its requests to this server.
		System.setProperty("http.proxyPort", String.valueOf(other.getAddress().getPort()));
		return other;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static RatingBar bar(SoundboardActivity soundboard, int id) {
		return (RatingBar) soundboard.findViewById(id).findViewById(R.id.ratingbar_small);
	}

	private static Uri row(int id) {
		// The row URI of one sound, ratings/<button id>, which is the form the provider's update
		// accepts.
		return ContentUris.withAppendedId(RatingTableMetaData.CONTENT_URI, id);
	}

	private static void store(int id, float rating, int myRating) {
		ContentValues values = new ContentValues();
		values.put(RatingTableMetaData.RATING, rating);
		values.put(RatingTableMetaData.MY_RATING, myRating);
		RuntimeEnvironment.getApplication().getContentResolver().update(row(id), values, null,
				null);
	}

	/**
	 * Reads the row back and compares column 1, the average, and column 2, the user's own rating.
	 * The delta of 0 makes the average match exactly.
	 */
	private static void assertStored(int id, float rating, int myRating) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(row(id),
				RatingTableMetaData.PROJECTION, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals(rating, cursor.getFloat(1), 0);
		assertEquals(myRating, cursor.getInt(2));
		cursor.close();
	}
}
