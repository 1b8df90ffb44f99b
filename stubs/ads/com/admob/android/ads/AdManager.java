package com.admob.android.ads;

/**
 * Stand-in for the AdMob SDK, an ad service that can't be had here. It only holds the member the
 * app calls and does nothing.
 */
public class AdManager {

	/**
	 * Empty: no test devices are registered, unlike in AdMob's SDK.
	 */
	public static void setTestDevices(String[] testDevices) {
	}
}
