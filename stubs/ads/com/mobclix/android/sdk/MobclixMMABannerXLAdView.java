package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the Mobclix SDK, an ad service that can't be had here: one size of ad view.
 */
public class MobclixMMABannerXLAdView extends MobclixAdView {

	public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
