/*
 * Drives the whole app under Robolectric with native graphics and saves a PNG of each screen it
 * reaches. Host.setUp installs the providers, media player and local rating server, and two
 * contacts are added before anything launches. Each step builds the activity that the previous
 * screen's next started intent resolves to, so the steps must run in this order: splash,
 * soundboard, contact chooser, rating dialog, about. Toast texts are printed rather than asserted.
 */
package com.norranor.ringtones.sb.naturesb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import com.norranor.ringtones.sb.naturesb.host.Host;
import com.norranor.ringtones.sb.naturesb.host.RatingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The start: runs the app in Robolectric, its host, as a phone would, and writes a screenshot of
 * each screen it shows to target/screens/. Run it with `mvn -B test -Dtest=Start`; the plain test
 * run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * A relative path, so it lands under the working directory.
	 */
	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws Exception {
		RatingServer server = Host.setUp();
		SCREENS.mkdirs();
		Context context = RuntimeEnvironment.getApplication();
		// Two contacts give the chooser two rows; the click on position 1 below takes the second.
		SoundboardActivityTest.addContact(context.getContentResolver(), "Ann");
		SoundboardActivityTest.addContact(context.getContentResolver(), "Bob");

		// Like a launcher: the package's launcher activity, then what its intent resolves to.
		Activity splash = launch(context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName()));
		screenshot(splash.getWindow().getDecorView(), "1-splash");
		// Moves the fake clock past the splash's 3 s delay so that its start of the soundboard is
		// recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		SoundboardActivity soundboard = (SoundboardActivity) launch(shadowOf(splash)
				.getNextStartedActivity());
		settle();
		screenshot(soundboard.getWindow().getDecorView(), "2-soundboard");

		// A user's round: sound #1 as ringtone, as Bob's ringtone, then rated 4 stars.
		screenshot(SoundboardActivityTest.longPress(soundboard, 1).getRootView(),
				"3-quick-actions");
		SoundboardActivityTest.tapAction(soundboard, 1, 0);
		toast();
		SoundboardActivityTest.tapAction(soundboard, 1, 1);
		ListActivity chooser = (ListActivity) launch(shadowOf(soundboard)
				.getNextStartedActivity());
		screenshot(chooser.getWindow().getDecorView(), "4-choose-contact");
		shadowOf(chooser.getListView()).performItemClick(1);
		toast();

		SoundboardActivityTest.tapAction(soundboard, 1, 4);
		Intent rate = shadowOf(soundboard).getNextStartedActivity();
		Activity dialog = launch(rate);
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
		screenshot(dialog.getWindow().getDecorView(), "5-rating");
		dialog.findViewById(R.id.rating_ok_button).performClick();
		settle();
		toast();
		// The dialog is built as a separate activity, so its result code and intent are handed to
		// the soundboard by hand.
		shadowOf(soundboard).receiveResult(rate, shadowOf(dialog).getResultCode(),
				shadowOf(dialog).getResultIntent());
		screenshot(soundboard.getWindow().getDecorView(), "6-rated");

		shadowOf(soundboard).clickMenuItem(R.id.about_menu_item);
		screenshot(launch(shadowOf(soundboard).getNextStartedActivity()).getWindow()
				.getDecorView(), "7-about");
		server.stop();
	}

	/**
	 * Builds whatever activity the package manager resolves the intent to, as a launcher would,
	 * and takes it through create, start and resume. An intent that resolves to nothing gives null
	 * here and a NullPointerException.
	 */
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Lets the background tasks finish and the main thread handle what they posted. */
	private static void settle() throws InterruptedException {
		// Polls every 100 ms, idling the main looper each round, until the AsyncTask pool has
		// nothing running or queued. Callbacks run during the idle may queue more tasks, which is
		// why the check follows the idle.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		do {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		} while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
	}

	private static void toast() {
		// Doesn't check that a new toast appeared, so an earlier toast's text may print again.
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void screenshot(View view, String name) throws Exception {
		// Idling first runs pending layout so the view has its size; a width or height of 0 would
		// make createBitmap throw.
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
