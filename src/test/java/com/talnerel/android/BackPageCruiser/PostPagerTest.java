/*
 * Opens rows of a browse list in the post pager and checks what it shows. The tests cover the
 * header text, paging past the last loaded post, and returning the position to the list. They also
 * cover the favorite star, mail and web replies, sharing through the body's email link, and the
 * image viewer. Each test browses the 45 sample posts of autosforsale, taps one row and then works
 * on the pager that the tap started.
 */
package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.data.BPCDB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * A row of a post list opens the pager; reading, favorites, reply, share and images.
 */
public class PostPagerTest extends AppTestCase {
	/**
	 * The browse list that the tapped row belongs to. It later receives the pager's result.
	 */
	private PostViewFragmentActivity list;
	private PostPagerFragmentActivity pager;
	/**
	 * The intent that started the pager. It is kept so the result can be handed back to the list
	 * (see 870) and so it can be copied with another mode (see 904).
	 */
	private Intent opened;

	@Before
	public void setUpSite() throws Exception {
		startSite();
	}

	/** Browses the 45 posts of autosforsale and opens the row at the given position. */
	private void openPost(int position) throws Exception {
		Intent browse = new Intent(app, PostViewFragmentActivity.class).putExtra("url", site.getBaseUrl() + "autosforsale")
				.putExtra("mode", 1).putExtra("title", "autos");
		list = Robolectric.buildActivity(PostViewFragmentActivity.class, browse).setup().get();
		waitFor(() -> list.POSTS.size() == 20);
		ListView rows = list.postlist.getListView();
		rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
		// peek leaves the intent queued, so next() can still take it and build the pager.
		opened = shadowOf(app).peekNextStartedActivity();
		pager = next(PostPagerFragmentActivity.class).get();
	}

	private String text(int id) {
		return ((TextView) pager.findViewById(id)).getText().toString();
	}

	/** The fragment of the page on show, once its body has been fetched from the post's page. */
	private PostDetailViewFragment shownPost() throws Exception {
		// Asks the pager's adapter for the fragment at the current page, which is the one on show.
		final PostDetailViewFragment shown = (PostDetailViewFragment) pager.postStateAdapter.instantiateItem(pager.postPager,
				pager.postPager.getCurrentItem());
		// The body is fetched separately from the post's page. It is ready once the post is parsed
		// and the web view has loaded data containing the email link text.
		waitFor(() -> shown.post.isParsed() && shadowOf(shown.postbody).getLastLoadDataWithBaseURL().data.contains("email this ad"));
		return shown;
	}

