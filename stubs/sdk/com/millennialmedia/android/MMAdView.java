/*
 * Stand-in for the ad SDK's banner: a plain empty view that the layouts inflate. It serves no ads,
 * so asking for one shows nothing, and with no ad it takes no height.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MMAdView extends View {

	public MMAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
	}

	public void setApid(String apid) {}

	public void setMMRequest(MMRequest request) {}

	public void getAd() {}
}
