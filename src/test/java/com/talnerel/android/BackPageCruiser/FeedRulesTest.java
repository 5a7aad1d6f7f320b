/*
 * Checks how saved searches handle updates, all against the loopback site. The new-post count
 * builds up across updates and is cleared by a reset. Updates stop at posts already known.
 * Online-only mode counts posts without storing them, and a failed update changes nothing. The
 * select-all deletes in Feeds remove every feed, while those in FeedPosts remove only the posts of
 * the open feed.
 */
package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.talnerel.android.BackPageCruiser.services.UpdateFeedIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules that saved searches rest on: counting new posts, stopping at known ones, and the
 * select-all deletes.
 */
public class FeedRulesTest extends FeedTestCase {

	/**
	 * Runs the update service directly, with no activity in between. Passing resetonly as true
	 * only clears the feed's count.
	 */
	private void update(String url, boolean resetOnly) throws Exception {
		run(new Intent(app, UpdateFeedIntentService.class).putExtra("url", url).putExtra("resetonly", resetOnly));
	}

	@Test
	public void newPostCountAccumulatesFromTheLastUpdateUntilReset() throws Exception {
		// With empty keywords the search covers the whole category, so the first download stores
		// all 45 posts and counts them as new.
		String cars = save("");
		addPost("Just listed coupe");
		update(cars, false);
		// The count builds up rather than being replaced: 45 from the save plus the one newer post
		// gives 46.
		assertEquals(46, feed(cars).newPostsCount());
		assertEquals(46, storedPosts(cars));
		// A second update finds nothing newer than its last run, so no posts are stored twice and
		// the total stays at 46.
		update(cars, false);
		assertEquals(46, storedPosts(cars));
		addPost("Just listed sedan");
		long updated = feed(cars).getDate();
		// The sedan is on the site but never fetched. A reset clears the count to 0 and leaves the
		// last-update date untouched.
		update(cars, true);
		assertEquals(0, feed(cars).newPostsCount());
		assertEquals(updated, (long) feed(cars).getDate());
	}

	@Test
	public void feedsOnlineOnlyUpdateCountsWithoutStoring() throws Exception {
		String cars = save("");
		prefs().edit().putBoolean("feedsOnlineOnly", true).commit();
		addPost("Just listed coupe");
		update(cars, false);
		// The new post is counted, bringing the total to 46, but nothing is stored, so the stored
		// posts stay at the 45 from the save.
		assertEquals(46, feed(cars).newPostsCount());
		assertEquals(45, storedPosts(cars));
	}

	@Test
	public void failedUpdateLeavesTheFeedAsItWasInEitherMode() throws Exception {
		String cars = save("");
		addPost("Just listed coupe");
		// Read after addPost, so this is the date already moved back ten minutes. Neither failed
		// update may move it forward.
		long updated = feed(cars).getDate();
		site.stop();
		update(cars, false);
		prefs().edit().putBoolean("feedsOnlineOnly", true).commit();
		update(cars, false);
		assertEquals(updated, (long) feed(cars).getDate());
		assertEquals(45, feed(cars).newPostsCount());
	}

	@Test
	public void selectAllDeletesEveryFeedAndTheirPosts() throws Exception {
		String cars = save("");
		String tires = save("new tires");
		final Feeds feeds = Robolectric.buildActivity(Feeds.class).setup().get();
		waitFor(() -> feeds.getListAdapter() != null);
		feeds.findViewById(R.id.cb_selectall).performClick();
		feeds.findViewById(R.id.btn_delete).performClick();
		assertEquals(0, feeds.getListAdapter().getCount());
		assertEquals("No saved searches.", ShadowToast.getTextOfLatestToast());
		assertNull(feed(cars));
		assertEquals(0, storedPosts(cars) + storedPosts(tires));
	}

	@Test
	public void selectAllDeletesEveryPostOfTheFeedOnly() throws Exception {
		String cars = save("");
		String tires = save("new tires");
		// save returns the url in lower case. Opening with the upper-case form still finds all 45
		// posts, so the lookup ignores case.
		Intent open = new Intent(app, FeedPosts.class).putExtra("url", cars.toUpperCase()).putExtra("title", "");
		final FeedPosts posts = Robolectric.buildActivity(FeedPosts.class, open).setup().get();
		waitFor(() -> posts.getListAdapter() != null && posts.getListAdapter().getCount() == 45);
		posts.findViewById(R.id.cb_selectall).performClick();
		posts.findViewById(R.id.btn_delete).performClick();
		assertEquals(0, posts.getListAdapter().getCount());
		assertEquals(0, storedPosts(cars));
		// The "new tires" search matches 8 sample posts, and those survive the delete.
		assertEquals(8, storedPosts(tires));
	}
}
