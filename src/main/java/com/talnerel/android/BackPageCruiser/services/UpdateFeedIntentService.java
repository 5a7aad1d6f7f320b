/*
 * Refreshes one stored feed per intent, named by the url extra, on the IntentService worker
 * thread. Depending on the intent and the online-only preference, it either zeroes the feed's
 * new-post count, counts newer posts page by page without saving them, or saves each newer post
 * summary and broadcasts the result. When the pages are read without a download error, the feed's
 * last-update time and new-post count are written back; a reset writes only the zeroed count. With
 * sendnotification set, the user is notified when the database reports new posts. The wake lock
 * acquired at the start is released at the end of each branch of onHandleIntent.
 */
package com.talnerel.android.BackPageCruiser.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talnerel.android.BackPageCruiser.BPCApplication;
import com.talnerel.android.BackPageCruiser.Feeds;
import com.talnerel.android.BackPageCruiser.R;
import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.Feed;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.objects.FullViewFeedParser;
import com.talnerel.android.BackPageCruiser.objects.Post;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

@SuppressLint("DefaultLocale")
public class UpdateFeedIntentService extends IntentService {
	private BPCDB db;

	BPCApplication application = null;

	SharedPreferences preferences;

	/**
	 * The id is fixed, so a new notification replaces one still shown from an earlier update.
	 */
	private final int NOTIFICATION_ID = 1906;

	Boolean feedonlineonly = false;

	public UpdateFeedIntentService() {
		super("UpdateFeedIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		application = (BPCApplication) getApplication();
		application.wakeLockAcquire();
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		feedonlineonly = preferences.getBoolean(Constants.PREFS_FEEDS_ONLINE_ONLY, false);

		// The url extra is required, since toLowerCase is called on it directly. The lowercased,
		// trimmed value is used both for the feed lookup and for the broadcast.
		String url = intent.getStringExtra("url").toLowerCase().trim(); 
		Boolean sendnotification = intent.getBooleanExtra("sendnotification", false);
		Boolean resetPostCount = intent.getBooleanExtra("resetonly", false);


		db = new BPCDB(this.getApplicationContext());

		// A reset skips all downloading and the notification check.
		if (resetPostCount) {
			resetPostCountOnly(url);
			application.wakeLockRelease();
		} else {
			if (feedonlineonly) {
				UpdateFeedPostCount(url);
			} else {
				UpdateFeed(url);
			}

			// This runs even if the download above returned early on an error, because those
			// returns only leave the update method.
			if (sendnotification) {
				db.open();
				Boolean newposts = db.newPosts();
				db.close();	

				if (newposts) {
					// Notify user of new feeds
					NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE); // pull up an instance of the notification manager

					int icon = R.drawable.icon_notification; // icon
					CharSequence tickerText = getString(R.string.notify_new_posts);
					long when = System.currentTimeMillis();

					Notification notify = new Notification(icon, tickerText, when);
					notify.flags |= Notification.FLAG_AUTO_CANCEL; // allow the user to clear the notification message
					CharSequence title = getString(R.string.notify_new_posts);
					CharSequence text = getString(R.string.notify_details);
					Intent notificationIntent = new Intent(application, Feeds.class); // which activity to bring up
				    PendingIntent contentIntent = PendingIntent.getActivity(application, 0, notificationIntent, 0);
					notify.setLatestEventInfo(application, title, text, contentIntent);
					nm.notify(NOTIFICATION_ID, notify);
				}
			}
			application.wakeLockRelease();
		}
	}
	
