/*
 * Shows a growing list of feed posts under a custom title bar, with a banner ad below. On creation
 * it reads the feed URL, mode and title from the launching intent, attaches a list fragment and a
 * title-bar fragment, and after recreation restores the posts from the application object and the
 * page counter from the saved state. When the list fragment reports that it is ready, the activity
 * either reports the posts it already holds or starts a background load: network pages for most
 * modes, database rows for favorites. POSTS is handed to and taken back from the pager activity
 * through the application object, and every load result reaches the list fragment through its
 * listener interface.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.objects.FullViewFeedParser;
import com.talnerel.android.BackPageCruiser.objects.ImageDownloader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class PostViewFragmentActivity extends FragmentActivity implements
		PostListViewFragment.PostListViewFragmentListener, ActionBarFragment.ActionBarActionListener {
	PostListViewFragment postlist;
	ActionBarFragment actionbar;
	PostListActivityListener postActivityListener;
	/**
	 * Holds the most recent network load so that leaving the screen or opening a post can cancel
	 * it while it runs.
	 */
	LoadNetFeedTask nettask;
	String FEED_URL = "";
	String TITLE = null;
	String LIST_STATE = "liststate";
	Boolean highresthumbnails = false;

	/**
	 * Read from the intent, it picks both the load source and the title prefix.
	 */
	int LIST_MODE = Constants.MODE_BROWSE;
	/**
	 * PAGE_NUMBER is the last page appended to POSTS; the next fetch asks for PAGE_NUMBER + 1, so
	 * a fresh list starts at page 1.
	 */
	int POSITION = -1, PAGE_NUMBER = 0;

	ArrayList<FeedPost> POSTS = new ArrayList<FeedPost>();
	ImageDownloader downloader = new ImageDownloader();

	 /**
	  * Receives this activity's pause and resume calls, so it exists only after onCreate has set
	  * up the ad view.
	  */
	 AdRefreshHandler refresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The post objects are not written into the Bundle, so after recreation they come from the
		// application object, where onSaveInstanceState left them.
		if (savedInstanceState != null) {
			POSTS = ((BPCApplication) this.getApplication()).Posts;
			POSITION = savedInstanceState.getInt("position");
			PAGE_NUMBER = savedInstanceState.getInt("pagenumber");
		}

		setContentView(R.layout.fract_postview);
		
		// The intent extras are read on every creation, recreation included, so mode and URL
		// survive rotation without being saved.
		FEED_URL = getIntent().getStringExtra("url");
		LIST_MODE = getIntent().getIntExtra("mode", Constants.MODE_BROWSE);
		TITLE = getIntent().getStringExtra("title");

		// Setup the PostListViewFragment
		if (postlist == null)
			postlist = new PostListViewFragment();
		// The commit runs later; onAttachFragment is where the fragment becomes the listener for
		// load events.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.main_post_fragment, postlist).commit();

		// Setup the ActionBarFragment
		createActionBar();
		setActionBarTitle();
		
		//MillennialMedia Banner Ad
		MMSDK.initialize(this);
		MMAdView adView = (MMAdView) findViewById(R.id.adView);
		// The handler wraps the ad view so onPause and onResume can forward to it.
		refresh= new AdRefreshHandler(adView);
		adView.setApid(getString(R.string.mmedia_apid_banner));
		
		MMRequest request= new MMRequest();
		
		adView.setMMRequest(request);
		
		adView.setId(MMSDK.getDefaultAdId());
		adView.getAd();
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    if (null != refresh)
	    {
	        refresh.onPause();
	    }
	}

	@Override
	protected void onResume()
	{
	    super.onResume();
	    if (null != refresh)
	    {
	        refresh.onResume();
	    }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		((BPCApplication) this.getApplication()).Posts = POSTS;
		outState.putInt("position", POSITION);
		outState.putInt("pagenumber", PAGE_NUMBER);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Only a task that is still running is cancelled; the cancel leads to onCancelled, which
		// clears the progress indicator, and it keeps onPostExecute from touching the list.
		if (nettask != null && nettask.getStatus() == AsyncTask.Status.RUNNING){
			nettask.cancel(true);
		}
		super.onBackPressed();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		// Keep a reference to the list fragment, which also listens for
		// loading events
		if (fragment instanceof PostListViewFragment) {
			postlist = (PostListViewFragment) fragment;
			postActivityListener = postlist;
		}
		
		// Setup the actionBar fragment with the title and the number of Posts
		if (fragment instanceof ActionBarFragment) {
			actionbar = (ActionBarFragment) fragment;
			String titletext;
			// Same mode-to-title mapping as setActionBarTitle, for example MODE_SEARCH with TITLE
			// "cars" gives "Search: cars".
			switch (LIST_MODE) {
			case Constants.MODE_BROWSE:
				titletext = "Browse";
				break;
			case Constants.MODE_SEARCH:
				titletext = "Search";
				break;
			case Constants.MODE_FEED:
				titletext = "Feeds";
				break;
			case Constants.MODE_FAVORITES:
				titletext = "Favorites";
				break;
			case Constants.MODE_SAVED_FEED:
				titletext = "Feeds";
				break;
			default:
				titletext = "Browse";
			}
			if (TITLE != null)
				titletext += ": " + TITLE;
			actionbar.setTitleText(titletext);
			// Starts the shown position at 0 out of however many posts are already held.
			actionbar.setPostPosition(0, POSTS.size(), false);
		}
	}

	// *******************************************************************************************************************************
	// ACTION BAR STUFF
	// *******************************************************************************************************************************
	private void createActionBar() {
		actionbar = new ActionBarFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.custom_title_bar, actionbar).commit();
	}

	private void setActionBarTitle() {
		String titletext;
		switch (LIST_MODE) {
		case Constants.MODE_BROWSE:
			titletext = "Browse";
			break;
		case Constants.MODE_SEARCH:
			titletext = "Search";
			break;
		case Constants.MODE_FEED:
			titletext = "Feeds";
			break;
		case Constants.MODE_FAVORITES:
			titletext = "Favorites";
			break;
		case Constants.MODE_SAVED_FEED:
			titletext = "Feeds";
			break;
		default:
			titletext = "Browse";
		}
		if (TITLE != null)
			titletext += ": " + TITLE;
		actionbar.setTitleText(titletext);
	}

	@Override
	public void onActionBarItemSelected(String action) {

	}

	// *******************************************************************************************************************************
	// Post ListView Section
	// *******************************************************************************************************************************
	@Override
	public void onPostListViewCreated() {

		// IF we don't have a list, create a new one
		if (POSTS.size() > 0) {
			// Restored or returned posts are reported again instead of fetched, with the current
			// page number.
			postActivityListener.onPostListLoaded(PAGE_NUMBER, POSTS.size());
		} else {
			// MODE_SAVED_FEED has no case of its own and falls to the default, so it loads from
			// the network.
			switch (LIST_MODE) {
			case Constants.MODE_BROWSE:
			case Constants.MODE_SEARCH:
			case Constants.MODE_FEED:
				nettask = new LoadNetFeedTask();
				nettask.execute();
				break;
			case Constants.MODE_FAVORITES:
				new LoadDBFeedTask().execute();
				break;
			default:
				nettask = new LoadNetFeedTask();
				nettask.execute();
				break;
			}
		}
	}

	@Override
	public void onPostItemSelected(int position) {
		if (nettask != null && nettask.getStatus() == AsyncTask.Status.RUNNING){
			nettask.cancel(true);
		}

		((BPCApplication) this.getApplication()).Posts = POSTS;
		Intent startPostPager = new Intent(this,
				PostPagerFragmentActivity.class);
		startPostPager.putExtra("url", FEED_URL);
		startPostPager.putExtra("position", position);
		startPostPager.putExtra("pagenumber", PAGE_NUMBER);
		startPostPager.putExtra("mode", LIST_MODE);
		startPostPager.putExtra("modestring", actionbar.getTitleText());

		// Request code 1 is not checked on return; any RESULT_OK result is handled.
		startActivityForResult(startPostPager, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			// A result without a page number is treated as page 1.
			int newpage = data.getIntExtra("pagenumber", 1);

			POSTS = ((BPCApplication) this.getApplication()).Posts;
			actionbar.setPostPosition(0, POSTS.size(), false);

			// The list is refreshed only if the pager loaded past our page: with PAGE_NUMBER 2 and
			// newpage 3 it gets onPostListLoaded(3, size); with newpage 2 only the selection
			// changes.
			if ((newpage > PAGE_NUMBER))
				postActivityListener.onPostListLoaded(newpage, POSTS.size());

			PAGE_NUMBER = newpage;

			// Scrolls the list to the post last shown in the pager, or to the top if none was
			// sent.
			postlist.setSelection(data.getIntExtra("position", 0));
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageEndReached() {
		// Each call fetches the page after PAGE_NUMBER and appends it. Favorites come whole from
		// the database, so they have no next page.
		if (LIST_MODE == Constants.MODE_FAVORITES)
			return;
		nettask = new LoadNetFeedTask();
		nettask.execute();
	}

	@Override
	public void onFavoriteClicked(Boolean favorite) {

	}

	// *******************************************************************************************************************************
	// Load Feed Task Classes
	// *******************************************************************************************************************************

	private class LoadNetFeedTask extends AsyncTask<Void, Void, String> {
		/**
		 * Fetched posts wait here until onPostExecute, which runs on the UI thread, merges them
		 * into POSTS.
		 */
		ArrayList<FeedPost> newposts = new ArrayList<FeedPost>();

		@Override
		protected void onPreExecute() {
			// Turn on the Progress bar
			postActivityListener.onPostCurrentlyLoading(true);

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			FullViewFeedParser parser = new FullViewFeedParser(FEED_URL);

			// Every exception is only logged, so a failed fetch leaves newposts empty and the task
			// finishes normally, with a null result.
			String result = null;
			try {

				// Requests the page after the last loaded one, so with PAGE_NUMBER 0 it asks for
				// page 1.
				newposts.addAll(parser.parse(PAGE_NUMBER + 1));
				// An empty string marks success; a failure keeps the null result.
				result = "";

			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onCancelled() {
			// A cancelled task still turns the progress indicator off.
			postActivityListener.onPostCurrentlyLoading(false);
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task drops its posts and leaves PAGE_NUMBER unchanged. A failed fetch
			// leaves it unchanged too, so that page is tried again. Otherwise the page counter
			// advances even when the fetch returned nothing.
			if (!isCancelled()) {
				if (result != null)
					PAGE_NUMBER += 1;

				POSTS.addAll(newposts);
				newposts.clear();

				// This checks the whole list, so the message appears only when nothing at all has
				// loaded, not when a later page comes back empty.
				if (POSTS.isEmpty()) {
					// KILL THE PROGRESSBAR
					postActivityListener.onPostCurrentlyLoading(false);

					Toast toast = Toast.makeText(PostViewFragmentActivity.this,
							R.string.no_posts_available, Toast.LENGTH_LONG);
					toast.show();
				} else {
					// Post all info
					postActivityListener.onPostListLoaded(PAGE_NUMBER,
							POSTS.size());

					// Clear the progressBar
					postActivityListener.onPostCurrentlyLoading(false);

					// Shows position 0 against the new total.
					actionbar.setPostPosition(0, POSTS.size(), false);
				}
			}
		}
	}

	/**
	 * Reads stored posts from the database into POSTS and leaves the page counter unchanged.
	 */
	private class LoadDBFeedTask extends AsyncTask<Void, Void, String> {
		private BPCDB db;

		// Fired at the beginning of the asynctask on the UI Thread
		@Override
		protected void onPreExecute() {
			// Turn on the Progress bar
			postActivityListener.onPostCurrentlyLoading(true);

			// Clear all the Posts
			POSTS.clear();

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			// Initialize DB Connection
			db = new BPCDB(PostViewFragmentActivity.this.getApplication());
			db.open();

			FeedPost newpost;
			Cursor csr;

			// A non-empty feed URL selects that feed's stored posts; a null or empty one selects
			// the favorites.
			if (FEED_URL != null && FEED_URL.length() >= 1)
				csr = db.getPosts(FEED_URL);
			else
				csr = db.getFavorites();

			// Columns are read by index in a fixed order: link, title, date, reply, description,
			// favorite flag, parsed flag, feed URL, image string. The flags count as true for any
			// value above zero.
			if (csr != null && csr.moveToFirst()) {
				// The loop runs once per row and advances the cursor at the end of each pass,
				// starting from the first row.
				for (int i = 0; i < csr.getCount(); i++) {
					newpost = new FeedPost();

					newpost.setLink(csr.getString(0));
					newpost.setTitle(csr.getString(1));
					newpost.setDate(csr.getLong(2));
					if (!csr.isNull(3))
						newpost.setReply(csr.getString(3));
					if (!csr.isNull(4))
						newpost.setDescription(csr.getString(4));
					newpost.setFavorite(csr.getInt(5) > 0);
					newpost.setParsed(csr.getInt(6) > 0);
					if (!csr.isNull(7))
						newpost.setFeedURL(csr.getString(7));
					if (!csr.isNull(8))
						newpost.setImageString(csr.getString(8));

					POSTS.add(newpost);

					csr.moveToNext();
				}
			}

			// The cursor and then the database are closed even when no rows matched.
			if (csr != null)
				csr.close();
			db.close();

			// The result is always null and onPostExecute ignores it.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (POSTS.isEmpty()) {
				// KILL THE PROGRESSBAR
				postActivityListener.onPostCurrentlyLoading(false);

				Toast toast = Toast.makeText(PostViewFragmentActivity.this,
						R.string.no_posts_available, Toast.LENGTH_LONG);
				toast.show();
			} else {
				// Post all info
				postActivityListener.onPostListLoaded(PAGE_NUMBER,
						POSTS.size());

				// Clear the progressBar
				postActivityListener.onPostCurrentlyLoading(false);

				actionbar.setPostPosition(0, POSTS.size(), false);
			}
		}
	}

}
