/*
 * Drives the browse path as a user would: the Dashboard opens the section list, a tap on a
 * category opens the post list, and scrolling to its end fetches further pages from the loopback
 * site. Each test starts from a fresh copy of the sample data, whose automotive/autos category
 * holds 45 posts. Those arrive in pages of 20, 20 and 5, and the tests check the rows shown,
 * retrying after a failed page, the favorites list that never pages, and the empty-category toast.
 */
package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.talnerel.android.BackPageCruiser.data.BPCDB;
import com.talnerel.android.BackPageCruiser.objects.FeedPost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Dashboard -> Section -> a category -> the post list on the site, page by page.
 */
public class BrowseTest extends AppTestCase {

	@Before
	public void setUpSite() throws Exception {
		startSite();
	}

	/** Opens Browse from the Dashboard and picks the category at the given row of the section. */
	private PostViewFragmentActivity browse(String section, String category) throws Exception {
		tapDashboard(0);
		final Section sections = next(Section.class).get();
		// The section list fills in the background, so the adapter is null until that work
		// finishes.
		waitFor(() -> sections.getExpandableListAdapter() != null);
		ExpandableListView list = sections.getExpandableListView();
		int group = 0;
		// The section and category labels must exist in the data, because neither scan has any
		// other stopping point.
		while (!list.getExpandableListAdapter().getGroup(group).toString().equals(section))
			group++;
		int child = 0;
		while (!list.getExpandableListAdapter().getChild(group, child).toString().equals(category))
			child++;
		// A child of a collapsed group has no flat list position, so the group is expanded before
		// the packed position is converted.
		list.expandGroup(group);
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(null, flat, 0);
		return next(PostViewFragmentActivity.class).get();
	}

	private static ListView postList(PostViewFragmentActivity activity) {
		return activity.postlist.getListView();
	}

	@Test
	public void categoryListsPostsAndLoadsNextPagesAtTheEnd() throws Exception {
		final PostViewFragmentActivity activity = browse("automotive", "autos");
		waitFor(() -> activity.POSTS.size() == 20);
		ListView list = postList(activity);
		// Lays out the rows so that getChildAt returns real views. Child 1 is the second post,
		// because the list shows the top of the list.
		idle();
		View row = list.getChildAt(1);
		assertEquals("2013 blue truck", text(row, R.id.tv_post_title));
		assertEquals("North Side", text(row, R.id.tv_post_location));
		assertTrue(text(row, R.id.tv_post_body).length() > 0);
		assertTrue(text(row, R.id.tv_post_description).length() > 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
		// The tag holds the thumbnail url that ImageDownloader compares before it sets a bitmap.
		// Here that url is the small size.
		assertTrue(((String) row.findViewById(R.id.image).getTag()).contains("/small/"));
		// While more pages remain, the list contains a view with id 101. After the short last page
		// it no longer does (see 380).
		assertNotNull(list.findViewById(101));

		// onScroll takes first visible, visible count and total. 15 + 6 = 21 reaches the last of
		// the 21 rows, which asks for page 2. The call at 378 works the same way: 35 + 6 = 41 asks
		// for page 3, which holds only the last 5 of the 45 posts.
		activity.postlist.onScroll(list, 15, 6, 21);
		waitFor(() -> activity.POSTS.size() == 40);
		activity.postlist.onScroll(list, 35, 6, 41);
		waitFor(() -> activity.POSTS.size() == 45);
		assertNull(list.findViewById(101));
		assertEquals(3, activity.PAGE_NUMBER);
	}

	@Test
	public void failedNextPageIsTriedAgain() throws Exception {
		final PostViewFragmentActivity activity = browse("automotive", "autos");
		waitFor(() -> activity.POSTS.size() == 20);
		// With the site down, the page-2 request fails. The page number staying at 1 and the 101
		// view staying in place are what let a later scroll ask for page 2 again.
		site.stop();
		activity.postlist.onScroll(postList(activity), 15, 6, 21);
		waitFor(() -> !activity.postlist.POSTS_LOADING);
		assertEquals(1, activity.PAGE_NUMBER);
		assertNotNull(postList(activity).findViewById(101));
	}

	@Test
	public void favoritesEndLoadsNothingFromTheSite() throws Exception {
		// Stores 20 starred posts straight in the database, so the favorites list opens already at
		// the end of a full page of 20.
		BPCDB db = new BPCDB(app);
		db.open();
		for (int i = 1; i <= 20; i++) {
			FeedPost post = new FeedPost();
			post.setLink(site.getBaseUrl() + "autosforsale/" + (20000 + i));
			post.setTitle("favorite " + i);
			post.setFavorite(true);
			db.favoritePost(post);
		}
		db.close();
		tapDashboard(2);
		final PostViewFragmentActivity favorites = next(PostViewFragmentActivity.class).get();
		waitFor(() -> favorites.POSTS.size() == 20);
		// Scrolling to the end of the favorites must not start a load. POSTS_LOADING stays false
		// and the count stays at 20.
		favorites.postlist.onScroll(postList(favorites), 15, 6, 21);
		idle();
		assertFalse(favorites.postlist.POSTS_LOADING);
		assertEquals(20, favorites.POSTS.size());
	}

	@Test
	public void emptyCategoryToastsNoPosts() throws Exception {
		// The auto parts category has no posts in the sample data, so the only result is the
		// toast.
		final PostViewFragmentActivity activity = browse("automotive", "auto parts");
		waitFor(() -> "No posts available.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, activity.POSTS.size());
	}
}
