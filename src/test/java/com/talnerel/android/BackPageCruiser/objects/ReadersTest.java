/*
 * Reads the test site, started before each test, through the RSS export reader FeedParser and the
 * section reader SectionParser. export() builds a feed's URL from section id, category id and
 * keywords through Feed, as a saved search would. The tests check the posts and build date read
 * from an export, that a non-RSS page gives an empty result, that a bad date throws, and that
 * sections and category lists are read, with null for a page that has no select.
 */
package com.talnerel.android.BackPageCruiser.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.talnerel.android.BackPageCruiser.AppTestCase;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The RSS export reader and the section reader, on the site.
 */
public class ReadersTest extends AppTestCase {

	@Before
	public void setUpSite() throws Exception {
		startSite();
	}

	private String export(int section, int category, String keywords) {
		Feed feed = new Feed();
		feed.setServer(site.getBaseUrl());
		// Sets ids on the feed's existing section and category objects, so those objects must
		// exist on a new Feed.
		feed.section.id = section;
		feed.category.id = category;
		feed.setKeywords(keywords);
		return feed.getURLString();
	}

	@Test
	public void rssExportGivesPostsAndBuildDate() throws Exception {
		FeedParser cars = new FeedParser(app, export(4004, 5041, ""));
		List<FeedPost> posts = cars.parse();
		// The export gives 45 posts, newest first, and the build date equals the newest post's
		// date.
		assertEquals(45, posts.size());
		FeedPost newest = posts.get(0);
		assertEquals("2014 silver coupe", newest.getTitle());
		assertEquals(site.getBaseUrl() + "autosforsale/20045", newest.getURLString());
		long posted = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-01-18 13:32").getTime() / 1000;
		assertEquals(posted, newest.getCreatedDate());
		assertEquals(posted, cars.getBuildDate());
		// Category 0 with a keyword gives a keyword search across the section.
		assertEquals("2011 red truck", new FeedParser(app, export(4004, 0, "Red Truck")).parse().get(0).getTitle());
		assertEquals("New tires, no leaks. Ask for unit 20008.", new FeedParser(app, export(4004, 0, "Red Truck")).parse().get(0).getDescription());
	}

	@Test
	public void rssReaderKeepsWhatItReadOnErrors() {
		FeedParser page = new FeedParser(app, site.getBaseUrl() + "autosforsale");
		// A listing page is not RSS, so the reader keeps the nothing it read: no posts and a build
		// date of 0.
		assertEquals(0, page.parse().size());
		assertEquals(0, page.getBuildDate());
		try {
			// A date without weekday and time must throw a RuntimeException, and fail() catches
			// the case where it does not.
			new Feed().parseDate("18 Jan 2026");
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void sectionReaderGivesSectionsAndCategoryList() throws Exception {
		SectionParser parser = new SectionParser(app);
		BPSection[] sections = parser.parse(site.getBaseUrl());
		// There are 11 sections. Index 3 is Automotive with id 4004, and the last one is Services.
		assertEquals(11, sections.length);
		assertEquals(4004, sections[3].id);
		assertEquals("Automotive", sections[3].name);
		assertEquals("Services", sections[10].name);
		// Each category is written as id:name:section id, and the categories are joined by "|".
		assertEquals("5041:Autos For Sale:4004|5042:Auto Parts:4004|5043:Auto Services:4004", parser.parse(site.getBaseUrl(), "automotive"));
		// Appends a new section and category to the site's data file. The next call sees them, so
		// the category list is read from the site on each call.
		FileWriter writer = new FileWriter(data, true);
		writer.write("\nsection|solo|7|Solo\ncategory|soloitems|71|solo|Solo Items\n");
		writer.close();
		assertEquals("71:Solo Items:7", parser.parse(site.getBaseUrl(), "solo"));
	}

	@Test
	public void sectionReaderGivesNullWithoutSelect() {
		SectionParser parser = new SectionParser(app);
		// A post page has no select, so both forms of parse give null.
		assertNull(parser.parse(site.getBaseUrl() + "autosforsale/20045"));
		assertNull(parser.parse(site.getBaseUrl(), "autosforsale/20045"));
	}
}
