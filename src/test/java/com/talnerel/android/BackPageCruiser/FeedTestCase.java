package com.talnerel.android.BackPageCruiser;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.objects.Feed;
import com.talnerel.android.BackPageCruiser.services.AddNewFeedIntentService;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;

/**
 * What the tests of saved searches share: saving one as the app does, adding a post to the site,
 * and reading the stored feeds and posts.
 */
public abstract class FeedTestCase extends AppTestCase {

	@Before
	public void setUpSite() throws Exception {
		startSite();
	}

	/** Saves a search of autosforsale as Search does, and lets its first download run. */
	protected String save(String keywords) throws Exception {
		String url = site.getBaseUrl() + "autosforsale?layout=full&keyword=" + Uri.encode(keywords);
		app.startService(new Intent(app, AddNewFeedIntentService.class).putExtra("url", url)
				.putExtra("keywords", keywords).putExtra("title", "dallas, tx > autos > " + keywords));
		runStartedServices();
		return url.toLowerCase();
	}

	/**
	 * Adds a post a minute old to the site's data, and moves every feed's last update ten minutes
	 * back, as if the update had run before the post was made.
	 */
	protected void addPost(String title) throws Exception {
		String posted = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() - 60000));
		FileWriter writer = new FileWriter(data, true);
		writer.write("\npost|29999|automotive|autosforsale|" + title + "|Downtown|" + posted + "|0|web|Just listed.\n");
		writer.close();
		BPCDB db = new BPCDB(app);
		db.open();
		for (Feed feed : db.getFeedsList()) {
			feed.setDate(feed.getDate() - 600);
			db.updateSearchFeed(feed);
		}
		db.close();
	}

	protected Feed feed(String url) {
		BPCDB db = new BPCDB(app);
		db.open();
		Feed feed = db.getSearch(url);
		db.close();
		return feed;
	}

	protected int storedPosts(String url) {
		BPCDB db = new BPCDB(app);
		db.open();
		Cursor posts = db.getPosts(url);
		int count = posts.getCount();
		posts.close();
		db.close();
		return count;
	}

	/** The row that the list shows on screen at that position. */
	protected static View row(ListView list, int position) {
		idle();
		return list.getChildAt(position);
	}
}