	private void UpdateFeedPostCount(String url) {
		db.open();
		Feed feedToUpdate = db.getSearch(url);
		db.close();
		
		long lastupdated = feedToUpdate.getDate();	
		// The time is stored in seconds since the epoch, the unit the loop compares post created
		// dates against on the next update.
		long currenttime = (new Date().getTime()) / 1000;
		int postpage = 0;
		int newposts = 0;
		
		while (postpage < Constants.MAX_PAGES) {
			FullViewFeedParser parser = new FullViewFeedParser(url);
			List<FeedPost> posts = new ArrayList<FeedPost>();
			
			try {
				// A failed download ends the update with the feed as it was, so its last update
				// stays and the next update counts these posts.
				posts = parser.parse(postpage + 1); // download the requested page of posts
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			// An empty page means the feed has no more posts.
			if (posts.size() == 0) { 
				break;
			}
			
			Iterator<FeedPost> postIterator = posts.iterator();
			
			while (postIterator.hasNext()) {
				FeedPost currentpost = postIterator.next();
				
				// Posts are taken as newest first. The first one dated at or before the last
				// update ends both loops, since setting postpage to MAX_PAGES fails the outer
				// test. Example: a last update of 1000 and page one dated 1300, 1200, 900 gives
				// two new posts and no second page.
				if (currentpost.getCreatedDate() <= lastupdated) {
					postpage = Constants.MAX_PAGES;
					break;
				} else {
					newposts++;
				}
			}
			postpage++;
		}
		
		// This adds to the count still stored, so unseen posts pile up until a reset; with 3
		// stored and 2 found, the feed gets 5.
		int updatedposts = newposts + feedToUpdate.newPostsCount();
		feedToUpdate.setDate(currenttime);
		feedToUpdate.setNewPosts(updatedposts);
		updateFeedInDB(feedToUpdate);
	}
	
	private void resetPostCountOnly(String url) {
		db.open();
		Feed feedToUpdate = db.getSearch(url);
		db.close();
		
		// Only the count changes; the last-update time stays, so the next update still starts from
		// it.
		feedToUpdate.setNewPosts(0);
		updateFeedInDB(feedToUpdate);
	}
	
	private void updateFeedInDB(Feed feed) {
		db.open();
		db.updateSearchFeed(feed);
		db.close();	
	}

	public void UpdateFeed(String url) {
		// update the feeds and download the posts
		db.open();
		Feed feedToUpdate = db.getSearch(url);
		db.close();	

		long lastupdated = feedToUpdate.getDate();
		long currenttime = (new Date().getTime()) / 1000;
		int newposts = 0;

		// load the new posts
		int postpage = 0;

		while (postpage < Constants.MAX_PAGES) {

			FullViewFeedParser parser = new FullViewFeedParser(url);
			List<FeedPost> posts = new ArrayList<FeedPost>();

			try {
				// A failed download ends the update before the feed's last update moves on.
				posts = parser.parse(postpage + 1); // download the requested page of posts
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			if (posts.size() == 0) { // stop trying to find more posts
				break;
			}

			// The database stays open for one page of inserts and is closed before the next page
			// is downloaded.
			db.open();
			Iterator<FeedPost> postIterator = posts.iterator();

			while (postIterator.hasNext()) { // add the post summary to the post table
				Post currentPost = postIterator.next();
				if (currentPost.getCreatedDate() <= lastupdated) {
					postpage = Constants.MAX_PAGES; // stop trying to find more posts
					break;
				} else {
					db.insertPostSummary(feedToUpdate.getURLString(), currentPost);
					newposts++;
				}
			}
			db.close();
			postpage++;
		}

		// update feed in db after downloading posts
		int updatedposts = newposts + feedToUpdate.newPostsCount();
		feedToUpdate.setDate(currenttime);
		feedToUpdate.setNewPosts(updatedposts);
		updateFeedInDB(feedToUpdate);
		// broadcast that the feed was updated
		BroadCastURLUpdated(url, newposts);
	}

	/**
	 * Sends the ACTION_FEED_UPDATED broadcast with this run's count only, not the stored total.
	 * Updates that only count posts send no broadcast.
	 */
	private void BroadCastURLUpdated(String url, Integer newposts) {
		Intent broadcast = new Intent();
		broadcast.setAction(Constants.ACTION_FEED_UPDATED);

		broadcast.putExtra("url", url);
		broadcast.putExtra("newposts", newposts);
		application.sendBroadcast(broadcast);
	}
}
