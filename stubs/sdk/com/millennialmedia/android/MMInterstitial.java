/*
 * Stand-in for the ad SDK's full-screen ad. It serves no ads: fetching finds none, so no
 * interstitial is ever available and there is nothing to display.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMInterstitial {

	public MMInterstitial(Context context) {}

	public void setApid(String apid) {}

	public void setMMRequest(MMRequest request) {}

	public void fetch() {}

	public boolean isAdAvailable() {
		return false;
	}

	public boolean display() {
		return false;
	}
}
