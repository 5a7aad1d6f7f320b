/*
 * Covers the screens and services behind saved searches. Feeds shows each search with its new-post
 * count in bold when it is non-zero, resets the count on tap and deletes checked rows. FeedPosts
 * refreshes, deletes and opens the stored posts. The hourly alarm starts MasterService, which
 * starts one update per feed and notifies, and a boot broadcast schedules that alarm again.
 * Searches are saved through the services as the app does, and the tests run each started service
 * themselves and then read the database.
 */
package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.services.MasterService;
import com.talnerel.android.BackPageCruiser.services.UpdateFeedIntentService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/**
 * The saved searches, their stored posts, and the hourly update in the background.
 */
public class FeedsTest extends FeedTestCase {

	/**
	 * getTypeface is null for a plain view, which counts as not bold.
	 */
	private static boolean bold(TextView view) {
		return view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD;
	}

	@Test
	public void feedsListCountsResetsOnTapAndDeletes() throws Exception {
		Robolectric.buildActivity(Feeds.class).setup();
		// The first Feeds screen is opened with no searches saved, to see the empty toast before
		// any search exists.
		waitFor(() -> "No saved searches.".equals(ShadowToast.getTextOfLatestToast()));
		String cars = save("");
		String tires = save("new tires");
		// Resetting only the tires feed leaves one row with 45 new posts and one with 0, for the
		// bold check.
		run(new Intent(app, UpdateFeedIntentService.class).putExtra("url", tires).putExtra("resetonly", true));

		final Feeds feeds = Robolectric.buildActivity(Feeds.class).setup().get();
		waitFor(() -> feeds.getListAdapter() != null);
		View carsRow = row(feeds.getListView(), 0);
		TextView details = carsRow.findViewById(R.id.tv_feed_details);
		// A search with empty keywords shows its title as the description, with its trailing "> "
		// kept.
		assertEquals("dallas, tx > autos > ", text(carsRow, R.id.tv_feed_description));
		assertTrue(details.getText().toString().startsWith("45 new posts.\nLast updated: "));
		assertTrue(bold(details));
		View tiresRow = row(feeds.getListView(), 1);
		assertEquals("new tires", text(tiresRow, R.id.tv_feed_title));
		assertTrue(text(tiresRow, R.id.tv_feed_details).startsWith("0 new posts."));
		assertFalse(bold((TextView) tiresRow.findViewById(R.id.tv_feed_details)));

		// The tap both starts a service that clears the count and opens FeedPosts. The count can
		// only be checked after the started services have run.
		feeds.getListView().performItemClick(carsRow, 0, 0);
		runStartedServices();
		assertEquals(0, feed(cars).newPostsCount());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(FeedPosts.class.getName(), opened.getComponent().getClassName());
		assertEquals(cars, opened.getStringExtra("url"));

		// Checking a row brings up the popup menu that holds the delete button.
		tiresRow.findViewById(R.id.feed_checkbox).performClick();
		assertEquals(View.VISIBLE, feeds.findViewById(R.id.popupmenu).getVisibility());
		feeds.findViewById(R.id.btn_delete).performClick();
		assertEquals(1, feeds.getListAdapter().getCount());
		assertNull(feed(tires));
		assertEquals(0, storedPosts(tires));
		// Deleting tires leaves the posts of cars in place, all 45 of them.
		assertEquals(45, storedPosts(cars));
	}

	@Test
	public void feedsOnlineOnlyOpensTheOnlineList() throws Exception {
		String cars = save("");
		prefs().edit().putBoolean("feedsOnlineOnly", true).commit();
		final Feeds feeds = Robolectric.buildActivity(Feeds.class).setup().get();
		waitFor(() -> feeds.getListAdapter() != null);
		feeds.getListView().performItemClick(row(feeds.getListView(), 0), 0, 0);
		final PostViewFragmentActivity online = next(PostViewFragmentActivity.class).get();
		// In online-only mode a tap opens the live post list instead of FeedPosts, given this mode
		// value and the feed's url. That list then loads its first page of 20 from the site.
		assertEquals(3, online.LIST_MODE);
		assertEquals(cars, online.FEED_URL);
		waitFor(() -> online.POSTS.size() == 20);
	}

