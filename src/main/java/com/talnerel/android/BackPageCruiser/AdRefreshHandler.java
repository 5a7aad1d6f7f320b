package com.talnerel.android.BackPageCruiser;

import android.os.Handler;
import android.os.Looper;

import com.millennialmedia.android.MMAdView;

/**
 * Refreshes a screen's banner while the screen is resumed: a new ad is asked for every
 * REFRESH_INTERVAL milliseconds from onResume until onPause.
 */
public class AdRefreshHandler extends Handler implements Runnable {
	private static final long REFRESH_INTERVAL = 60000;
	private final MMAdView adView;

	public AdRefreshHandler(MMAdView adView) {
		super(Looper.getMainLooper());
		this.adView = adView;
	}

	public void onResume() {
		removeCallbacks(this);
		postDelayed(this, REFRESH_INTERVAL);
	}

	public void onPause() {
		removeCallbacks(this);
	}

	@Override
	public void run() {
		adView.getAd();
		postDelayed(this, REFRESH_INTERVAL);
	}
}
