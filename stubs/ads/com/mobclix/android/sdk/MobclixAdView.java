package com.mobclix.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Mobclix SDK, an ad service that can't be had here: an ad view that takes no
 * room, shows nothing and reports a failed load to each listener.
 */
public class MobclixAdView extends View {

	/** The error code reported with every load, since no ad service is reachable. */
	public static final int NO_AD_SERVICE = -1;

	public MobclixAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void addMobclixAdViewListener(final MobclixAdViewListener listener) {
		// Always reports a failed load and never onSuccessfulLoad, where Mobclix's SDK fetches and
		// shows ads.
		post(new Runnable() {
			public void run() {
				listener.onFailedLoad(MobclixAdView.this, NO_AD_SERVICE);
			}
		});
	}
}
