/*
 * Drives the search screen against the test site. Before each test, the site is started, dashboard
 * item 1 is tapped, and the Search activity that this starts is taken once its category spinner
 * has an adapter. searchFor sets the section, category, keyword and save box, presses search, and
 * returns the intent started for the results. The tests check the results URL and its encoding,
 * the list that the intent opens, that the loading dialog closes with the screen, and that a saved
 * search becomes a stored feed with its posts.
 */
package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.objects.Feed;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Dashboard -> Search -> section, category and keyword -> the results on the site.
 */
public class SearchTest extends AppTestCase {
	/**
	 * Set anew before each test and shared by the helpers.
	 */
	private Search search;

	@Before
	public void openSearch() throws Exception {
		startSite();
		tapDashboard(1);
		search = next(Search.class).get();
		// The category spinner is filled only after the screen loads its lists, so choosing
		// earlier would find no rows.
		waitFor(() -> search.categorySpinner.getAdapter() != null);
	}

	/** Picks the row with the given text, as a user's choice does. */
	private static void choose(Spinner spinner, String row) {
		// Every matching row is selected, so the last match wins. If none matches, the selection
		// stays as it was and the final assert fails with the wanted text.
		ArrayAdapter<?> rows = (ArrayAdapter<?>) spinner.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i).toString().equals(row))
				spinner.setSelection(i);
		// Idles so the work queued by the selection runs before the check and before the next
		// choice.
		idle();
		assertEquals(row, spinner.getSelectedItem().toString());
	}

	private Intent searchFor(String section, String category, String keyword, boolean save) {
		// Section comes before category, so the category is picked from the rows the spinner holds
		// after the section is set.
		choose(search.sectionSpinner, section);
		choose(search.categorySpinner, category);
		search.keywordText.setText(keyword);
		search.saveSearchCheckBox.setChecked(save);
		search.searchButton.performClick();
		// Reads from the application's shadow, so the intent is caught whichever context started
		// it.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void keywordSearchOpensResults() throws Exception {
		Intent results = searchFor("automotive", "autos", "Red Truck", false);
		// The space in "Red Truck" is sent as %20, the title is lowercased to "red truck", and the
		// mode extra is 2.
		assertEquals(site.getBaseUrl() + "autosforsale?layout=full&keyword=Red%20Truck", results.getStringExtra("url"));
		assertEquals(2, results.getIntExtra("mode", 0));
		assertEquals("red truck", results.getStringExtra("title"));
		final PostViewFragmentActivity list = Robolectric.buildActivity(PostViewFragmentActivity.class, results).setup().get();
		// The list is filled in the background, so the test waits for the one matching post.
		waitFor(() -> list.POSTS.size() == 1);
		assertEquals("2011 red truck", list.POSTS.get(0).getTitle());
		// With the save box off, no service is started.
		assertEquals(null, shadowOf(app).getNextStartedService());
		// The "&" in the keyword is escaped as %26, so it does not split the query.
		assertEquals(site.getBaseUrl() + "autosforsale?layout=full&keyword=red%20%26%20blue",
				searchFor("automotive", "autos", "red & blue", false).getStringExtra("url"));
	}

	@Test
	public void loadingDialogClosesWithTheScreen() {
		// The paused executor keeps the screen's AsyncTask from finishing, so its loading dialog
		// is still open when read.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		ActivityController<Search> screen = Robolectric.buildActivity(Search.class).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Destroying the screen must dismiss the dialog that the task left showing.
		screen.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	@Test
	public void savedSearchIsStoredAsFeedWithItsPosts() throws Exception {
		Intent results = searchFor("automotive", "autos", "", true);
		// Saving starts a service, and running it stores the feed and its posts.
		runStartedServices();
		BPCDB db = new BPCDB(app);
		db.open();
		List<Feed> feeds = db.getFeedsList();
		assertEquals(1, feeds.size());
		// The feed is stored under the lowercased results URL.
		assertEquals(results.getStringExtra("url").toLowerCase(), feeds.get(0).getURLString());
		// With an empty keyword, the title ends in "autos > " with nothing after it. All 45 posts
		// count as new and are stored.
		assertEquals("dallas, tx > autos > ", feeds.get(0).getTitle());
		assertEquals(45, feeds.get(0).newPostsCount());
		assertEquals(45, db.getPosts(feeds.get(0).getURLString()).getCount());
		db.close();
	}
}
