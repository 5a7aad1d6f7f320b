/*
 * Full-screen viewer that steps through image URLs passed as one pipe-separated string, loading
 * each in a zoomable WebView under a banner ad. The start index comes from the intent extra, or
 * from saved state after recreation, and the left and right buttons move it by one. loadImage
 * shows the image at the current index and then updates which arrows are visible. The back button
 * returns RESULT_OK and closes the screen.
 */
package com.talnerel.android.BackPageCruiser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

/**
 * Suppresses the lint warning for calling toLowerCase() without a Locale in loadImage.
 */
@SuppressLint("DefaultLocale")
public class ViewImages extends Activity implements OnClickListener
{
	ImageButton left;
	int IMAGE_INDEX;
	String imagestring;
	String[] images;
	ImageButton right;
	Button back;
	WebView imagewebview;
	AdRefreshHandler refresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_viewimages);
		attachViews();
		Bundle data = getIntent().getExtras();
		imagestring = data.getString("images");
		// The index must be a valid position in the split list, since loadImage reads
		// images[IMAGE_INDEX] without a bounds check.
		IMAGE_INDEX = data.getInt("index");

		// split takes a regular expression, so the pipe is escaped; "a|b|c" yields three URLs, and
		// trailing empty pieces are dropped.
		images = imagestring.split("\\|");

		if (savedInstanceState != null) IMAGE_INDEX = savedInstanceState.getInt("index");
		loadImage();
		
        MMSDK.initialize(ViewImages.this);
        MMAdView adView = (MMAdView)findViewById(R.id.adView);
        refresh = new AdRefreshHandler(adView);
        adView.setApid(getString(R.string.mmedia_apid_banner));
        MMRequest request = new MMRequest();
        adView.setMMRequest(request);
		adView.setId(MMSDK.getDefaultAdId());
		adView.getAd();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (refresh != null) refresh.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (refresh != null) refresh.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("index", IMAGE_INDEX);
	}

	private void attachViews()
	{
		left = (ImageButton) findViewById(R.id.menu_button_back);
		right = (ImageButton) findViewById(R.id.menu_button_forward);
		back = (Button) findViewById(R.id.back_to_post_button);
		imagewebview = (WebView) findViewById(R.id.image_webview);
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		back.setOnClickListener(this);
		imagewebview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		imagewebview.getSettings().setBuiltInZoomControls(true);
		imagewebview.setBackgroundColor(Color.parseColor("#FF000000"));
	}

	@Override
	public void onClick(View v)
	{
		int view_id = v.getId();

		switch (view_id)
		{
			// The arrows are hidden at each end by setMenuButtonsEnabled, and hidden buttons take
			// no clicks, which keeps the index inside the array.
			case R.id.menu_button_back:
				// BACK
				IMAGE_INDEX -= 1;
				loadImage();
				break;

			case R.id.menu_button_forward:
				// FORWARD
				IMAGE_INDEX += 1;
				loadImage();
				break;

			case R.id.back_to_post_button:
				// LOAD RESULT
				loadIntentAndSetResult();
				break;
		}
	}

	private void loadImage()
	{
		if (images[IMAGE_INDEX] != null)
		{
			// Swaps the medium-size path for the large one and stores it back, e.g.
			// .../medium/x.jpg becomes .../large/x.jpg, so returning to this image uses the
			// rewritten URL.
			if (images[IMAGE_INDEX].toLowerCase().contains("/medium/")) images[IMAGE_INDEX] = images[IMAGE_INDEX].replace("/medium/", "/large/");
			imagewebview.loadUrl(images[IMAGE_INDEX]);
		}

		setMenuButtonsEnabled();
	}

	private void loadIntentAndSetResult()
	{
		setResult(RESULT_OK);
		finish();
	}

	private void setMenuButtonsEnabled()
	{
		final int count = images.length;
		boolean leftbutton = false;
		boolean rightbutton = false;
		// With three images, index 0 shows only the right arrow, 1 shows both and 2 only the left;
		// a single image hides both. INVISIBLE keeps the buttons' space in the layout.
		if (IMAGE_INDEX < count - 1) rightbutton = true;
		if (IMAGE_INDEX > 0) leftbutton = true;
		left.setVisibility(leftbutton ? View.VISIBLE : View.INVISIBLE);
		right.setVisibility(rightbutton ? View.VISIBLE : View.INVISIBLE);
	}
}
