package com.mobclix.android.sdk;

/**
 * Stand-in for the Mobclix SDK, an ad service that can't be had here: the callbacks that the app's
 * listener implements.
 */
public interface MobclixAdViewListener {

	void onSuccessfulLoad(MobclixAdView view);

	void onFailedLoad(MobclixAdView view, int errorCode);

	boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);

	String keywords();

	String query();

	void onAdClick(MobclixAdView view);

	void onCustomAdTouchThrough(MobclixAdView view, String string);
}
