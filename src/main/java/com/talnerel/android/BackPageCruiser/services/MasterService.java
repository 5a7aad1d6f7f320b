/*
 * Runs background feed work chosen by the servicemode extra: saving a new feed, or refreshing
 * every stored feed and, with the purge extra, purging posts and feeds. onStartCommand acquires
 * the application wake lock and hands the work to AsyncTasks, whose onPostExecute releases it on
 * the main thread. UpdateFeedsTask and SaveNewFeedTask call stopSelf when they finish. The
 * per-feed downloading happens in UpdateFeedIntentService, which these tasks start.
 */
package com.talnerel.android.BackPageCruiser.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.talnerel.android.BackPageCruiser.BPCApplication;
import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.Feed;

import java.util.ArrayList;
import java.util.List;

public class MasterService extends Service {

	BPCApplication application = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		application = (BPCApplication) this.getApplication();
		application.wakeLockAcquire();

		// 1 = add new feed, 2 = update posts
		int servicemode = Constants.SERVICE_MODE_UPDATE;
		Boolean purge = false;

		// A null intent falls back to an update without purge.
		if (intent != null) {
			servicemode = intent.getIntExtra("servicemode", Constants.SERVICE_MODE_UPDATE);
			purge = intent.getBooleanExtra("purge", false);
		}
		
		switch (servicemode) {
			case Constants.SERVICE_MODE_SAVE: {
					//Get feed from intent
					Feed feed = new Feed();
					feed.setURL(intent.getStringExtra("url"));
					feed.setTitle(intent.getStringExtra("title"));
					feed.setKeywords(intent.getStringExtra("keywords"));
					
					//save feed to database
					SaveNewFeedTask serviceWork = new SaveNewFeedTask();
					serviceWork.execute(feed);
				break;
			}
			case Constants.SERVICE_MODE_UPDATE: {
					// execute download updates tasks
					UpdateFeedsTask updateTask = new UpdateFeedsTask();
					updateTask.execute();
					
					if (purge) {
						//execute purge database task
						application.wakeLockAcquire();
						PurgeDatabaseTask purgeTask = new PurgeDatabaseTask();
						purgeTask.execute();
					}
				break;
			}
			default:
				break;
		}
		
		// If the process is killed before stopSelf, the system restarts the service and redelivers
		// the last intent, so the chosen work runs again.
		return Service.START_REDELIVER_INTENT;
	}

	
	
	private class PurgeDatabaseTask  extends AsyncTask <Void, Void, Void>{

		private BPCDB db;

		@Override
		protected Void doInBackground(Void... params) {
			db = new BPCDB(getApplicationContext());
			
			// Posts are purged before feeds, each in its own open and close of the database.
			db.open();
			db.purgePosts();
			db.close();
			
			db.open();
			db.purgeFeeds();
			db.close();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			application.wakeLockRelease();
			super.onPostExecute(result);
		}
		
	}
	
	
	private class UpdateFeedsTask extends AsyncTask<Void, Void, Void> {
		private BPCDB db;
		private List<Feed> feeds;

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			application.wakeLockRelease();
			stopSelf();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			db = new BPCDB(getApplicationContext());

			feeds = new ArrayList<Feed>();

			db.open();
			feeds = db.getFeedsList();
			db.close();

			if (feeds != null) {
				
				// Each feed gets its own intent to UpdateFeedIntentService, which queues the
				// intents and handles them one at a time. The one-second pause spaces out the
				// starts.
				for (int i = 0; i < feeds.size(); i++) {
					Intent updatefeedservice = new Intent(
							getApplicationContext(),
							UpdateFeedIntentService.class);
					updatefeedservice.putExtra("url", feeds.get(i)
							.getURLString());
					// only the last feed's update sends the notification
					if (i + 1 == feeds.size()) {
						// Because the intents are handled in order, the notification check runs
						// after the other feeds have been updated. With an empty list, no intent
						// is sent at all.
						updatefeedservice.putExtra("sendnotification", true);
					}
					startService(updatefeedservice);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}

	private class SaveNewFeedTask extends AsyncTask<Feed, Void, Boolean> {

		private BPCDB db;
		private boolean success;
		private String url;

		@Override
		protected Boolean doInBackground(Feed... feeds) {
			// Save the feed to the database
			url = feeds[0].getURLString();

			db = new BPCDB(getApplicationContext());
			db.open();
			success = db.addSearchFeed(feeds[0]);
			db.close();

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a feed that addSearchFeed reported as stored gets its first update. A failed
			// save just releases the wake lock and stops the service.
			if (success) {
				Intent updatefeed = new Intent(MasterService.this,
						UpdateFeedIntentService.class);
				updatefeed.putExtra("url", url);
				startService(updatefeed);
			}
			super.onPostExecute(result);

			application.wakeLockRelease();
			stopSelf();
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
