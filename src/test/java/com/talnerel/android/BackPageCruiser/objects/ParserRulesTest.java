/*
 * Checks the readers of the site's listing and post pages. FullViewFeedParser pages through a
 * listing twenty posts at a time, down to the last partial page, then finds none.
 * FullViewPostParser reads one post chunk's link, title, date and images, and gives the current
 * time when the date is absent or unreadable. Feed reads its category name from its title.
 * PostParser marks a post parsed only when the page has a body. seconds() and chunk() build the
 * expected times and the post markup.
 */
package com.talnerel.android.BackPageCruiser.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnerel.android.BackPageCruiser.AppTestCase;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

/**
 * The readers of the site's listing and post pages that browsing, searching and feeds rest on, and
 * a feed's category name read from its title.
 */
public class ParserRulesTest extends AppTestCase {

	/**
	 * Parses in the default time zone and drops the milliseconds, since created dates are compared
	 * in epoch seconds.
	 */
	private static long seconds(String localTime) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(localTime).getTime() / 1000;
	}

	/**
	 * One post chunk: a link with a capital "C" in its path, the posted text, and two images. Only
	 * the one under /BACKPAGE/ is expected to be kept, and then in lower case.
	 */
	private static String chunk(String posted) {
		return "<h2><a href=\"http://127.0.0.1/Cars/1\">Old car</a></h2><div>Posted: " + posted + "</div>"
				+ "<ul id=\"viewAdPhotoLayout\"><li><img src=\"http://127.0.0.1/BACKPAGE/medium/1.png\"></li>"
				+ "<li><img src=\"http://127.0.0.1/ads/medium/2.png\"></li></ul><!-- #viewAdPhotoLayout -->";
	}

	@Test
	public void fullViewReadsPagesOfTwentyToTheLastPostThenNoMatches() throws Exception {
		startSite();
		FullViewFeedParser parser = new FullViewFeedParser(site.getBaseUrl() + "autosforsale");
		// The listing holds 45 posts in pages of 20, 20 and 5. parse(3) gives the last 5, and
		// parse(4) gives none.
		assertEquals(20, parser.parse().size());
		List<FeedPost> last = parser.parse(3);
		assertEquals(5, last.size());
		// The oldest post is last on the last page. Its reply link and location are read along
		// with its date.
		FeedPost oldest = last.get(4);
		assertEquals("2004 red sedan", oldest.getTitle());
		assertEquals(site.getBaseUrl() + "autosforsale/20001", oldest.getURLString());
		assertEquals(seconds("2026-01-05 08:00"), oldest.getCreatedDate());
		assertEquals(site.getBaseUrl() + "online/reply?oid=20001", oldest.getReply());
		assertEquals("Downtown", oldest.getLocation());
		assertEquals(0, parser.parse(4).size());
		// A keyword that matches nothing gives an empty list rather than an error.
		assertEquals(0, new FullViewFeedParser(site.getBaseUrl() + "autosforsale?layout=full&keyword=no such thing").parse().size());
	}

	@Test
	public void postedDateReadInEitherFormatElseNow() throws Exception {
		FullViewPostParser parser = new FullViewPostParser();
		long posted = seconds("2026-01-17 23:06");
		// Both date orders are read, extra spaces are ignored, and 11:06 PM becomes 23:06.
		assertEquals(posted, parser.parse(chunk("Sat, Jan 17, 2026 11:06 PM")).getCreatedDate());
		assertEquals(posted, parser.parse(chunk("Sat, 17 Jan 2026, 11:06 PM")).getCreatedDate());
		assertEquals(posted, parser.parse(chunk(" Sat,  Jan 17, 2026  11:06 PM ")).getCreatedDate());
		long now = System.currentTimeMillis() / 1000;
		// An unreadable date falls back to the current time, within five seconds.
		assertTrue(Math.abs(parser.parse(chunk("yesterday")).getCreatedDate() - now) < 5);
	}

	@Test
	public void postWithoutItsLinkOrTitleEndIsSkippedAndWithoutPostedTimeDatedNow() {
		FullViewPostParser parser = new FullViewPostParser();
		// A chunk with no link gives an empty URL. A title that is not closed gives an empty
		// title.
		assertEquals("", parser.parse("<div class=\"date\">Posted: Sat, Jan 17, 2026 11:06 PM</div>").getURLString());
		assertEquals("", parser.parse("<h2><a href=\"http://127.0.0.1/cars/1\">Old car").getTitle());
		// A link and title with no posted line give that title and the current time.
		FeedPost undated = parser.parse("<h2><a href=\"http://127.0.0.1/cars/1\">Old car</a></h2>");
		assertEquals("Old car", undated.getTitle());
		assertTrue(Math.abs(undated.getCreatedDate() - System.currentTimeMillis() / 1000) < 5);
	}

	@Test
	public void feedCategoryNameReadFromItsTitle() {
		Feed feed = new Feed();
		// The name is the third ">" part, cut at the colon, so "autos: red truck" gives "autos".
		// The second feed shows that it is still read with a null category field.
		feed.setTitle("dallas, tx>automotive>autos: red truck");
		assertEquals("autos", feed.getCategoryName());
		feed = new Feed();
		feed.category = null;
		feed.setTitle("dallas, tx>automotive>autos");
		assertEquals("autos", feed.getCategoryName());
	}

	@Test
	public void onlySiteImagesKeptAndThumbnailsSized() {
		FeedPost post = new FullViewPostParser().parse(chunk("Sat, Jan 17, 2026 11:06 PM"));
		// The link is lowercased. Only the site image is kept, and the thumbnail is the small size
		// unless true asks for the medium one.
		assertEquals("http://127.0.0.1/cars/1", post.getURLString());
		assertEquals("http://127.0.0.1/backpage/medium/1.png", post.getImagesString());
		assertEquals("http://127.0.0.1/backpage/small/1.png", post.getThumbnailURL());
		assertEquals("http://127.0.0.1/backpage/medium/1.png", post.getThumbnailURL(true));
	}

	@Test
	public void postPageMarksParsedOnlyWithABody() throws Exception {
		startSite();
		PostParser parser = new PostParser(app);
		// A real post page is marked parsed, with its description and 3 image URLs. For a post
		// that does not exist, the result is not parsed and has an empty description.
		Post post = parser.parse(site.getBaseUrl() + "autosforsale/20044");
		assertTrue(post.isParsed());
		assertTrue(post.getDescription().contains("email this ad"));
		assertEquals(3, post.getImageURLArray().length);
		Post missing = parser.parse(site.getBaseUrl() + "autosforsale/1");
		assertFalse(missing.isParsed());
		assertEquals("", missing.getDescription());
	}
}
