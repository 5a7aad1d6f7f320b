/*
 * Pulls a single post out of one chunk of full-view listing HTML by searching for fixed marker
 * strings. parse runs three independent passes over the same chunk: header (link, title, date,
 * reply), body, and image URLs, each filling the given Post. A pass that cannot find its markers
 * returns early and leaves those fields at their defaults, so a partly matching chunk still yields
 * a post.
 */
package com.talnerel.android.BackPageCruiser.objects;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FullViewPostParser
{

	static final String POST_START = "<div class=\"posting\">";
	static final String POST_END = "<!-- .posting -->";

	static final String POST_URL_START = "<h2><a href=\"";
	static final String POST_TITLE_START = "\">";
	static final String POST_TITLE_END = "</a></h2>";
	static final String POST_LOCATION_START = "Location:";
	static final String POST_TIME_START = "Posted:";
	static final String CLOSING_DIV = "</div>";
	static final String POST_REPLY_START = "<b>Reply</b>:&nbsp;<a href=\"";
	static final String POST_REPLY_END = "\">";
	
	static final String IMAGES_START = "<ul id=\"viewAdPhotoLayout\"";
	static final String IMAGES_END = "<!-- #viewAdPhotoLayout -->";
	static final String IMAGE_TAG_START = "<img src=\"";
	static final String IMAGE_TAG_END = "\"";
	
	static final String TEST_STRING = "backpage";
	
	/**
	 * Tried in order; the first one that parses wins.
	 */
	static final String[] PUB_DATE_FORMATS = {
		"EEE, MMM d, yyyy hh:mm aa",
		"EEE, d MMM yyyy, hh:mm aa"
	};
	
	public FullViewPostParser() {}
	
	public FeedPost parse(String posthtml)
	{
		FeedPost post = new FeedPost();
		
		parseHeader(post, posthtml);
		parsePostBody(post, posthtml);
		parseImageLinks(post, posthtml);
		
		return post;
	}
		
	private void parseHeader(Post post, String html)
	{
		int start, end;
		
		//get the link and title
		start = html.indexOf(POST_URL_START);
		// The title marker is searched only after the link marker, so the link is the text between
		// them.
		end = html.indexOf(POST_TITLE_START, start + POST_URL_START.length());
		
		//if the post isn't found skip it
		if (start == -1 || end == -1) {
			return;
		}
		
		start += POST_URL_START.length();
		// Links are stored trimmed and lowercased.
		post.setLink(html.substring(start, end).trim().toLowerCase());
		start = end + POST_TITLE_START.length();
		end = html.indexOf(POST_TITLE_END, start);
		// Without the title end the post keeps its link but gets no title, date or reply.
		if (end == -1)
			return;
		
		post.setTitle(html.substring(start, end).trim());
		
		//get the published date and time
		start = html.indexOf(POST_TIME_START);
		// The date text runs from "Posted:" to the next closing div.
		end = html.indexOf(CLOSING_DIV, start + POST_TIME_START.length());
		
		// Every run of two spaces becomes one before the date formats are tried. Without the
		// posted time or its closing div the string stays empty, and the current date is used.
		String datestring = (start == -1 || end == -1) ? "" : html.substring(start + POST_TIME_START.length(), end).trim().replace("  ", " ");
		
		//try each known date format
		Date pubDate = tryParseDate(datestring);
		
		//if it can't be parsed use the current date
		if (pubDate == null)
			pubDate = new Date();
		
		// Stored in seconds, like the feed times.
		post.setDate(pubDate.getTime() / 1000); //just use the number of seconds

		//now look for the reply address
		start = html.indexOf(POST_REPLY_START);
		// The reply link is the text from the reply marker up to the next quote-and-bracket.
		if (start >= 0) {
			start += POST_REPLY_START.length();
			end = html.indexOf(POST_REPLY_END, start);
			String reply = html.substring(start, end);
			post.setReply(reply);
		}
	}
	
	private Date tryParseDate(String datestring)
	{
		Date pubDate = null;
		
		// A failed format falls through to the next; if every format fails, null is returned.
		for(String format : PUB_DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			try { pubDate = sdf.parse(datestring); break; } catch (ParseException e) {}
		}
		
		return pubDate;
	}
	
	private void parseImageLinks(Post post, String html)
	{
		int start, end;
		
		start = html.indexOf(IMAGES_START);
		// Both markers are searched across the whole chunk, and the image block is the text
		// between them.
		end = html.indexOf(IMAGES_END);
		
		if (start == -1 || end == -1) {
			return;
		}
		
		String viewAdLink = html.substring(start,end);
		
		start = viewAdLink.indexOf(IMAGE_TAG_START);
		
		if (start == -1)
			return;

		// Any earlier image string is cleared only once at least one img tag is found.
		post.setImageString("");
		
		while(start != -1) {
		
			start += IMAGE_TAG_START.length();
			
			end = viewAdLink.indexOf(IMAGE_TAG_END,start);
			
			String imageURL = viewAdLink.substring(start, end).toLowerCase();
			
			// Only lowercased image URLs containing TEST_STRING are kept; an addImage failure
			// skips just that image.
			if (imageURL.contains(TEST_STRING)){
				try { post.addImage(imageURL); } catch (Exception e) {}
			}
			
			// The search resumes at the closing quote, so each img tag is visited once.
			start = viewAdLink.indexOf(IMAGE_TAG_START, end);
		}
	}
	
	private void parsePostBody(Post post, String html)
	{	
		int start, end;
		
		start = html.indexOf(POST_START);
		end = html.indexOf(POST_END);
		
		if (start == -1 || end == -1) {
			return;
		}
		
		// The description keeps the opening posting div but stops before the end marker.
		String postBody = html.substring(start,end);
		
		post.setDescription(postBody);
	}
	
}
