/*
 * Writes the description of the post from the post extra into the database, on the IntentService
 * worker thread. The wake lock is acquired after the database helper is built and released once
 * the database is closed again.
 */
package com.talnerel.android.BackPageCruiser.services;

import android.app.IntentService;
import android.content.Intent;

import com.talnerel.android.BackPageCruiser.BPCApplication;
import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;

public class UpdatePostIntentService  extends IntentService {
	
	private BPCDB db;
	
	BPCApplication application = null;
	
	public UpdatePostIntentService() {
		super("UpdatePostIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		FeedPost post = intent.getParcelableExtra("post");
		
		application = (BPCApplication)getApplication();
		
		db = new BPCDB(application);
		
		application.wakeLockAcquire();
	
		db.open();
		db.updatePostDescription(post);
		db.close();
		
		application.wakeLockRelease();
	}
}
