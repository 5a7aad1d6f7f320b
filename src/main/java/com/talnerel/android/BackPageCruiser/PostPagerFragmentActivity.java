/*
 * Pages through the application-wide post list, showing the current post's title, location and
 * date above the pager and in a custom action bar. Selecting the placeholder page after the last
 * post loads the next feed page in the background, appends it to the list and rebuilds the
 * adapter. Nearing the end of the list fetches an interstitial ad, which is shown when the
 * placeholder is reached. Favorite toggles start background services, and Back returns the
 * position and page number as the activity result.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.objects.FullViewFeedParser;
import com.talnerel.android.BackPageCruiser.services.DeletePostIntentService;
import com.talnerel.android.BackPageCruiser.services.SetFavoriteIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class PostPagerFragmentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, ActionBarFragment.ActionBarActionListener{

	/**
	 * Replaced in onCreate by the application's list object, so posts appended here are also
	 * visible there.
	 */
	ArrayList<FeedPost> POSTS = new ArrayList<FeedPost>();
	String FEED_URL = "";
	/**
	 * The index of the selected page. It equals POSTS.size() while the placeholder is selected.
	 */
	int POSITION = 0;
	int PAGE_NUMBER = 1;
	ViewPager postPager;
	TextView title, postlocation, postdatetime;
	PostFragmentStateAdapter postStateAdapter;
	int MODE = Constants.MODE_BROWSE;
	String MODESTRING = "";
	ActionBarFragment actionbar;
	Activity hostActivity;
	Boolean feedloading = false;
	/**
	 * Limits ad fetching to one until the placeholder is reached and resets this flag.
	 */
	Boolean ADREQUESTED = false;
	AdRefreshHandler refresh;
	MMInterstitial interstitial;
	LoadInterstitialAdTask loadAdTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			
		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.fract_postpager);		
		
		interstitial = new MMInterstitial(this);		
		interstitial.setApid(getString(R.string.mmedia_apid_interstitial));
		
		POSTS = ((BPCApplication)this.getApplication()).Posts;
		
		title = ((TextView)findViewById(R.id.post_title));
		postlocation = ((TextView) findViewById(R.id.post_location));
		postdatetime = ((TextView) findViewById(R.id.post_datetime));

		Intent i = getIntent();
		// Saved state takes precedence over the intent for these four values. MODESTRING always
		// comes from the launching intent.
		if (savedInstanceState != null){
			FEED_URL = savedInstanceState.getString("url");			
			POSITION = savedInstanceState.getInt("position");
			PAGE_NUMBER = savedInstanceState.getInt("pagenumber");
			MODE = savedInstanceState.getInt("mode");			
		} else {		
			FEED_URL = i.getStringExtra("url");
			POSITION = i.getIntExtra("position", 0);
			PAGE_NUMBER = i.getIntExtra("pagenumber", 1);
			MODE = i.getIntExtra("mode",Constants.MODE_BROWSE);
		}		
		MODESTRING = i.getStringExtra("modestring");
		// The button mode follows MODE, so the action bar is set up once MODE is read.
		setActionBar();		
		postPager = (ViewPager) findViewById(R.id.pager);	
	
		// MODE is passed as postmode, so modes above 3 open the pages in save mode.
		postStateAdapter = new PostFragmentStateAdapter(getSupportFragmentManager(),POSTS, MODE);
		postPager.setOnPageChangeListener(this);
		postPager.setAdapter(postStateAdapter);
		postPager.setCurrentItem(POSITION);
		
		setTitlesAndActionBar();
		actionbar.setActionBarListener(this);		
		
		
		//initiate banner ad		
		MMSDK.initialize(this);
		MMAdView adView = (MMAdView) findViewById(R.id.adView);
		adView.setApid(getString(R.string.mmedia_apid_banner));
		MMRequest request = new MMRequest();
		adView.setMMRequest(request);
		adView.setId(MMSDK.getDefaultAdId());
		adView.getAd();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (refresh != null)
			refresh.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (refresh != null)
			refresh.onResume();
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		((BPCApplication)this.getApplication()).Posts = POSTS;
		outState.putString("url", FEED_URL);
		outState.putInt("position", POSITION);
		outState.putInt("pagenumber", PAGE_NUMBER);
		outState.putInt("mode", MODE);
	}
	
	@Override
	protected void onActivityResult(int request_code, int result_code, Intent data) {
		super.onActivityResult(request_code, result_code, data);
	}
	
	private void setTitlesAndActionBar(){
		// Only a POSITION within POSTS fills the header. An empty list, or the placeholder page,
		// leaves it unchanged.
		if (POSITION < POSTS.size()){
			title.setText(POSTS.get(POSITION).getTitle());
			postlocation.setText(POSTS.get(POSITION).getLocation());
			postdatetime.setText(POSTS.get(POSITION).getDisplayDate());			
			actionbar.setFavorite(POSTS.get(POSITION).isFavorite());
			actionbar.setReplyLink(POSTS.get(POSITION).getReply());
		
			setActionBarTitle(POSITION);		
		}	
	}
		
	private void setActionBar(){
		actionbar = new ActionBarFragment();
		
		// Any other MODE leaves the fragment's default button mode.
		switch (MODE) {			
			case Constants.MODE_BROWSE:
			case Constants.MODE_FEED:
			case Constants.MODE_FAVORITES:
			case Constants.MODE_SAVED_FEED:
				actionbar.setButtonMode(Constants.BUTTON_MODE_FAV);
			break;
		}
		
		getSupportFragmentManager().beginTransaction().replace(R.id.custom_title_bar, actionbar).commit();
		
		
	}
		
	private void setActionBarTitle(int index){
		// For example, index 4 with 5 posts gives position 5 of 5. showmore is true when the
		// adapter also has a placeholder page.
		int position = index+1;
		if (index < POSTS.size()){
			Boolean showmore = false;			
			if (position == POSTS.size() && postStateAdapter.loadingFragmentAdded())
				showmore = true;
			actionbar.setTitleText(MODESTRING);
			actionbar.setPostPosition(position, POSTS.size(), showmore);
		} else {
			actionbar.setTitleText(getString(R.string.loading_more_results));
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int index) {
		POSITION = index;
		// This index is the adapter's placeholder page, so the header is cleared and the buttons
		// are turned off.
		if (index == POSTS.size()){
			title.setText("");
			postlocation.setText("");
			postdatetime.setText("");
			actionbar.setFavorite(false);
			actionbar.setButtonsOff();
			setActionBarTitle(index);
			showInterstitialAndLoadNextPage();
			
		} else {
			actionbar.setButtonsOn();
			setTitlesAndActionBar();			
			// For example, with 20 posts, indexes 17, 18 and 19 request an ad. ADREQUESTED keeps
			// this to one fetch.
			if (index > POSTS.size()-4){				
				requestNewInterstitial();											
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returncode = false;
		
		// Back sets the result and finishes this activity, and super is not called for it.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			loadIntentAndSetResult();
			returncode = true;
		} 
		
		if (!returncode)
			returncode = super.onKeyDown(keyCode, event);
		
		return returncode;
	}
	
	private void loadIntentAndSetResult(){
		Intent resultIntent = new Intent();
		resultIntent.putExtra("position", POSITION);
		resultIntent.putExtra("pagenumber", PAGE_NUMBER);
		setResult(RESULT_OK, resultIntent);		
		finish();
	}
	
	@Override
	public void onActionBarItemSelected(String action){
		
	}

	/**
	 * The in-memory post is updated first, then true starts SetFavoriteIntentService and false
	 * starts DeletePostIntentService. The buttons are off on the placeholder page, so POSITION is
	 * a post here.
	 */
	@Override
	public void onFavoriteClicked(Boolean favorite){
		POSTS.get(POSITION).setFavorite(favorite);
		FeedPost fav = POSTS.get(POSITION);
		if (favorite){
			Intent i = new Intent(this.getApplicationContext(), SetFavoriteIntentService.class);
			i.putExtra("post", fav);
			this.startService(i);
		} else {
			Intent i = new Intent(this.getApplicationContext(), DeletePostIntentService.class);
			i.putExtra("post", fav);
			this.startService(i);					
		}
	}
	
	private void showInterstitialAndLoadNextPage(){
		if (interstitial.isAdAvailable())
			interstitial.display();
		// Cleared so that nearing the end of the enlarged list fetches another ad.
		ADREQUESTED = false;
		loadNextPage();
	}
	
	private void loadNextPage() {
		// One page loads at a time. Coming back to the placeholder while it loads starts no other.
		if (!feedloading)
			new LoadNetFeedTask().execute();
	}
	
	private void requestNewInterstitial() {
		if (!ADREQUESTED){
			ADREQUESTED = true;
			MMRequest request = new MMRequest();
			interstitial.setMMRequest(request);
			interstitial.fetch();
		}
	}
	
	private class LoadNetFeedTask extends AsyncTask<Void, Void, String> {
		ArrayList<FeedPost> newposts = new ArrayList<FeedPost>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			feedloading = true;
		}

		@Override
		protected String doInBackground(Void... nothin) {
			// For example, PAGE_NUMBER 1 requests page 2 of FEED_URL.
			FullViewFeedParser parser = new FullViewFeedParser(FEED_URL);
			try {
				// The next page is collected here and appended to the shared list on the main
				// thread. On any exception nothing is collected.
				newposts.addAll(parser.parse(PAGE_NUMBER+1));
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// A failed or empty page shows the toast and leaves the list and page counter as they
			// were. Otherwise its posts are appended and the page counter advances.
			if (newposts.isEmpty()){
					// The placeholder stays selected with POSITION unchanged. Moving away from it
					// and selecting it again retries the load.
					feedloading = false;
					Toast.makeText(PostPagerFragmentActivity.this, R.string.no_posts_available, Toast.LENGTH_LONG).show();
			} else {
					POSTS.addAll(newposts);
					PAGE_NUMBER += 1;
					// A new adapter is set rather than notifying the old one, and setCurrentItem
					// restores POSITION. For example, with 20 posts the placeholder was at 20, and
					// after 20 more arrive index 20 is the 21st post.
					postStateAdapter = new PostFragmentStateAdapter(getSupportFragmentManager(), POSTS, MODE);
					postPager.setAdapter(postStateAdapter);	
					feedloading = false;	
					postPager.setCurrentItem(POSITION);
					setTitlesAndActionBar();
			}
		}
	}
	
	private class LoadInterstitialAdTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			

			return null;
		}
		
	}
}
