/*
 * Checks Splash's timed hand-off under Robolectric's paused main looper. The progress spinner
 * shows, nothing starts before 3 s, and then an intent resolving to SoundboardActivity starts and
 * the splash finishes. Backing out and destroying the splash must cancel that start.
 */
package com.norranor.ringtones.sb.naturesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	/** The splash shows its progress indicator; after 3 s its intent opens the soundboard. */
	@Test
	public void opensSoundboardAfterThreeSeconds() {
		Splash splash = Robolectric.setupActivity(Splash.class);
		// The id comes from the framework's android package, not the app's R.id.
		View progress = splash.getWindow().getDecorView().findViewById(
				splash.getResources().getIdentifier("progress_circular", "id", "android"));
		assertEquals(View.VISIBLE, progress.getVisibility());
		// 2900 ms, then 100 ms more, pins the start to the 3 s mark: nothing may start just before
		// it, and something must start just after.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).peekNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent intent = shadowOf(splash).getNextStartedActivity();
		// Resolving through the package manager accepts any form of intent that lands on
		// SoundboardActivity.
		assertEquals(SoundboardActivity.class.getName(), splash.getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		assertTrue(splash.isFinishing());
	}

	/** Back during the splash leaves the app; the soundboard doesn't open after it. */
	@Test
	public void backCancelsTheStart() {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		// 3000 ms spans the whole delay, so a start left queued would show here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(controller.get()).peekNextStartedActivity());
	}
}
