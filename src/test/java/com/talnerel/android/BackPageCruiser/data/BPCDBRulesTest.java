/*
 * Checks BPCDB's rules for stored posts and feeds, on a database opened before each test and
 * closed after it. A deleted post drops out of getPosts but stays until purgePosts, and favorites
 * survive purges. With feedsOnlineOnly set, a purge also removes undeleted posts that are not
 * favorites. Favoriting flags one feed's copy of a link and adds a post that has no feed. newPosts
 * counts only feeds that are not deleted.
 */
package com.talnerel.android.BackPageCruiser.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.talnerel.android.BackPageCruiser.AppTestCase;
import com.talnerel.android.BackPageCruiser.objects.Feed;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The stored posts and feeds: soft deletes, purges, favorites and the new-post flag.
 */
public class BPCDBRulesTest extends AppTestCase {
	/**
	 * FEED and OTHER differ only in keyword, so the same post link can be stored under both.
	 */
	private static final String FEED = "http://127.0.0.1/cars?layout=full&keyword=";
	private static final String OTHER = "http://127.0.0.1/cars?layout=full&keyword=red";
	private BPCDB db;

	@Before
	public void openDatabase() {
		db = new BPCDB(app);
		db.open();
	}

	@After
	public void closeDatabase() {
		db.close();
	}

	/**
	 * With an empty feed the post is not stored, which leaves a post that only favoritePost can
	 * add.
	 */
	private FeedPost post(String feed, String url, long created) {
		FeedPost post = new FeedPost();
		post.setFeedURL(feed);
		post.setLink(url);
		post.setTitle(url);
		post.setDate(created);
		if (feed.length() > 0)
			db.insertPostSummary(feed, post);
		return post;
	}

	/**
	 * Closes the cursor once counted, so tests leave no cursors open.
	 */
	private static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void deletedPostsHiddenThenPurgedButFavoritesKept() {
		post(FEED, "http://127.0.0.1/cars/1", 1);
		FeedPost favorite = post(FEED, "http://127.0.0.1/cars/2", 2);
		// Returns the one row that matches this link.
		assertEquals(1, db.deletePosts(FEED, "http://127.0.0.1/cars/1"));
		assertEquals(1, count(db.getPosts(FEED)));
		favorite.setFavorite(true);
		assertEquals(1, db.favoritePost(favorite));
		// A null link deletes all of the feed's posts, which hides the favorite from getPosts too.
		// The purge then removes only post 1, and the favorite is kept.
		db.deletePosts(FEED, null);
		assertEquals(0, count(db.getPosts(FEED)));
		assertEquals(1, db.purgePosts());
		assertEquals(1, count(db.getFavorites()));
	}

	@Test
	public void feedsOnlineOnlyPurgesEveryPostButFavorites() {
		post(FEED, "http://127.0.0.1/cars/1", 1);
		FeedPost favorite = post(FEED, "http://127.0.0.1/cars/2", 2);
		favorite.setFavorite(true);
		db.favoritePost(favorite);
		prefs().edit().putBoolean("feedsOnlineOnly", true).commit();
		// Neither post was deleted, yet the purge removes the one that is not a favorite, leaving
		// only the favorite in the feed.
		assertEquals(1, db.purgePosts());
		assertEquals(1, count(db.getPosts(FEED)));
	}

	@Test
	public void favoriteFlagsOneFeedsCopyAndWebFavoriteIsAdded() {
		FeedPost stored = post(FEED, "http://127.0.0.1/cars/1", 1);
		post(OTHER, "http://127.0.0.1/cars/1", 1);
		stored.setFavorite(true);
		db.favoritePost(stored);
		FeedPost web = post("", "http://127.0.0.1/cars/9", 9);
		web.setFavorite(true);
		db.favoritePost(web);
		Cursor favorites = db.getFavorites();
		// There are 2 rows, not 3: OTHER's copy of the same link is not flagged. The web favorite
		// comes first, with its link in column 0 and a null feed in column 7, followed by FEED's
		// copy.
		assertEquals(2, favorites.getCount());
		favorites.moveToFirst();
		assertEquals("http://127.0.0.1/cars/9", favorites.getString(0));
		assertTrue(favorites.isNull(7));
		favorites.moveToNext();
		assertEquals(FEED, favorites.getString(7));
		favorites.close();
		// Unflagging removes FEED's copy, which leaves only the web favorite.
		stored.setFavorite(false);
		db.favoritePost(stored);
		assertEquals(1, count(db.getFavorites()));
	}

	@Test
	public void newPostsOnlyForFeedsNotDeleted() {
		assertFalse(db.newPosts());
		Feed feed = new Feed();
		feed.setURL(FEED);
		db.addSearchFeed(feed);
		// A feed added with no new posts does not count. Setting 3 and updating does count, and
		// deleting the feed hides it again until purgeFeeds removes that one row.
		assertFalse(db.newPosts());
		feed.setNewPosts(3);
		db.updateSearchFeed(feed);
		assertTrue(db.newPosts());
		db.deleteFeeds(new String[] { FEED });
		assertFalse(db.newPosts());
		assertEquals(1, db.purgeFeeds());
	}
}
