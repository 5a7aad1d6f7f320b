/*
 * Shows the saved searches (feeds) stored in the BPCDB database as a checkable list, opens a
 * tapped feed, and deletes the ones the user ticks. onCreate wires the views and starts
 * LoadFeedsTask, which shows a waiting dialog, reads the list into the shared feeds field in the
 * background, and then installs a FeedAdapter that reads that field directly. Row and select-all
 * check boxes write each Feed's delete flag and toggle popupMenu. The delete button removes
 * flagged feeds, and LoadFeedsFromDB then rereads the list on the UI thread. A tap resets the
 * feed's unread count and opens FeedPosts or PostViewFragmentActivity, depending on the
 * online-only preference.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.Feed;
import com.talnerel.android.BackPageCruiser.services.UpdateFeedIntentService;

import java.util.ArrayList;
import java.util.List;

public class Feeds extends ListActivity{

	/**
	 * Shared by the adapter, the load task and every listener. The list object is replaced on each
	 * load, so an adapter must be rebuilt or notified after a reload to show the new list.
	 */
	List<Feed> feeds;
	FeedAdapter feedsAdapter;
	Button deleteButton;
	ImageButton homeButton;
	Button dashboardButton;
	View popupMenu;
	CheckBox selectAllCheckBox;
	ProgressDialog dialog;
	Intent viewFeed;
	TextView title;
	SharedPreferences prefs;
	/**
	 * Read once in onCreate from the online-only preference; in onListItemClick it decides which
	 * activity a tapped feed opens.
	 */
	Boolean feedsonline = false;
	AdRefreshHandler refresh;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_feeds);
		
		// onSaveInstanceState sets this extra when the waiting dialog was up, so a recreated
		// activity shows the dialog again at once; the load task's onPreExecute then finds it
		// showing and does not open a second one.
		if(getIntent().getBooleanExtra("waiting", false) == true) {
			ShowWaiting();
		}
		
		selectAllCheckBox = (CheckBox)findViewById(R.id.cb_selectall);
		selectAllCheckBox.setOnCheckedChangeListener(selectAllCheckChangeListener);
		deleteButton = (Button)findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(deleteButtonClick);
		popupMenu = findViewById(R.id.popupmenu);
		
		//set action bar title
		title = (TextView)findViewById(R.id.custom_title_text);
		title.setText(R.string.dashboard_feeds);
		//set home button listener
		homeButton = (ImageButton)findViewById(R.id.custom_title_button);
		homeButton.setOnClickListener(new View.OnClickListener() {						
			public void onClick(View v) {
				Intent gohome = new Intent (Feeds.this, Dashboard.class);
				gohome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				gohome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(gohome);
			}
		});
		
		// Starting the load before the preference is read is fine, because feedsonline is only
		// read on item clicks, which cannot happen before the task has posted its adapter.
		LoadFeedsTask loadFeeds = new LoadFeedsTask();
		loadFeeds.execute();
		
		//get shared prefs
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		feedsonline = prefs.getBoolean(Constants.PREFS_FEEDS_ONLINE_ONLY, false);
		
		//initialize the Millennial Media SDK
		MMSDK.initialize(this);

		//initialize the ad for real
		MMAdView adView = (MMAdView) findViewById(R.id.adView);
		// The handler gets the ad view here so onPause and onResume can forward lifecycle events
		// to it.
		refresh = new AdRefreshHandler(adView);
		adView.setApid(getString(R.string.mmedia_apid_banner));
		MMRequest request = new MMRequest();
		adView.setMMRequest(request);
		adView.setId(MMSDK.getDefaultAdId());
		adView.getAd();
	}
	@Override 
	protected void onSaveInstanceState(Bundle outState){
		
		//remember that the waiting dialog was showing
		if (dialog != null && dialog.isShowing()) {
			// Only the flag is saved, not the dialog itself; onCreate reads it and opens a fresh
			// dialog.
			outState.putBoolean("waiting", true);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause()
	{
		// Dismisses and drops the waiting dialog on every pause, so a load or delete still in
		// progress loses its dialog when the user leaves.
		StopWaiting();
		super.onPause();
		if (refresh != null)
        {
			refresh.onPause();
        }
	}
	@Override
	protected void onResume()
	{
		super.onResume();
		if (refresh != null)
        {
			refresh.onResume();
        }
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		// Positions map one-to-one onto feeds because FeedAdapter uses the list index as both item
		// and id, so row N is feeds.get(N).
		String url = feeds.get(position).getURLString();
		
		//reset the unread posts count in the db so the styling will go away.
		resetFeedPostCount(url);
		
		// Both branches pass the feed URL and its keywords as the title; only the online path also
		// adds the feed mode.
		if(feedsonline)
		{
			viewFeed = new Intent(getApplicationContext(), PostViewFragmentActivity.class);
			viewFeed.putExtra("url", url);
			viewFeed.putExtra("title", feeds.get(position).getKeywords());
			viewFeed.putExtra("mode", Constants.MODE_FEED);
			startActivity(viewFeed); 
		}
		else
		{
			viewFeed = new Intent(getApplicationContext(), FeedPosts.class);
			viewFeed.putExtra("url", url);
			viewFeed.putExtra("title", feeds.get(position).getKeywords());
			startActivity(viewFeed);  
		}
	}
	
	/**
	 * Asks the service only to zero the unread count for this url (resetonly) and returns without
	 * waiting. This list is not refreshed here, so the bold styling follows the new count only
	 * when feeds are next read from the database.
	 */
	private void resetFeedPostCount(String url){
		//the reset is done by the update service
		Intent updatefeedservice = new Intent(getApplicationContext(), UpdateFeedIntentService.class);
		updatefeedservice.putExtra("url", url);
		updatefeedservice.putExtra("resetonly", true);
		startService(updatefeedservice);
	}
	private void ShowWaiting(){
		CharSequence dialogmessage = getString(R.string.loading_search_feeds);
		// Indeterminate, and the user can cancel it with back. One already showing is kept.
		if (dialog != null && dialog.isShowing())
			return;
		dialog = ProgressDialog.show(this, "", dialogmessage, true);
		dialog.setCancelable(true);
	}
	
	/**
	 * Any exception from isShowing or dismiss is ignored, and in that case dialog keeps its old
	 * reference.
	 */
	private void StopWaiting(){
		if(dialog != null){
			try{
				if(dialog.isShowing())
					dialog.dismiss();
				dialog = null;
			}catch(Exception ex){
			}
		}
	}
		
	/**
	 * Synchronous counterpart of LoadFeedsTask, used after a deletion. Unlike the task, it always
	 * installs a new adapter, so an empty result still clears the old rows before the toast
	 * appears. Its StopWaiting call also dismisses the deleting dialog.
	 */
	private void LoadFeedsFromDB(){
		BPCDB db = new BPCDB(getApplicationContext());
		feeds = new ArrayList<Feed>();
		db.open();
		feeds = db.getFeedsList();
		db.close();
		feedsAdapter = new FeedAdapter(this);
		setListAdapter(feedsAdapter);
		
		StopWaiting();
		
		if(feedsAdapter == null || feedsAdapter.isEmpty()){
			if(feedsAdapter != null)
				setListAdapter(feedsAdapter);
			Toast.makeText(this, R.string.no_saved_searches, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Reads the feed list off the UI thread; execute() is called with no arguments, and the String
	 * result only tells onPostExecute whether any feeds were found.
	 */
	private class LoadFeedsTask extends AsyncTask<String, Void, String> {
		private BPCDB db;
		
		@Override
	    protected void onPreExecute(){
			ShowWaiting();
			super.onPreExecute();
	    }
		
        protected String doInBackground(String... url) {
        	db = new BPCDB(getApplicationContext());
    		feeds = new ArrayList<Feed>();
    		db.open();
    		feeds = db.getFeedsList();
    		db.close();
    		// A null or empty list returns fail; no new adapter is built, and onPostExecute shows
    		// the no-saved-searches toast because any adapter present reads the same empty feeds
    		// field.
    		if(feeds == null || feeds.isEmpty())
    			return "fail";    		
    		return "success";
        }

        @Override
        protected void onPostExecute(String result)
        {
        	// A new adapter is created only on success, and it reads the feeds field that
        	// doInBackground has just filled.
        	if(result == "success"){
    			feedsAdapter = new FeedAdapter(Feeds.this);
    			setListAdapter(feedsAdapter);
        	}
        	
    		StopWaiting();
    		
    		if(result == "fail" && (feedsAdapter == null || feedsAdapter.isEmpty())){
                if(feedsAdapter != null)
    				setListAdapter(feedsAdapter);
    			Toast.makeText(Feeds.this, R.string.no_saved_searches, Toast.LENGTH_SHORT).show();
    		}
        }
	}
		
	/**
	 * Holds the child views of one itm_feed row, stored as the row's tag so that recycled rows
	 * skip findViewById.
	 */
	private class ViewHolder{
		private CheckBox delete;
		private TextView title;
		private TextView description;
		private TextView details;
	}
	
	/**
	 * Holds no copy of the data: getCount and getView read the activity's feeds field at draw
	 * time, so they follow whatever list that field points to.
	 */
	private class FeedAdapter extends BaseAdapter{
		
		private LayoutInflater inflater;
		
		public FeedAdapter(Context context){
			inflater = LayoutInflater.from(context);
		}
		
		public int getCount(){
			return feeds.size();
		}
		
		public long getItemId(int position){
			return position;
		}
		
		public Feed getItem(int position){
			return feeds.get(position);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View feedView = convertView;
			if(feedView == null){
				feedView = inflater.inflate(R.layout.itm_feed, null);
				ViewHolder holdMyItem = new ViewHolder();
				holdMyItem.delete = (CheckBox)feedView.findViewById(R.id.feed_checkbox);
				holdMyItem.title = (TextView)feedView.findViewById(R.id.tv_feed_title);
				holdMyItem.description = (TextView)feedView.findViewById(R.id.tv_feed_description);
				holdMyItem.details = (TextView)feedView.findViewById(R.id.tv_feed_details);
				feedView.setTag(holdMyItem);
			}
			Feed currentFeed = feeds.get(position);
			if(currentFeed != null)
			{
				// The details text is two lines, e.g. "3 new posts." and then "Last updated: "
				// followed by the feed's date string; a count above zero also makes it bold.
				String newposts = Integer.toString(currentFeed.newPostsCount()) + " new posts.";
				String lastupdated = "Last updated: " + currentFeed.getLastUpdatedString();
				ViewHolder holdMyItem = (ViewHolder)feedView.getTag();
				// The listener is detached before setChecked so that restoring a recycled row's
				// box to this feed's flag does not fire feedCheckChangeListener, change the wrong
				// feed's flag or toggle the popup menu.
				holdMyItem.delete.setOnCheckedChangeListener(null);
				holdMyItem.delete.setChecked(currentFeed.getDeleteFlag());
				holdMyItem.delete.setOnCheckedChangeListener(feedCheckChangeListener);
				holdMyItem.title.setText(currentFeed.getKeywords());
				holdMyItem.description.setText(currentFeed.getShortTitle());
				holdMyItem.details.setText(newposts + "\n" + lastupdated);
				
				//set the font to bold if we have new posts to read
				boolean hasnewposts = currentFeed.newPostsCount() > 0;
				int fontType = (hasnewposts) ? Typeface.BOLD : Typeface.NORMAL;
				holdMyItem.details.setTypeface(null, fontType);
			}
			return feedView;
		}
		
	}
	
	/**
	 * Keeps each Feed's delete flag in step with its row box, and keeps popupMenu visible while at
	 * least one feed is flagged.
	 */
	private CompoundButton.OnCheckedChangeListener feedCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
  	{		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  			// One listener serves every row, so the position is found from the box's view; a box
  			// whose row is not attached to the list gives INVALID_POSITION and is ignored.
  			final int position = getListView().getPositionForView(buttonView);
  			if(position != ListView.INVALID_POSITION)
  			{
  				feedsAdapter.getItem(position).setDeleteFlag(isChecked);
  				if(!isChecked)
  				{
  					// Unchecking any row unticks select-all with its listener detached; running
  					// that listener would clear every feed's flag.
  					selectAllCheckBox.setOnCheckedChangeListener(null);
  					selectAllCheckBox.setChecked(false);
  					selectAllCheckBox.setText(R.string.select_all);
  					selectAllCheckBox.setOnCheckedChangeListener(selectAllCheckChangeListener);
  					
  					// Looks for any feed still flagged: finding one keeps the menu visible and
  					// returns early, otherwise the menu is hidden after the loop.
  					for(int x = 0; x < feeds.size(); x++)
  					{
  						if(feeds.get(x).getDeleteFlag())
  						{
  							if(popupMenu.getVisibility() != View.VISIBLE)
  								popupMenu.setVisibility(View.VISIBLE);
  							return;
  						}
  					}
  					if(popupMenu.getVisibility() == View.VISIBLE)
  						popupMenu.setVisibility(View.GONE);
  						
  				}
  				else{
  					if(popupMenu.getVisibility() != View.VISIBLE)
  						popupMenu.setVisibility(View.VISIBLE);
  				}
  			}
		}
  	};

  	/**
  	 * Sets every feed's flag to the new state, then resets the same adapter so all visible rows
  	 * rebind and show the flags, and switches the label between select none and select all.
  	 */
  	private CompoundButton.OnCheckedChangeListener selectAllCheckChangeListener = new CompoundButton.OnCheckedChangeListener()
  	{		
  		@Override
  		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  			if(buttonView.getId() == R.id.cb_selectall){
  				if(isChecked == true)
  				{
  					for(int x = 0; x < feeds.size(); x++)
  					{
  						feeds.get(x).setDeleteFlag(true);
  					}
  					setListAdapter(feedsAdapter);
  					buttonView.setText(R.string.select_none);
  				}
  				if(isChecked == false){
  					for(int x = 0; x < feeds.size(); x++)
  					{
  						feeds.get(x).setDeleteFlag(false);
  					}
  					setListAdapter(feedsAdapter);
  					buttonView.setText(R.string.select_all);
  					popupMenu.setVisibility(View.GONE);
  				}
  			}
  		}
  	};
  	
  	/**
  	 * Deletes every flagged feed along with its posts, runs both database purges, hides the menu,
  	 * and reloads from the database. The deleting dialog goes into the shared dialog field so that
  	 * StopWaiting inside LoadFeedsFromDB dismisses it.
  	 */
  	private View.OnClickListener deleteButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if(view.getId() == deleteButton.getId()){
				//do the deletion of feeds
				CharSequence dialogmessage = Feeds.this.getString(R.string.deleting_searches);
				dialog = ProgressDialog.show(Feeds.this, "", dialogmessage, true);
				db = new BPCDB(getApplicationContext());
				db.open();
				for(int x = 0; x < feeds.size(); x++)
				{
					if(feeds.get(x).getDeleteFlag() == true){
						// Both deletions are keyed by the feed's URL string, with posts removed
						// before the feed itself.
						db.deletePosts(feeds.get(x).getURLString(), null);
						db.deleteFeed(feeds.get(x).getURLString());
					}
				}
				db.purgePosts();
				db.purgeFeeds();
				db.close();
				if(popupMenu.getVisibility() == View.VISIBLE)
					popupMenu.setVisibility(View.GONE);
				
				feedsAdapter.notifyDataSetChanged();
				LoadFeedsFromDB();
			}
		}

		private BPCDB db;
	};
  	
}
