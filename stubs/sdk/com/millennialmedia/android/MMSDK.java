/*
 * Stand-in for the ad SDK's entry point. It serves no ads: initializing does nothing, and the
 * default ad id is a fixed view id.
 */
package com.millennialmedia.android;

import android.content.Context;

public final class MMSDK {

	private static final int DEFAULT_AD_ID = 0x00ad0001;

	private MMSDK() {}

	public static void initialize(Context context) {}

	public static int getDefaultAdId() {
		return DEFAULT_AD_ID;
	}
}
