/*
 * Shows the settings screen. All of its entries come from the preferences XML resource, and this
 * class adds no behaviour of its own.
 */
package com.norranor.ringtones.sb.naturesb;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen opened from the soundboard's menu.
 */
public class RingtonePreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
