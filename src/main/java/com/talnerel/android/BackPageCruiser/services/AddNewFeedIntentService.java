/*
 * Stores a new search feed built from the url, title and keywords extras, then starts
 * UpdateFeedIntentService for that url so the feed's first posts are fetched. The wake lock is
 * held from before the database write until the update service has been started, and that service
 * acquires its own.
 */
package com.talnerel.android.BackPageCruiser.services;

import android.app.IntentService;
import android.content.Intent;

import com.talnerel.android.BackPageCruiser.BPCApplication;
import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.objects.Feed;

public class AddNewFeedIntentService extends IntentService {
	
	private BPCDB db;
	
	BPCApplication application = null;
	
	public AddNewFeedIntentService() {
		super("AddNewFeedIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//get data from intent
		
		String url = intent.getStringExtra("url");
		String title = intent.getStringExtra("title");
		String keywords = intent.getStringExtra("keywords");
		
		Feed feed = new Feed();
		feed.setURL(url);
		feed.setTitle(title);
		feed.setKeywords(keywords);
		
		application = (BPCApplication) getApplication();
		application.wakeLockAcquire();
		
		db = new BPCDB(application);
		db.open();
		db.addSearchFeed(feed);
		db.close();			
	
		// Runs whether or not addSearchFeed succeeded. The url is passed on unchanged, and the
		// update service lowercases and trims it itself.
		UpdateFeed(url);
		
		application.wakeLockRelease();
	}
	
	private void UpdateFeed(String url) {
		Intent updateFeed = new Intent(getApplicationContext(), UpdateFeedIntentService.class);
		updateFeed.putExtra("url", url);
		startService(updateFeed);
	}
}
