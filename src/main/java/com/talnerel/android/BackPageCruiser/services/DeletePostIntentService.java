package com.talnerel.android.BackPageCruiser.services;

import android.app.IntentService;
import android.content.Intent;

import com.talnerel.android.BackPageCruiser.BPCApplication;
import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;

/**
 * Removes the post passed in the "post" Parcelable extra; the extra must be present.
 */
public class DeletePostIntentService extends IntentService {
	
	private BPCDB db;
	
	BPCApplication application = null;
	
	public DeletePostIntentService() {
		super("DeletePostIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//Extract post from intent
		FeedPost post = intent.getParcelableExtra("post");
		
		//get database and application context (needed for wakelock acquire/release)
		application =  (BPCApplication) getApplication();
		db = new BPCDB(application);
		
		//Acquire Partial Wake Lock
		application.wakeLockAcquire();
		
		//delete post from database
		db.open();
		// The post is matched by its URL string only; its other fields play no part in the delete.
		db.deletePostByUrl(post.getURLString());
		db.close();
		
		//release partial wake lock
		application.wakeLockRelease();
	}
}
