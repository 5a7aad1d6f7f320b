/*
 * Checks the screen rules that the online jobs rest on, under Robolectric. The section list is
 * checked with and without the ageDisclaimer preference. The post adapter is checked for which
 * thumbnail size it asks for. The post pager is checked for when it adds a placeholder page, the
 * action bar for how it shows a post's position, and the image viewer for when it hides its
 * arrows. posts() builds plain titled posts for the adapter tests.
 */
package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.objects.FeedPost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The rules of the screens that the online jobs rest on.
 */
public class ScreenRulesTest extends AppTestCase {

	/**
	 * Each post has the title "post i" and an image path under /medium/, so the small-size test
	 * shows that the adapter rewrites the path when high-res is off.
	 */
	private static ArrayList<FeedPost> posts(int count) {
		ArrayList<FeedPost> posts = new ArrayList<FeedPost>();
		for (int i = 0; i < count; i++) {
			FeedPost post = new FeedPost();
			post.setTitle("post " + i);
			post.setImageString("http://127.0.0.1:1/backpage/medium/" + i + ".png");
			posts.add(post);
		}
		return posts;
	}

	private List<String> sections() throws Exception {
		// Builds a fresh Section activity on each call, so a second call reads any preference
		// changed in between.
		final Section section = Robolectric.buildActivity(Section.class).setup().get();
		// The adapter is set later than setup, so the test waits for it before reading the groups.
		waitFor(() -> section.getExpandableListAdapter() != null);
		ExpandableListAdapter groups = section.getExpandableListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups.getGroupCount(); i++)
			names.add(groups.getGroup(i).toString());
		// Checks the list's shape: the first group's first child reads "all " followed by that
		// group's name.
		assertEquals("all " + names.get(0), groups.getChild(0, 0).toString());
		return names;
	}

	@Test
	public void adultAndPersonalsListedOnlyWithAgeDisclaimer() throws Exception {
		List<String> names = sections();
		// Without the disclaimer there are 9 groups, and the two adult groups are absent. With it
		// there are 11.
		assertEquals(9, names.size());
		assertTrue(!names.contains("adult") && !names.contains("personals"));
		// commit() writes the preference at once, so the next sections() call sees it.
		prefs().edit().putBoolean("ageDisclaimer", true).commit();
		assertEquals(11, sections().size());
	}

	@Test
	public void highResPreviewsShowMediumThumbnails() {
		FrameLayout parent = new FrameLayout(app);
		// The last argument turns high-res previews on. Both adapters get the same single post, so
		// only that flag differs.
		View small = new PostAdapter(app, posts(1), ListViewMode.WEB_BROWSE, false).getView(0, null, parent);
		View medium = new PostAdapter(app, posts(1), ListViewMode.WEB_BROWSE, true).getView(0, null, parent);
		// The image view's tag holds the URL the adapter chose to load.
		assertTrue(((String) small.findViewById(R.id.image).getTag()).contains("/small/"));
		assertTrue(((String) medium.findViewById(R.id.image).getTag()).contains("/medium/"));
	}

	@Test
	public void placeholderPageFollowsFullPagesUnderOneHundredOutsideSaveMode() {
		ArrayList<FeedPost> page = posts(20);
		// A full page of 20 in mode 1 gets one more page: the count is 21, and item 20 is the
		// placeholder. In mode 5 the count stays 20. The counts stay 45 for 45 posts, which is not
		// a multiple of 20, and 100 for 100 posts, which is not under one hundred.
		PostFragmentStateAdapter browse = new PostFragmentStateAdapter(null, page, 1);
		assertEquals(21, browse.getCount());
		assertEquals("Loading more posts...", ((PostDetailViewFragment) browse.getItem(20)).post.getTitle());
		assertEquals(20, new PostFragmentStateAdapter(null, page, 5).getCount());
		assertEquals(45, new PostFragmentStateAdapter(null, posts(45), 1).getCount());
		assertEquals(100, new PostFragmentStateAdapter(null, posts(100), 1).getCount());
	}

	@Test
	public void actionBarShowsTotalAloneOrPositionOfTotal() {
		ActionBarFragment bar = Robolectric.buildActivity(LocationFragmentActivity.class).setup().get().actionbar;
		TextView position = bar.getView().findViewById(R.id.post_position);
		View more = bar.getView().findViewById(R.id.more_posts);
		// Arguments are position, total and the "more" flag. A total of 0 hides the position text.
		// Position 0 shows the total alone ("12"). Position 3 of 12 shows "3/12".
		bar.setPostPosition(0, 0, false);
		assertEquals(View.GONE, position.getVisibility());
		bar.setPostPosition(0, 12, false);
		assertEquals("12", position.getText().toString());
		bar.setPostPosition(3, 12, true);
		assertEquals("3/12", position.getText().toString());
		assertEquals(View.VISIBLE, more.getVisibility());
		// At 12 of 12 with the flag off, the more-posts view is gone again.
		bar.setPostPosition(12, 12, false);
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void imageButtonsHiddenAtTheEnds() {
		// The images extra is a "|"-separated list of URLs. At index 0 of two, only the right
		// arrow shows. With one image, both arrows are INVISIBLE rather than GONE.
		Intent first = new Intent(app, ViewImages.class).putExtra("images", "http://127.0.0.1:1/a|http://127.0.0.1:1/b").putExtra("index", 0);
		ViewImages images = Robolectric.buildActivity(ViewImages.class, first).setup().get();
		assertEquals(View.INVISIBLE, images.left.getVisibility());
		assertEquals(View.VISIBLE, images.right.getVisibility());
		Intent only = new Intent(app, ViewImages.class).putExtra("images", "http://127.0.0.1:1/a").putExtra("index", 0);
		images = Robolectric.buildActivity(ViewImages.class, only).setup().get();
		assertEquals(View.INVISIBLE, images.left.getVisibility());
		assertEquals(View.INVISIBLE, images.right.getVisibility());
	}
}
