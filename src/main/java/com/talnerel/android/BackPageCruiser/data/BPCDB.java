/*
 * Stores saved search feeds in the SEARCHES table and their posts in the POSTS table, through
 * BPCDBHelper. Call open() before any other method, since each one uses the db handle it sets, and
 * call close() when done. Feeds and posts are mostly soft-deleted by setting the deleted column,
 * which the list queries skip; purgePosts and purgeFeeds later remove such rows for good. Posts
 * point to their feed through searchurl, which is stored trimmed and lowercased and matched with
 * LIKE. Write methods catch SQLiteException instead of throwing it, so a failure shows only as a
 * false, 0 or -1 result, or not at all for the void deletes.
 */
package com.talnerel.android.BackPageCruiser.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.talnerel.android.BackPageCruiser.objects.Feed;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;
import com.talnerel.android.BackPageCruiser.objects.Post;

import java.util.ArrayList;
import java.util.List;

public class BPCDB {

	private final Context context;

	private SQLiteDatabase db;
	public final BPCDBHelper dbhelper;

	public BPCDB(Context c) {
		this.context = c;
		dbhelper = new BPCDBHelper(context, Constants.DB_VERSION);
	}

	public void close() {
		db.close();
	}

	/**
	 * If a writable handle cannot be opened, this falls back to a read-only one. In that case
	 * later inserts and updates fail inside their own catch blocks instead of here.
	 */
	public void open() {
		try {
			db = dbhelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			db = dbhelper.getReadableDatabase();
		}
	}

