/*
 * Shows the splash layout with a spinning progress indicator, then after 3000 ms starts the main
 * screen through an implicit intent and closes itself.
 */
package com.norranor.ringtones.sb.naturesb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class Splash extends Activity {

	private static final String MAIN_ACTIVITY = ".action.ACTION_MAIN";
	private static final int SPLASH_TIME = 3000;
	private final Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.splash);
		setProgressBarIndeterminateVisibility(true);
		mHandler.postDelayed(new Runnable() {
			public void run() {
				startMainActivity();
			}
		}, SPLASH_TIME);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before the 3000 ms are up cancels the main screen's start.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Send new intent to start the SoundboardActivity
	 */
	private void startMainActivity() {
		setProgressBarIndeterminateVisibility(false);
		// The action is the package name plus ".action.ACTION_MAIN", so whichever activity
		// declares that action is started.
		startActivity(new Intent(getPackageName() + MAIN_ACTIVITY));
		finish();
	}

}
