/*
 * Holds one listing's title, link, creation time, HTML description and image URLs, and turns them
 * into display forms. The title and description getters decode HTML entities. Date getters read
 * the stored time as seconds and pick a long or short format based on the current week.
 * getDescriptionWithImages wraps the description and one tag per image into a full HTML page.
 * Location is cut out of the description when it is first asked for and then kept in the location
 * field. The parsed flag records whether a body was filled in.
 */
package com.talnerel.android.BackPageCruiser.objects;

import android.text.Html;

import com.talnerel.android.BackPageCruiser.data.Constants;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Post {
	
	protected String title = "";
	protected String link = "";
	/**
	 * Stays Long.MIN_VALUE until setDate is called; the date getters multiply it by 1000, so it is
	 * read as seconds since 1970.
	 */
	protected Long createddate = Long.MIN_VALUE;
	protected String description = "";
	
	protected String location = "";
		
	/**
	 * Image URLs joined by '|'; an empty string means no images, which hasImage, getThumbnailURL
	 * and getImageURLArray all test by length.
	 */
	public String images = "";
	public String reply = "";
	
	
	static final String POST_LOCATION_START = "Location:";
	static final String CLOSING_DIV = "</div>";	
	
	
	/**
	 * PostParser.parsePostBody sets this to true once it has stored a non-empty body.
	 */
	public Boolean parsed = false;
	
	public Post(){		
		
	}
	
	
	public void setTitle(String title){
		this.title = title;	
	}
	
	public String getTitle(){
		
		String result = title;
		
		//HTML encoding nonsense
		if (result.length() < 1) return result;
		// fromHtml decodes entities and drops tags, so "Tom &amp; Jerry" comes back as "Tom &
		// Jerry".
		result = Html.fromHtml(result).toString();
		return result;
	}
	
	public void setLink(String _link){
		
		if (_link == null) _link = "";		
		
		// Stored lowercased, so getURLString gives the same map key whatever case the source URL
		// used; null is stored as "".
		link = _link.toLowerCase();		
		
	}
	
	public URL getLink(){
		URL postlink = null;
		// An empty or malformed link yields null; the error is only printed.
		try {
			postlink = new URL(link);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return postlink;
	}
	
	public URL getAffiliateLink(){
		URL postlink = null;
		
		//We don't want this done twice
		if (link.contains("backpage.com/") && !link.contains("affiliate-id")){
			link = link.replace("backpage.com/", "backpage.com/affiliate-id/");					
		}
		
		try {
			postlink = new URL(link);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		return postlink;
	}
	
	//Used for dictionary/map lookups.
	public String getURLString(){
		return link.toLowerCase().trim();
	}
	
	public void setDate(long date){
		this.createddate = date;		
	}
	
	//Used for getting the date in terms of seconds since 1970	
	public long getCreatedDate(){		
		return this.createddate;
		
	}
	
	public String getDisplayDate(){
		
		String result = "";
		
		if (createddate == null) return result;
		
		//Day of week & time within the last week, full date for older posts
		Date pubDate = new Date(createddate * 1000L);   //*1000 is to convert seconds to milliseconds		
		Calendar cal = Calendar.getInstance();
		long lastweek = cal.getTimeInMillis() - 604800000L;   //one week in milliseconds
		cal.setTime(pubDate);
		long pubbed = cal.getTimeInMillis();
		
		DateFormat formatter;
		
		// lastweek is now minus seven days, so a post published exactly at that instant still gets
		// the short format.
		if (pubbed < lastweek)
			formatter = new SimpleDateFormat(Constants.APPLICATION_DATE_FORMAT);
		else
			formatter = new SimpleDateFormat(Constants.APPLICATION_DATE_FORMAT_SHORT);
		
		
		result = formatter.format(pubDate);
		return result;
	}
	
	public String getPostTimeString(){
		
		String result = "";
		
		if (createddate == null) return result;
		
		Date pubDate = new Date(createddate * 1000);   //*1000 is to convert seconds to milliseconds		
		
		DateFormat formatter = new SimpleDateFormat(Constants.APPLICATION_DATE_FORMAT_SHORT);
		
		
		
		result = formatter.format(pubDate);
		return result;
	}
	
	public String getDateString(){
		String result = "";
		
		if (createddate == null) return result;
		
		Date pubDate = new Date(createddate * 1000);   //*1000 is to convert seconds to milliseconds
		
		DateFormat formatter = new SimpleDateFormat(Constants.APPLICATION_DATE_FORMAT);
		
		result = formatter.format(pubDate);
		return result;
	}
	
	public void setDescription(String _description){
		description = description == null ? "" : _description;
	}
	
	public String getDescription(){
		return description == null ? "" : description;
		
	}
	
	public String getDescriptionText(){
		
		if (description == null) return "";
		String result = description;
		
		if (result.length() < 1) return result;
		result = Html.fromHtml(result).toString();
		
		return result;
	}
	
	public String getDescriptionWithImages(){
		
		String fulldescription = Constants.HTML_HEAD;				
		// The page is HTML_HEAD, the raw description, one centered image per URL, then HTML_TAIL.
		fulldescription += (description == null ? "" : description);
		
		if (images != null && images.length() > 0){			
			
			String[] postimages = getImageURLArray();			
			for (int i = 0; i < postimages.length; i++){
				// The href carries the image's index in getImageURLArray order, e.g. postimages:0
				// for the first image.
				fulldescription += "<a href=\"" + "postimages:" + i + "\"><img src=\"" + postimages[i] + "\" width=90% " + "style=\"display:block;margin-left:auto;margin-right:auto;\"/></a></p>";
			}
			
			
			
		}
		
		fulldescription += Constants.HTML_TAIL;
		
		return fulldescription;
		
	}
	
	
	/**
	 * The first URL is stored without a separator; adding "a" then "b" gives "a|b".
	 */
	public void addImage(String _url){
		if (images == null || images.length() == 0)
			images = _url;
		else
			images += "|" + _url.toString();		
	}

	public void setImageString(String _images){
		images = _images == null ? "" : _images;		
	}

	public String getImagesString(){
		return images;		
	}
	
	public String[] getImageURLArray(){
		
		// Returns null rather than an empty array when there are no images; the callers in this
		// class check the length of images first.
		if (images.length() < 1) return null;
		
		// split takes a regular expression, so the pipe must be escaped.
		String[] result = images.split("\\|");
		return result;
	}
	
	public String getThumbnailURL(){
		return getThumbnailURL(false);
	}
	
	public String getThumbnailURL(Boolean highresolution){
		
		String result = "";
		
		if (images.length() < 1) return result;
				
		String sizeDirectory = highresolution ? "/medium/" : "/small/";
		// Uses only the first image and swaps its size folder: ".../large/x.jpg" becomes
		// ".../small/x.jpg" by default or ".../medium/x.jpg" for high resolution.
		result = getImageURLArray()[0].replace("/medium/", sizeDirectory).replace("/large/", sizeDirectory);
		
		return result;
	}
	
	public boolean hasImage(){
		return images.length() > 0;		
	}
	
	public boolean isParsed(){
		return this.parsed;
	}
	
	public void setParsed(Boolean _parsed){
		this.parsed = _parsed;
	}

	public void setReply(String replylink) {
		
		reply = replylink == null ? "" : replylink;
		
	}
	
	public String getReply() {
		
		return reply;
		
	}

	//For location
	private void setLocation(String value){
		location = value.trim();
		
	}
	

	public String getLocation() {
		
		String result = "";
		
		if (this.getDescription() == ""){
			return result;
		}
		
		// A stored value longer than one character is returned at once; otherwise it is extracted
		// again from the description.
		if (location.length() > 1){
			result = location;
			return result;
		}
		
		//1. find 'Location:'
		String description = getDescription();
		// Takes the text between "Location:" and the next "</div>", then decodes and trims it. For
		// example, "Location: <b>Tampa</b> </div>" gives "Tampa".
		int start = description.indexOf(POST_LOCATION_START);
		if (start == -1) return result;
		start += POST_LOCATION_START.length();		
		int end = description.indexOf(CLOSING_DIV, start);
		
		if (end == -1) return result;
		
		result = description.substring(start, end);
		setLocation(Html.fromHtml(result).toString());		
		result = location;
		
		return result;
		
	}

}