	private static Intent chosen(Intent chooser) {
		// Sharing and mail go through a chooser, so the real intent is unwrapped from its extra.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void readsPostsSwipesLoadsNextPageAndReturnsPosition() throws Exception {
		openPost(1);
		assertEquals("2013 blue truck", text(R.id.post_title));
		assertEquals("North Side", text(R.id.post_location));
		assertEquals(pager.POSTS.get(1).getDisplayDate(), text(R.id.post_datetime));
		assertEquals("Browse: autos", text(R.id.custom_title_text));
		// The position is counted from 1 out of the posts loaded so far, so row 1 shows as 2/20.
		assertEquals("2/20", text(R.id.post_position));
		String body = shadowOf(shownPost().postbody).getLastLoadDataWithBaseURL().data;
		assertTrue(body.contains("/medium/20044-3.png") && body.contains("postimages:2"));

		pager.postPager.setCurrentItem(2);
		assertEquals("2012 red sedan", text(R.id.post_title));
		assertEquals("3/20", text(R.id.post_position));

		// Page 20 lies past the 20 loaded posts. Reaching it loads the next page, after which it
		// shows post 21 of 40.
		pager.postPager.setCurrentItem(20);
		waitFor(() -> pager.POSTS.size() == 40);
		assertEquals(pager.POSTS.get(20).getTitle(), text(R.id.post_title));
		assertEquals("21/40", text(R.id.post_position));

		pager.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pager.isFinishing());
		ShadowActivity shadow = shadowOf(pager);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// Back returns the pager's current index so the list can return to that row.
		assertEquals(20, shadow.getResultIntent().getIntExtra("position", 0));
		shadowOf(list).receiveResult(opened, Activity.RESULT_OK, shadow.getResultIntent());
		// The list catches up with the page the pager loaded, from 20 rows to 40.
		assertEquals(2, list.PAGE_NUMBER);
		assertEquals(40, list.postlist.getListAdapter().getCount());
	}

	@Test
	public void failedNextPageKeepsThePlaceholderAndThePage() throws Exception {
		openPost(19);
		site.stop();
		pager.postPager.setCurrentItem(20);
		// Moving past post 20 with the site down must end the load with a toast. The page number
		// and the 20 posts stay as they were.
		waitFor(() -> !pager.feedloading);
		assertEquals("No posts available.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, pager.PAGE_NUMBER);
		assertEquals(20, pager.POSTS.size());
	}

	@Test
	public void backOnThePlaceholderWhileItLoadsLoadsThePageOnce() throws Exception {
		openPost(19);
		PausedExecutorService tasks = new PausedExecutorService();
		// Holds every AsyncTask, so the pager leaves the extra page and comes back to it while the
		// first load is still pending.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		pager.postPager.setCurrentItem(20);
		pager.postPager.setCurrentItem(19);
		pager.postPager.setCurrentItem(20);
		tasks.runAll();
		idle();
		// Only one page is added, giving 40 posts and not 60, even though the extra page was
		// reached twice.
		assertEquals(40, pager.POSTS.size());
		assertEquals(2, pager.PAGE_NUMBER);
	}

	@Test
	public void searchResultsShowNoStar() throws Exception {
		openPost(0);
		assertEquals(View.VISIBLE, pager.findViewById(R.id.action_checkbox_favorite).getVisibility());
		// The same post opened with mode 2 instead of mode 1 shows no star.
		PostPagerFragmentActivity search = Robolectric.buildActivity(PostPagerFragmentActivity.class, new Intent(opened).putExtra("mode", 2)).setup().get();
		assertEquals(View.GONE, search.findViewById(R.id.action_checkbox_favorite).getVisibility());
	}

	private int favorites() {
		BPCDB db = new BPCDB(app);
		db.open();
		Cursor favorites = db.getFavorites();
		int count = favorites.getCount();
		favorites.close();
		db.close();
		return count;
	}

	@Test
	public void starStoresFavoriteListedUnderFavoritesAndUnstarRemovesIt() throws Exception {
		openPost(0);
		View star = pager.findViewById(R.id.action_checkbox_favorite);
		// Starring starts a service that stores the post. Only after the started services run does
		// the favorites count reach 1.
		star.performClick();
		runStartedServices();
		assertEquals(1, favorites());

		// Grid entry 2 opens the favorites list, which then shows the starred post with its
		// favorite flag set.
		tapDashboard(2);
		final PostViewFragmentActivity favorites = next(PostViewFragmentActivity.class).get();
		waitFor(() -> favorites.POSTS.size() == 1);
		assertEquals("2014 silver coupe", favorites.POSTS.get(0).getTitle());
		assertTrue(favorites.POSTS.get(0).isFavorite());

		// The star view is still the pager's, so the second click unstars the same post and
		// removes it.
		star.performClick();
		runStartedServices();
		assertEquals(0, favorites());
	}

	@Test
	public void mailtoReplyOpensEmailChooser() throws Exception {
		openPost(0);
		pager.findViewById(R.id.action_reply_button).performClick();
		// For this post the reply is sent as mail: a send intent addressed to the seller, with
		// "Re: " before the title.
		Intent mail = chosen(shadowOf(app).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "seller45@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Re: 2014 silver coupe", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void webReplyLoadsReplyPageAndBackCloses() throws Exception {
		openPost(2);
		pager.findViewById(R.id.action_reply_button).performClick();
		Reply reply = next(Reply.class).get();
		// The post at row 2 replies through a web page. Reply loads the post's reply url with an
		// id parameter added.
		assertEquals(pager.POSTS.get(2).getReply() + "&id=92420715", shadowOf(reply.replywebview).getLastLoadedUrl());
		reply.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reply.isFinishing());
	}

	@Test
	public void emailAdLinkSharesPost() throws Exception {
		openPost(0);
		PostDetailViewFragment shown = shownPost();
		// The web view client handles the email-ad link itself, returning true, and opens a share
		// chooser in its place.
		assertTrue(shadowOf(shown.postbody).getWebViewClient().shouldOverrideUrlLoading(shown.postbody, site.getBaseUrl() + "online/emailad?oid=20045"));
		Intent share = chosen(shadowOf(app).getNextStartedActivity());
		assertEquals("2014 silver coupe", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text carries the post's url and ends with the app's email trailer string.
		assertTrue(text.contains(site.getBaseUrl() + "autosforsale/20045") && text.endsWith(app.getString(R.string.emailtrailer)));
	}

	@Test
	public void bodyImageOpensViewerWithLargeImage() throws Exception {
		openPost(1);
		PostDetailViewFragment shown = shownPost();
		// Link postimages:1 opens the viewer on large image 20044-2. The body at 854 pairs
		// postimages:2 with image 20044-3.
		shadowOf(shown.postbody).getWebViewClient().shouldOverrideUrlLoading(shown.postbody, "postimages:1");
		ViewImages images = next(ViewImages.class).get();
		assertEquals(site.getBaseUrl() + "backpage/images/large/20044-2.png", shadowOf(images.imagewebview).getLastLoadedUrl());
		assertEquals(View.VISIBLE, images.left.getVisibility());
		images.right.performClick();
		// Starting from this image, one step right reaches the last image, so the right arrow
		// becomes invisible.
		assertEquals(View.INVISIBLE, images.right.getVisibility());
		images.back.performClick();
		assertTrue(images.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(images).getResultCode());
	}
}
