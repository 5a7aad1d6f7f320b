/*
 * Describes one saved search: server, section, category and keywords, plus bookkeeping times and a
 * new-post count. The request URL and display title are built lazily from those parts on first use
 * and then cached in the url and title fields. Timestamps are kept as seconds since the epoch, so
 * they are multiplied by 1000 before being turned into Dates. Section and category start as empty
 * objects so the builders can read their ids and names without null checks.
 */
package com.talnerel.android.BackPageCruiser.objects;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.talnerel.android.BackPageCruiser.data.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Feed implements Parcelable
{	
	private String keywords = "";
	private String server = "";
	private String serverName="";
	private String title="";
	private String url = "";
	/**
	 * Both times are in seconds; Long.MIN_VALUE stands for "never".
	 */
	private Long lastupdated = Long.MIN_VALUE;
	private Long lastviewed = Long.MIN_VALUE;
	private Boolean delete = false;
	private int newposts = 0;

	public BPSection section;
	public BPCategory category;
	
	public Feed()
	{
		super();
		
		section = new BPSection();
		category = new BPCategory();
	}
	
	public Long getLastViewed() {
		return lastviewed;	
	}
	
	public void setLastViewedNow() {
		// Stored in seconds to match lastupdated and the build dates from FeedParser.
		lastviewed = new Date().getTime()/1000; 
	}

	public String getKeywords() {
		return keywords;
	}
	
	public String getFormattedKeywords() {
		
		String fKeys = new String();

		try {
			// Form-encodes for a query string, so "red car" becomes "red+car"; an empty string is
			// returned if encoding fails.
			fKeys=URLEncoder.encode(keywords,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return fKeys;
	}
	
	public void setKeywords(String words) {
		// Keywords are stored trimmed and lowercased; a null argument throws a
		// NullPointerException.
		keywords=words.trim().toLowerCase();
	}
	
	public String getServer() {
		return server;
	}
	
	public void setServer(String newServer) {
		server = newServer;
	}
	
	public String getServerName() {
		return serverName;
	}
	
	public void setServerName(String newServerName) {
		serverName = newServerName;
	}
	
	public void setDate() {
		lastupdated = new Date().getTime() / 1000;		
	}
	
	public void setDate(long date) {
		lastupdated = date;
	}
	
	public Long getDate() {
		return lastupdated;
	}
	
	public String getLastUpdatedString() {
		
        String s;
        
		if (lastupdated == null) {
           s = "";
        } else { 
           // lastupdated is in seconds, while Date expects milliseconds.
           Date pubDate = new Date(lastupdated * 1000);
           
           Calendar cal = Calendar.getInstance();
           
           // one week in milliseconds
           long lastweek = cal.getTimeInMillis() - 604800000L;
           
           cal.setTime(pubDate);
           
           long pubbed = cal.getTimeInMillis();
           
           DateFormat formatter;
		
           // Entries older than seven days get the full date format; newer ones get the short one.
           if (pubbed<lastweek) {
        	   formatter= new SimpleDateFormat(Constants.APPLICATION_DATE_FORMAT);
           } else {
        	   formatter= new SimpleDateFormat(Constants.APPLICATION_DATE_FORMAT_SHORT);
           }
		
           s = formatter.format(pubDate);	
       }
		
		return s;
	}
	
	public void setNewPosts(int postCount) {
		newposts=postCount;
	}
	
	public int newPostsCount() {
		return newposts;
	}
	
	public String getURLString()
	{
		String s;
		
		// Any url longer than one character wins and is returned trimmed and lowercased without
		// being stored back.
		if (this.url != null && this.url.length()>1) {
			s = this.url.trim().toLowerCase();
		} else {
			// Otherwise the query is built from its parts, e.g. section 5 and category 12 give
			// server + component + "section=5&category=12", plus the keyword part when keywords
			// are set.
			StringBuilder builder = new StringBuilder();
		
		     builder.append(this.server);
		     builder.append(Constants.BP_XML_URL_COMPONENT);
		     builder.append("section=");
		     builder.append(section.id);
		     // A category id of 0 or less leaves the category out of the query.
		     if (category.id > 0){
		    	builder.append("&category="); 
		     	builder.append(category.id);
		     }
		     if (keywords != null && keywords.length()>0) {
		    	 builder.append(Constants.BP_KEYWORD_COMPONENT);
		    	 builder.append(getFormattedKeywords());
		     }
		     
		     // The built URL is cached, so later changes to server, section or keywords are not
		     // picked up once url is set.
		     url=builder.toString().trim().toLowerCase();
		     
		     s = url;
		}
		
		return s;
	}
	
	public void setURL(String _url) {
		this.url = _url;
	}
	
	public String getTitle() {

		String title;

		// A stored title is used as is; otherwise "server>section>category[: keywords]" is built
		// and cached.
		if (this.title != null && this.title.length()>0) {
			title = this.title;
		} else {
		
			StringBuilder builder = new StringBuilder();
		
			builder.append(getServerName());
			builder.append(">").append(section.name);
			builder.append(">").append(category.name);
			if (keywords != null && keywords.length()>0) {
				builder.append(": ").append(getKeywords());
			}
			
			this.title=builder.toString();
		
			title= this.title;
		}
		
		return title;
		
	}
	
	
	public String getShortTitle()
	{
		String shorttitle;

		// Drops the section part: the first ">" that is followed by a word character, up to the
		// next ">", becomes a single ">", so "Srv>Sec>Cat: kw" turns into "Srv>Cat: kw".
		shorttitle=getTitle().replaceAll(">\\w.*?>", ">");
		
		return shorttitle;
	}
	
	public String getCategoryName() {

        if (category==null)
        	category = new BPCategory();
        // With no category name stored, the name is recovered from the title and kept in the
        // category.
        if (category.name == null || category.name.length() == 0 ) {
        	// The title's last ">" part, before the ": keywords" that may follow it.
        	int end = (title.indexOf(":") == -1) ? title.length() : title.indexOf(":");
        	category.name=title.substring(title.lastIndexOf(">", end) + 1, end).trim();
        }
        
		return category.name;
	}
	
	public void setTitle(String newTitle) {
		title=newTitle;
	}
	
	//parse an RSS date string into a calendar object
    public Calendar parseDate(final String bp_date)
    {
        // Uses the same RSS date pattern as FeedParser; a string that does not match throws a
        // RuntimeException wrapping the ParseException.
        final SimpleDateFormat sdf = new SimpleDateFormat(FeedParser.PUB_DATE_FORMAT);
        final Calendar mydate=Calendar.getInstance();
        try {
            mydate.setTime(sdf.parse(bp_date));

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return(mydate);//finally return the Calendar the received string represents
    }

	public boolean needsUpdating(long lastbuilddate) {
		
		// Both values are in seconds; e.g. lastupdated 100 against a build date of 200 means the
		// feed needs updating.
		return lastupdated < lastbuilddate;
		
	}
	
	public void setDeleteFlag(Boolean deletefeed) {
		delete=deletefeed;
	}
	
	public boolean getDeleteFlag() {
		return delete;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}

}
