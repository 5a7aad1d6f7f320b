/*
 * Shows the saved posts of one feed as a checkable list read from the local BPCDB database, and
 * lets the user mark and delete posts, favorite them, refresh the feed and open a post in a pager.
 * On a fresh start the feed URL and title come from the launching Intent and LoadDBFeedTask fills
 * the list off the UI thread. After recreation the list is taken from application.Posts instead.
 * onSaveInstanceState, onListItemClick and onActivityResult also read or write that field, so it
 * is how the list passes between screens. Refresh starts UpdateFeedIntentService, and
 * updateReceiver reloads the list when a broadcast for this feed reports new posts.
 */
package com.talnerel.android.BackPageCruiser;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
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
import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.services.UpdateFeedIntentService;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class FeedPosts extends ListActivity {
	/**
	 * Stored as given; getFeed_url normalizes it on every read.
	 */
	private String feed_url ="";
	Boolean highresthumbnails = false;
	BPCApplication application;
	ProgressDialog dialog;
	TextView title;
	ImageButton homeButton;
	View popupMenu;
	ImageButton refreshButton;
	CheckBox selectAllCheckBox;
	Button deleteButton;
	Button dashboardButton;
	SharedPreferences preferences;
	ArrayList<FeedPost> posts;
	FeedPostAdapter postsAdapter;
	TextView postcount;	
	/**
	 * Scroll and selection state of the list view, applied once by restoreListState and then
	 * cleared.
	 */
	private Parcelable listState;
	private String LIST_STATE = "liststate";
	AdRefreshHandler refresh;
	
	public void setFeed_url(String _url)
	{
		feed_url = _url;
	}
	
	public String getFeed_url() 
	{
		return feed_url.toLowerCase().trim();
	}
	
    
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        application = (BPCApplication) getApplicationContext();
        setContentView(R.layout.act_feeds);
    	
        selectAllCheckBox = (CheckBox)findViewById(R.id.cb_selectall);
        selectAllCheckBox.setOnCheckedChangeListener(selectAllCheckChangeListener);
    	
        deleteButton = (Button)findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(deleteButtonClick);
    	
        popupMenu = findViewById(R.id.popupmenu);
    	
    	title = (TextView)findViewById(R.id.custom_title_text);
    	title.setText(R.string.dashboard_feeds);
    	homeButton = (ImageButton)findViewById(R.id.custom_title_button);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent gohome = new Intent(FeedPosts.this, Dashboard.class);
				gohome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				gohome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(gohome);
			}
		});
		findViewById(R.id.vertical_line_2).setVisibility(View.VISIBLE);
		refreshButton = (ImageButton)findViewById(R.id.refresh_button);
		refreshButton.setVisibility(View.VISIBLE);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UpdateFeed();				
			}
		});
    	postcount = (TextView)findViewById(R.id.post_count);
    	
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	highresthumbnails = preferences.getBoolean(Constants.PREFS_HI_RES, false);
    	
    	// On recreation the adapter is built here but attached in onRestoreInstanceState, which
    	// runs after onCreate. The saved list state is applied in onResume.
    	if(savedInstanceState != null){
    		posts = application.Posts;
    		postsAdapter = new FeedPostAdapter(this,posts, highresthumbnails, postCheckChangeListener);
    		listState = savedInstanceState.getParcelable(LIST_STATE);
    	}else{
    		// The dialog is dismissed by StopWaiting, either when the load finishes or in onPause.
    		ShowWaiting();
    		//get the intent
    		Intent i = getIntent();
    		this.setFeed_url(i.getStringExtra("url"));
			title.setText("Feeds: " + i.getStringExtra("title"));
			
    		LoadDBFeedTask loadDBTask = new LoadDBFeedTask();
    		loadDBTask.execute();
    		
    		
    	} 
    	
    	// Sets up the banner ad view and its refresh handler, which is paused and resumed with the
    	// activity.
    	MMSDK.initialize(this);
        MMAdView adView = (MMAdView)findViewById(R.id.adView);
        refresh = new AdRefreshHandler(adView);
        
        adView.setApid(this.getString(R.string.mmedia_apid_banner));
		// Create a request instance and optionally provide information for better ad targeting.
		MMRequest request = new MMRequest();
		adView.setMMRequest(request);
		adView.setId(MMSDK.getDefaultAdId());
		// Kick off a banner ad request.
		adView.getAd();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    if(dialog != null && dialog.isShowing()){
	    	outState.putBoolean("waiting", true);
	    }
	    // The post list is parked on the application object, not in the Bundle. Only the URL and
	    // the list view state go into outState.
	    application.Posts = posts;
	    outState.putString("url", getFeed_url());
	    outState.putParcelable(LIST_STATE, getListView().onSaveInstanceState()); 
	    super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
	    super.onRestoreInstanceState(state);
	    setFeed_url(state.getString("url"));
	    posts = application.Posts;
		postsAdapter = new FeedPostAdapter(this,posts,highresthumbnails, postCheckChangeListener);
		setListAdapter(postsAdapter);
	}
    
    @Override
	protected void onPause() {
    	// Pairs with the registration in onResume, so a paused screen never reloads from
    	// broadcasts. The dialog is closed here so it is not left attached to a stopped window.
    	unregisterReceiver(updateReceiver);
    	StopWaiting();
    	super.onPause();
    	if (refresh != null)
    	{
    		refresh.onPause();
    	}
	}

	@Override
	protected void onResume() {	
		super.onResume();
		
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Constants.ACTION_FEED_UPDATED);
    	registerReceiver(updateReceiver, filter);
		
    	// Applies the list state read from the Bundle in onCreate. It is a no-op once
    	// restoreListState has cleared it.
    	restoreListState();
    	
    	if (refresh != null)
    	{
    		refresh.onResume();
    	}
	}

	private CompoundButton.OnCheckedChangeListener postCheckChangeListener = new CompoundButton.OnCheckedChangeListener() 
    {
    	
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// One listener serves both the delete-mark checkbox and the favorite checkbox of every
			// row. getPositionForView maps the clicked box back to its row index.
			int position = getListView().getPositionForView(buttonView);
			if (position != ListView.INVALID_POSITION && buttonView.getId() == R.id.post_checkbox) {
                postsAdapter.getItem(position).setDeleted(isChecked);
                // Unchecking one post clears select-all. The listener is detached first so that
                // resetting the box does not fire selectAllCheckChangeListener and unmark every
                // post. The scan then keeps the delete bar visible while any post is still marked.
                if(isChecked == false){
                	selectAllCheckBox.setOnCheckedChangeListener(null);
                	selectAllCheckBox.setChecked(false);
                	selectAllCheckBox.setText(R.string.select_all);
                	selectAllCheckBox.setOnCheckedChangeListener(selectAllCheckChangeListener);
                	for(int i = 0; i < posts.size(); i++){
                		if(posts.get(i).isDeleted()){
                			if(popupMenu.getVisibility() != View.VISIBLE){
               					popupMenu.setVisibility(View.VISIBLE);
               				}
                			return;
                		}
                	}
                	if(popupMenu.getVisibility() == View.VISIBLE){
           				popupMenu.setVisibility(View.GONE);
           			}
                }else{
                	if(popupMenu.getVisibility() != View.VISIBLE){
           				popupMenu.setVisibility(View.VISIBLE);
           			}
                }
            }
			// The flag is set in memory at once and written to the database in the background.
			if(position != ListView.INVALID_POSITION && buttonView.getId() == R.id.post_checkbox_favorite){
				postsAdapter.getItem(position).setFavorite(isChecked);
				SetFavoriteTask makefavorite = new SetFavoriteTask();
				makefavorite.execute(postsAdapter.getItem(position));
			}
		}
    };
    
    private CompoundButton.OnCheckedChangeListener selectAllCheckChangeListener = new CompoundButton.OnCheckedChangeListener() 
    {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			int position;
			switch (buttonView.getId())
			{
			case R.id.cb_selectall:
				if(isChecked == true){
					// Marks every post, then sets the same adapter again so visible rows are
					// rebound and show the new checkbox state.
					for(position = 0; position < posts.size(); position++)
					{
						posts.get(position).setDeleted(true);
					}
					setListAdapter(postsAdapter);
					buttonView.setText(R.string.select_none);
				}
				if(isChecked == false){
					for(position = 0; position < posts.size(); position++)
					{
						posts.get(position).setDeleted(false);
					}
					setListAdapter(postsAdapter);
					buttonView.setText(R.string.select_all);
					// Nothing is marked after this branch, so the delete bar is hidden.
					popupMenu.setVisibility(View.GONE);
				}
				break;
			}
		}
    };
    
    private View.OnClickListener deleteButtonClick = new View.OnClickListener(){
    	private BPCDB db;
		@Override
		public void onClick(View view) {
				if(view.getId() == deleteButton.getId()){
				// Delete the posts
					ShowWaiting(getString(R.string.deleting_posts));
					db = new BPCDB(getApplicationContext());
					db.open();
					// With select-all checked, one call removes the whole feed (feed URL with a
					// null link). Otherwise each marked post is deleted by its own feed URL and
					// link.
					if(selectAllCheckBox.isChecked()){
						// feed_url, null link
						db.deletePosts(getFeed_url(), null);
					}else{
						for(int i = 0; i < posts.size(); i++){
							if(posts.get(i).isDeleted())
							{
								db.deletePosts(posts.get(i).getFeedURL(), posts.get(i).getLink().toString());
							}
						}
					}
					// get rid of the bodies
					db.purgePosts();
					db.close();
					
					if(popupMenu.getVisibility() == View.VISIBLE){
        				popupMenu.setVisibility(View.GONE);
        			}
					// LoadFeedFromDB then rereads the database on the UI thread, replaces the list
					// contents and dismisses the "deleting" dialog.
					postsAdapter.notifyDataSetChanged();
					LoadFeedFromDB();
				}
		}
	};
	
	private void UpdateFeed()
    {
		// The service is given the normalized URL. Its result comes back as an ACTION_FEED_UPDATED
		// broadcast handled by updateReceiver.
		Intent updateFeed = new 
	        Intent(getApplicationContext(), UpdateFeedIntentService.class);
        updateFeed.putExtra("url", getFeed_url());
        startService(updateFeed);
		
    }
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);

    		// The pager reads the list from application.Posts, and "position" indexes into that
    		// list. Request code 1 returns to onActivityResult.
    		application.Posts = posts;
    		Intent startPostPager = new Intent(this, PostPagerFragmentActivity.class);
    		startPostPager.putExtra("url",feed_url);
    		startPostPager.putExtra("position", position);
    		startPostPager.putExtra("pagenumber", 1);
    		startPostPager.putExtra("mode", Constants.MODE_SAVED_FEED);
    		startPostPager.putExtra("modestring", title.getText());
    		startActivityForResult(startPostPager, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(resultCode){
			case RESULT_OK:
				// On RESULT_OK the list becomes whatever the pager left in application.Posts, and
				// the list scrolls to the returned position, or 0 if it is absent.
				posts = application.Posts;
				setSelection(data.getIntExtra("position", 0));
				break;
		}
	}
	
	/**
	 * One-shot: clearing listState stops a later onResume from jumping back to an old scroll
	 * position.
	 */
	private void restoreListState() {
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
	}
    
    private void ShowWaiting()
    {
    	// The guard stops dialogs from stacking. A call made while one is showing keeps the first
    	// dialog and its message. Cancelable lets the user dismiss it with Back.
    	if(dialog == null || !dialog.isShowing())
    	{
    		CharSequence dialogmessage = getString(R.string.loading_posts);
    		dialog = ProgressDialog.show(this, "",dialogmessage, true);
    		dialog.setCancelable(true);
    	}
    }
       
    private void ShowWaiting(CharSequence string)
    {
    	if(dialog == null || !dialog.isShowing())
    	{
    		dialog = ProgressDialog.show(this, "",string, true);
    		dialog.setCancelable(true);
    	}
    }
    
    /**
     * Setting dialog to null lets the next ShowWaiting create a fresh one. Any exception from
     * dismissing is ignored, so teardown in onPause cannot crash on it.
     */
    private void StopWaiting()
    {
    	if(dialog != null)
    	{
    		try
    		{
    			if(dialog.isShowing())
	    		{
	    			dialog.dismiss();
	    		}
    			dialog = null;
    		}
    		catch(Exception ex)
    		{
    			//TODO: Log the Error
    		}
    	}
    	
    }
    
    /**
     * Reads the feed's rows on a background thread and builds the list on the UI thread. Column
     * mapping: 0 link, 1 title, 2 date, 3 reply, 4 description, 5 favorite, 6 parsed, 8 image
     * string. Column 7 is not read.
     */
    private class LoadDBFeedTask extends AsyncTask<String, Void, List<FeedPost> >{
    	private BPCDB db;
		@Override
		protected List<FeedPost> doInBackground(String... url) {
			ArrayList<FeedPost> newposts = new ArrayList<FeedPost>();
	  		db = new BPCDB(getApplication());
	 		db.open();
	 		Cursor csr = db.getPosts(getFeed_url());
	 		if(csr != null && csr.moveToFirst())
	 		{
	 			//load the posts
	 			FeedPost newpost;
	 			// Walks getCount() rows from the first, advancing once per pass. An empty or null
	 			// cursor gives an empty list.
	 			for(int i = 0; i < csr.getCount(); i++)
	 			{
	 				newpost = new FeedPost();
	 				newpost.setFeedURL(getFeed_url());
	 				newpost.setLink(csr.getString(0));
	 				newpost.setTitle(csr.getString(1));
	 				newpost.setDate(csr.getLong(2));
	 				// Nullable columns 3, 4 and 8 are skipped when null, so those fields keep
	 				// FeedPost's defaults.
	 				if(!csr.isNull(3))
	 				{
	 					newpost.setReply(csr.getString(3));
	 				}
	 				if(!csr.isNull(4))
	 				{
	 					newpost.setDescription(csr.getString(4));
	 				}
	 				newpost.setFavorite(csr.getInt(5) > 0);
	 				newpost.setParsed(csr.getInt(6) > 0);
	 				if(!csr.isNull(8))
	 				{
	 					newpost.setImageString(csr.getString(8));
	 				}
	 				newposts.add(newpost);
	 				csr.moveToNext();
	 				}
	 			}  
			if(csr!= null){
				csr.close();
			}
			db.close();
			return newposts;
		}
		
		@Override
		protected void onPostExecute(List<FeedPost> results)
		{
			// The existing list is cleared and refilled in place rather than replaced. A reference
			// held in application.Posts, which is the same object after a restore, therefore sees
			// the new contents.
			if(posts == null)
    		{
    			posts = new  ArrayList<FeedPost>();
    		}
    		posts.clear();
    		posts.addAll(results);
			postsAdapter = new FeedPostAdapter(FeedPosts.this,posts, highresthumbnails, postCheckChangeListener);
			StopWaiting();
			// The adapter was just created, so the null test never holds. An empty feed still gets
			// its adapter set, so the list is cleared, and a toast explains it.
			if(postsAdapter == null || postsAdapter.isEmpty()){
	    		if(postsAdapter != null)
	    		{
	    			setListAdapter(postsAdapter);
	    		}
	    		Toast.makeText(FeedPosts.this,R.string.no_posts_available , Toast.LENGTH_LONG).show();
	    	}else{ 
	    		// The current list state is captured before the adapter is swapped and restored
	    		// after, so a reload keeps the user's scroll position.
	    		listState = getListView().onSaveInstanceState();
	    		setListAdapter(postsAdapter);
	    		restoreListState();
	    		postcount.setText(Integer.toString(posts.size()));
	    	} 
		}
    }
    
    /**
     * Writes one post's favorite flag. Only params[0] is used, so each execute handles a single
     * post.
     */
    private class SetFavoriteTask extends AsyncTask<FeedPost, Void, Void>{
    	private BPCDB db;

		@Override
		protected Void doInBackground(FeedPost... params) {
			db = new BPCDB(getApplication());
	  		db.open();
	  		db.favoritePost(params[0]);
	  		db.close();
			return null;
		}
	}
    
    /**
     * Synchronous UI-thread counterpart of LoadDBFeedTask, used after deleting. It reads columns
     * 3, 4 and 8 without null checks and does not keep the scroll position.
     */
    private void LoadFeedFromDB(){
    	// get a new posts list and populate it from the db
  		ArrayList<FeedPost> newposts = new ArrayList<FeedPost>();
  		BPCDB db = new BPCDB(getApplication());
 		db.open();
 		Cursor csr = db.getPosts(getFeed_url());
 		if(csr != null && csr.moveToFirst())
 		{
 			//load the posts
 			FeedPost newpost;
 			for(int i = 0; i < csr.getCount(); i++)
 			{
 				newpost = new FeedPost();
 				newpost.setFeedURL(getFeed_url());
 				newpost.setLink(csr.getString(0));
 				newpost.setTitle(csr.getString(1));
 				newpost.setDate(csr.getLong(2));
 				newpost.setReply(csr.getString(3));
 				newpost.setDescription(csr.getString(4));
 				newpost.setFavorite(csr.getInt(5) > 0);
 				newpost.setParsed(csr.getInt(6) > 0);
 				newpost.setImageString(csr.getString(8));
 				newposts.add(newpost);
 				csr.moveToNext();
 			}
 		}  	
        
 		csr.close();
        db.close();
        if(posts == null)
		{
			posts = new  ArrayList<FeedPost>();
		}
		posts.clear();
        posts.addAll(newposts);
        postsAdapter = new FeedPostAdapter(FeedPosts.this,posts, highresthumbnails, postCheckChangeListener);
        StopWaiting();
    	
    	// As in LoadDBFeedTask, the adapter is never null here, so an empty result still clears
    	// the list before the toast.
    	if(postsAdapter == null || postsAdapter.isEmpty()){
    		if(postsAdapter != null)
    		{
    			setListAdapter(postsAdapter);
    		}
    		Toast.makeText(this,R.string.no_posts_available, Toast.LENGTH_LONG).show();
    	}else{
    		setListAdapter(postsAdapter);
    		postcount.setText(Integer.toString(posts.size()));	
    	}
    }
    
    private  BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other feeds are ignored; the URL comparison is trimmed and
            // case-insensitive. A missing "newposts" extra counts as 0 and only shows the "no new
            // posts" toast.
            if(intent.getStringExtra("url").trim().equalsIgnoreCase(getFeed_url().trim())){
            	int newposts = intent.getIntExtra("newposts", 0);
            	if(newposts > 0){
            		ShowWaiting();
            		LoadDBFeedTask loadDBTask = new LoadDBFeedTask();
                	loadDBTask.execute();
            	}else{
            		Toast.makeText(FeedPosts.this,R.string.no_new_posts, Toast.LENGTH_LONG).show();
            	}
            }
        }
    };
}
