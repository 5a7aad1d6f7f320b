/*
 * Shows the reply page in a JavaScript-enabled WebView and fetches an interstitial ad on creation.
 * The first Back press shows that ad if it is ready, and otherwise closes the screen.
 */
package com.talnerel.android.BackPageCruiser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;

public class Reply extends Activity{
	String replyurl;
	WebView replywebview;
	LoadInterstitialAdTask loadAdTask;
	/**
	 * Cleared after the first display, so later Back presses finish instead of showing the ad
	 * again.
	 */
	Boolean adPending = true;
	MMInterstitial interstitial;
	
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_reply);
		interstitial= new MMInterstitial(this);
		//configure ad
		MMRequest req = new MMRequest();
	    interstitial.setMMRequest(req);
	    interstitial.setApid(this.getString(R.string.mmedia_apid_interstitial));
		

		replywebview = (WebView)findViewById(R.id.replywebview);
		replywebview.getSettings().setJavaScriptEnabled(true);
		Bundle extras=this.getIntent().getExtras();
		// Requires the launching intent to carry extras with a "reply" string.
		replyurl=extras.getString("reply");
		replyurl+="&id=92420715";
		replywebview.loadUrl(replyurl);
		
		interstitial.fetch();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Set before either branch, so the caller gets RESULT_OK whether this press shows the
			// ad or finishes.
			this.setResult(RESULT_OK);
			//if there's an ad loaded, display it, otherwise finish Activity
			if(interstitial.isAdAvailable() && adPending){
				interstitial.display();
				adPending = false;
			}else{
				Reply.this.finish();
			}
			// Consumes Back so the default handler does not also finish while the ad shows.
			return true;
		}else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	/**
	 * Fetches through the shared interstitial field on a background thread.
	 */
	private class LoadInterstitialAdTask extends AsyncTask<Void, Void, Void> {
		@Override
	    protected Void doInBackground(Void... params) {
	        interstitial.fetch();
			return null;
	    }

	}
	
}
