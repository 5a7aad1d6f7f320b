/*
 * Marks the post passed in the post extra as a favorite in the database, on the IntentService
 * worker thread, holding the application wake lock from before the database is opened until after
 * it is closed.
 */
package com.talnerel.android.BackPageCruiser.services;

import android.app.IntentService;
import android.content.Intent;

import com.talnerel.android.BackPageCruiser.BPCApplication;
import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;

public class SetFavoriteIntentService extends IntentService {
	
	private BPCDB db;	
	BPCApplication application = null;

	public SetFavoriteIntentService() {
		super("SetFavoriteIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		FeedPost post = intent.getParcelableExtra("post");
		
		application = (BPCApplication) getApplication();
		application.wakeLockAcquire();
		db = new BPCDB(application);
		
		db.open();
		db.favoritePost(post);
		db.close();
		
		application.wakeLockRelease();
	}
}