	@Test
	public void feedPostsRefreshesDeletesAndStoresReadPosts() throws Exception {
		String cars = save("");
		Intent open = new Intent(app, FeedPosts.class).putExtra("url", cars).putExtra("title", "");
		final FeedPosts posts = Robolectric.buildActivity(FeedPosts.class, open).setup().get();
		waitFor(() -> posts.getListAdapter() != null && posts.getListAdapter().getCount() == 45);
		assertEquals("45", text(posts.getWindow().getDecorView(), R.id.post_count));

		// Nothing on the site is newer than the save, so the first refresh only toasts.
		posts.findViewById(R.id.refresh_button).performClick();
		runStartedServices();
		assertEquals("No new posts.", ShadowToast.getTextOfLatestToast());
		addPost("Just listed coupe");
		posts.findViewById(R.id.refresh_button).performClick();
		runStartedServices();
		waitFor(() -> posts.getListAdapter().getCount() == 46);
		// After the second refresh the new post shows first, above the 45 older ones.
		assertEquals("Just listed coupe", posts.posts.get(0).getTitle());

		// Checks the second row and deletes it, so the list and the database both drop from 46 to
		// 45.
		row(posts.getListView(), 1).findViewById(R.id.post_checkbox).performClick();
		posts.findViewById(R.id.btn_delete).performClick();
		assertEquals(45, posts.getListAdapter().getCount());
		assertEquals(45, storedPosts(cars));

		posts.getListView().performItemClick(row(posts.getListView(), 0), 0, 0);
		final PostPagerFragmentActivity pager = next(PostPagerFragmentActivity.class).get();
		assertEquals(5, pager.MODE);
		final String read = posts.posts.get(0).getURLString();
		// Services are run on each round, because the pager starts the storing work after it
		// opens. The post counts as stored once it is no longer among the unparsed posts.
		waitFor(() -> {
			runStartedServices();
			BPCDB db = new BPCDB(app);
			db.open();
			boolean stored = !db.getUnParsedPosts().contains(read);
			db.close();
			return stored;
		});
	}

	/** Starts MasterService for the alarm's intent and collects the updates it starts. */
	protected List<Intent> masterService(Intent intent, int updates) throws Exception {
		// Polled with waitFor rather than read once, so updates started after background work are
		// also collected. Each update intent is taken off the queue so the test can run it itself.
		final List<Intent> started = new ArrayList<Intent>();
		run(intent);
		waitFor(() -> {
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null)
				started.add(next);
			return started.size() == updates;
		});
		return started;
	}

	@Test
	public void alarmUpdatesEveryFeedNotifiesAndPurges() throws Exception {
		String cars = save("");
		String tires = save("new tires");
		// Both counts are cleared and the stored posts of cars are deleted. The van added next is
		// then the only post newer than either feed's moved-back date.
		run(new Intent(app, UpdateFeedIntentService.class).putExtra("url", cars).putExtra("resetonly", true));
		run(new Intent(app, UpdateFeedIntentService.class).putExtra("url", tires).putExtra("resetonly", true));
		BPCDB db = new BPCDB(app);
		db.open();
		db.deletePosts(cars, null);
		db.close();
		addPost("Just listed van");

		// The hourly alarm is already scheduled without any step in this test. Its saved intent is
		// what MasterService gets.
		Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
		List<Intent> updates = masterService(alarm, 2);
		// Of the two updates collected, the second is checked to carry the notification flag.
		assertTrue(updates.get(1).getBooleanExtra("sendnotification", false));
		// Waits for the purge to settle: cars still has none and tires keeps its 8.
		waitFor(() -> storedPosts(cars) == 0 && storedPosts(tires) == 8);
		for (Intent update : updates)
			run(update);
		assertEquals(1, feed(cars).newPostsCount());
		assertEquals(0, feed(tires).newPostsCount());
		// Cars stores only the van, not the 45 deleted posts. The update takes only posts newer
		// than the feed's last update. Tires gets 0, because the van does not match "new tires".
		assertEquals(1, storedPosts(cars));

		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1906);
		assertEquals("New posts", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(Feeds.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void masterServiceSavesFeedFromExtrasAndDownloadsIt() throws Exception {
		// The url is built raw with a space in it. The feed is then looked up by its lower-case
		// form, as save does.
		String url = site.getBaseUrl() + "autosforsale?layout=full&keyword=new tires";
		Intent save = new Intent(app, MasterService.class).putExtra("servicemode", 1).putExtra("url", url)
				.putExtra("title", "dallas, tx > autos > new tires").putExtra("keywords", "new tires");
		// MasterService starts exactly one update for the feed it saves, and running that update
		// downloads the 8 matching posts.
		run(masterService(save, 1).get(0));
		assertEquals("new tires", feed(url.toLowerCase()).getKeywords());
		assertEquals(8, storedPosts(url.toLowerCase()));
	}

	@Test
	public void bootReArmsTheHourlyUpdate() {
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// Cancels the alarm that is already scheduled, so that only the boot broadcast can bring
		// it back.
		alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());
	}
}