	/* **** QUERIES **** */
	public Cursor getSearchFeeds() {
		Cursor c = null;
		// This returns feeds that are not soft-deleted. The result is null if the query failed,
		// and the caller must close the cursor.
		String query = "SELECT url, title, keywords, lastupdated, lastviewed, newposts, status FROM SEARCHES WHERE\tdeleted is null";
		try {
			c = db.rawQuery(query, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return c;
	}

	public Cursor getPosts(String feed) {
		Cursor c = null;
		// The feed argument is used as a LIKE pattern, so % and _ act as wildcards and ASCII case
		// is ignored. That lets a mixed-case feed URL match the lowercased searchurl written by
		// insertPostSummary.
		String query = "SELECT url, title, created, reply, description, favorite, parsed, searchurl, images FROM POSTS WHERE searchurl like ? AND deleted is null ORDER BY created DESC";
		try {
			c = db.rawQuery(query, new String[] { feed });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return c;
	}

	// return a list of posts that have not yet been parsed
	public ArrayList<String> getUnParsedPosts() {
		ArrayList<String> posturls = new ArrayList<String>();

		Cursor c = null;
		int iURLColumn;

		// DISTINCT lists a URL only once even when it was saved under several feeds, and "parsed
		// is null" keeps only posts whose full content has not been stored yet.
		String query = "SELECT DISTINCT url FROM POSTS WHERE parsed is null ORDER BY created DESC";
		try {
			c = db.rawQuery(query, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		if (c.moveToFirst()) {
			iURLColumn = 0;
			// This walks the rows by count after moveToFirst. An empty result skips the loop and
			// returns an empty list.
			for (int i = 0; i < c.getCount(); i++) {
				posturls.add(c.getString(iURLColumn));
				c.moveToNext();
			}
		}
		c.close();

		return posturls;
	}

	public Cursor getFavorites() {
		Cursor c = null;
		// This filters only on favorite, so it returns favorites from every feed, including
		// soft-deleted posts and posts saved with no feed.
		String query = "SELECT url, title, created, reply, description, favorite, parsed, searchurl, images FROM POSTS WHERE favorite > 0 ORDER BY created DESC";
		try {
			c = db.rawQuery(query, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return c;
	}

	public long getLatestPostTime(String feed) {
		long latesttime = 0;
		Cursor c = null;
		// The aggregate always yields one row, and soft-deleted posts still count toward the
		// maximum. latesttime stays 0 only if the cursor has no first row.
		String query = "SELECT MAX(created) FROM POSTS WHERE searchurl like ?";
		try {
			c = db.rawQuery(query, new String[] { feed });
		} catch (SQLiteException e) {

		}
		if (c.moveToFirst())
			latesttime = c.getLong(0);
		c.close();
		return latesttime;
	}

	/* **** INSERT **** */
	public boolean addSearchFeed(Feed feed) {
		// url is the SEARCHES primary key and is also unique ignoring case, so REPLACE deletes any
		// existing row with the same URL in any letter case and inserts a new one. On the new row,
		// lastviewed, newposts, status and deleted start out null, which also brings a
		// soft-deleted feed back.
		String sql = "INSERT OR REPLACE INTO SEARCHES (url, keywords, title, lastupdated) VALUES (?, ?, ?, ?)";

		boolean success = false;
		try {
			db.execSQL(sql, new Object[] { feed.getURLString(),
					feed.getKeywords(), feed.getTitle(), feed.getDate() });
			success = true;
		} catch (SQLiteException e) {
		}

		return success;
	}

	/**
	 * Only lastupdated and newposts change. The return is the number of rows updated: 0 if no feed
	 * has this URL or if the update threw.
	 */
	public int updateSearchFeed(Feed feed) {

		String table = "SEARCHES";
		String filter = "url= ?";

		ContentValues values = new ContentValues();
		values.put("lastupdated", feed.getDate());
		values.put("newposts", feed.newPostsCount());

		int result = 0;
		try {
			result = db.update(table, values, filter,
					new String[] { feed.getURLString() });
		} catch (SQLiteException e) {
		}

		return result;

	}

	public Feed getSearch(String url) {
		// The LIKE match ignores ASCII case, and deleted is not checked, so a soft-deleted feed is
		// still found. This returns null when no row matches.
		Cursor c = db
				.rawQuery(
						"SELECT url, title, keywords, lastupdated, lastviewed, newposts, status FROM SEARCHES WHERE\turl like ?",
						new String[] { url });
		Feed feed = null;
		if (c.moveToFirst()) {
			feed = new Feed();
			// Columns are read by position in the SELECT list. lastviewed (4) and status (6) are
			// selected but not copied into the Feed.
			feed.setURL(c.getString(0));
			feed.setTitle(c.getString(1));
			feed.setKeywords(c.getString(2));
			feed.setDate(c.getLong(3));
			feed.setNewPosts(c.getInt(5));
			c.close();
		} else
			c.close();
		return feed;
	}

	public List<Feed> getFeedsList() {
		List<Feed> feeds = new ArrayList<Feed>();

		Cursor c = getSearchFeeds();
		// null means the feeds query failed, while an empty list means there are no live feeds;
		// callers can tell the two apart.
		if (c == null)
			feeds = null;
		else {
			if (c.moveToFirst()) {
				for (int i = 0; i < c.getCount(); i++) {
					Feed newfeed = new Feed();
					newfeed.setURL(c.getString(0));
					newfeed.setTitle(c.getString(1));
					newfeed.setKeywords(c.getString(2));
					newfeed.setDate(c.getLong(3));
					newfeed.setNewPosts(c.getInt(5));
					feeds.add(newfeed);
					c.moveToNext();
				}
			}
			c.close();
		}

		return feeds;
	}

	/* POSTS */
	public long insertPostSummary(final String feedurl, final Post post) {
		long insertresult = -1;

		ContentValues values = new ContentValues();
		values.put("searchurl", feedurl.trim().toLowerCase());
		values.put("url", post.getURLString());
		values.put("reply", post.getReply());
		values.put("title", post.getTitle());
		// Optional columns that are left out of values stay null in the new row.
		if (post.getDescription().length() > 0)
			values.put("description", post.getDescription());
		if (post.hasImage())
			values.put("images", post.getImagesString());
		values.put("created", post.getCreatedDate());

		try {
			// This returns the new row id, or -1 when the insert was ignored on conflict or threw.
			insertresult = db.insertWithOnConflict("POSTS", null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLiteException e) {
		}

		return insertresult;
	}

	public long updatePostDescription(final Post post) {
		long updateresult = -1;

		// This updates only posts marked parsed, and only with non-empty reply, description and
		// images. parsed is written only alongside at least one of those fields, so a parsed post
		// with all three empty stays null in parsed and keeps showing up in getUnParsedPosts. The
		// result is -1 when nothing was sent, otherwise the row count from update.
		if (post.isParsed()) {
			int parsed = post.isParsed() ? 1 : 0;
			ContentValues values = new ContentValues();
			if (post.getReply().length() > 0)
				values.put("reply", post.getReply());
			if (post.getDescription().length() > 0)
				values.put("description", post.getDescription());
			if (post.getImagesString().length() > 0)
				values.put("images", post.getImagesString());
			if (values.size() >= 1) {
				if (parsed > 0)
					values.put("parsed", parsed);
				String filter = "url = ?";
				try {
					updateresult = db.update("POSTS", values, filter,
							new String[] { post.getURLString() });
				} catch (SQLiteException e) {
				}
			}
		}

		return updateresult;
	}

	public int favoritePost(final FeedPost post) {
		int result;
		// A post with a feed URL already has a row, so only its favorite flag changes. A post
		// without one is written as a new row by favoritePostFromWeb.
		if (post.getFeedURL() != null && post.getFeedURL().length() >= 1) {
			String table = "POSTS";
			String filter = "searchurl= ? AND url= ? AND created = ?";

			ContentValues values = new ContentValues();
			if (post.isFavorite())
				values.put("favorite", 1);
			if (!post.isFavorite())
				values.putNull("favorite");

			result = 0;
			try {
				// The row must match feed, URL and creation time together. created is passed as
				// its decimal string, for example 12345 becomes "12345".
				result = db
						.update(table, values, filter,
								new String[] { post.getFeedURL(),
										post.getURLString(),
										Long.toString(post.getCreatedDate()) });
			} catch (SQLiteException e) {
			}
		} else {
			// save new favorite to database from web post
			result = favoritePostFromWeb(post);
		}

		return result;
	}

	/**
	 * The row gets no searchurl, so it belongs to no feed and is reached only through
	 * getFavorites. This returns the insert row id cast to int, or -1 if the insert threw.
	 */
	private int favoritePostFromWeb(final FeedPost post) {
		long insertresult = -1;

		ContentValues values = new ContentValues();
		values.put("url", post.getURLString());
		values.put("title", post.getTitle());
		if (post.getReply().length() > 0)
			values.put("reply", post.getReply());
		if (post.getDescription().length() > 0)
			values.put("description", post.getDescription());
		if (post.hasImage())
			values.put("images", post.getImagesString());
		if (post.isParsed())
			values.put("parsed", 1);
		values.put("created", post.getCreatedDate());
		values.put("favorite", 1);
		try {
			insertresult = db.insertWithOnConflict("POSTS", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLiteException e) {
		}

		return (int) insertresult;
	}

	public int removeAllFavorites() {

		String table = "POSTS";
		String filter = "favorite is not null";

		ContentValues values = new ContentValues();
		values.putNull("favorite");

		int result = 0;
		try {
			// With no filter arguments, every favorited post in every feed is cleared in one
			// update, and the return is how many rows changed.
			result = db.update(table, values, filter, null);
		} catch (SQLiteException e) {
		}

		return result;
	}

	public int deletePosts(final String feedurl, final String posturl) {

		String table = "POSTS";
		String filter = "searchurl= ? AND url= ?";

		ContentValues values = new ContentValues();
		values.put("deleted", 1);

		int result = 0;
		// With a post URL, only that post in the feed is soft-deleted. With null or "" the filter
		// drops the url test, so deletePosts(feed, "") marks every post of that feed deleted.
		if (posturl != null && posturl.length() > 0)
			try {
				result = db.update(table, values, filter, new String[] {
						feedurl, posturl });
			} catch (SQLiteException e) {
			}
		else
			try {
				filter = "searchurl= ?";
				result = db.update(table, values, filter,
						new String[] { feedurl });
			} catch (SQLiteException e) {
			}

		return result;
	}

	/**
	 * This is a hard delete of every row with this URL in all feeds, favorites included. A null or
	 * empty URL deletes nothing and returns 0.
	 */
	public int deletePostByUrl(final String posturl) {

		String table = "POSTS";
		String filter = "url= ?";
		String[] filterArgs = new String[] { posturl };

		int result = 0;
		if (posturl != null && posturl.length() > 0)
			try {
				result = db.delete(table, filter, filterArgs);
			} catch (SQLiteException e) {
			}

		return result;
	}

	public void deleteFeeds(final String[] feeds) {

		String table = "SEARCHES";
		String filter = "url= ?";

		ContentValues values = new ContentValues();
		values.put("deleted", 1);

		// One try wraps the whole loop, so an exception on one URL skips the rest while earlier
		// updates stay.
		try {
			for (int i = 0; i < feeds.length; i++)
				db.update(table, values, filter, new String[] { feeds[i] });
		} catch (SQLiteException e) {
		}
	}

	/**
	 * Unlike deleteFeeds, this removes the SEARCHES row at once. The feed's posts are not touched.
	 */
	public void deleteFeed(final String url) {

		String table = "SEARCHES";
		String filter = "url= ?";
		String[] feedUrl = { url };

		try {
			db.delete(table, filter, feedUrl);
		} catch (SQLiteException e) {
		}
	}

	public Boolean newPosts() {

		Boolean newposts = false;

		try {
			// This is true when at least one live feed has newposts above 0. It stays false when
			// the query throws or the cursor has no first row.
			String query = "SELECT MAX(newposts) FROM SEARCHES WHERE deleted is null";

			Cursor c = db.rawQuery(query, null);
			if (c != null && c.moveToFirst()) {
				int postcount = c.getInt(0);
				newposts = postcount > 0;
				c.close();
			}
		} catch (SQLiteException e) {
		}

		return newposts;
	}

	public int purgePosts() {

		// With feedsOnlineOnly set, every non-favorite post is deleted, live or not. Otherwise
		// only soft-deleted non-favorites go. Favorites are kept either way.
		Boolean feedsonline = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean(Constants.PREFS_FEEDS_ONLINE_ONLY, false);

		String table = "POSTS";
		String whereClause = feedsonline ? "favorite is null"
				: "deleted is not null and favorite is null";

		int result = 0;
		try {
			result = db.delete(table, whereClause, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return result;
	}

	public int purgeFeeds() {

		String table = "SEARCHES";
		// Only soft-deleted feeds are removed here; their posts in POSTS remain until purgePosts
		// runs.
		String whereClause = "deleted is not null";

		int result = 0;
		try {
			result = db.delete(table, whereClause, null);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

		return result;
	}
}
