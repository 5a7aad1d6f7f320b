/*
 * Downloads an RSS document over HTTP and turns each item element into a FeedPost with android.sax
 * listeners. parse wires listeners onto rss/channel/item and their children, fetches the stream,
 * and lets Xml.parse fire those listeners. One mutable FeedPost collects each item's child values,
 * and a copy of it is appended to the result list when the item closes. The channel's
 * lastBuildDate is stored as seconds for callers to compare against a feed's last update.
 */
package com.talnerel.android.BackPageCruiser.objects;

import android.app.Application;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FeedParser
{
	// names of the XML tags
	static final String CHANNEL = "channel";
	static final String PUB_DATE = "pubDate";
	static final String BUILD_DATE = "lastBuildDate";
	static final String DESCRIPTION = "description";
	static final String LINK = "link";
	static final String TITLE = "title";
	static final String ITEM = "item";
	static final String RSS = "rss";

	/**
	 * RFC 822 style date pattern, shared with Feed.parseDate.
	 */
	static final String PUB_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss Z";
	
	private URL url;

	private long build_date;

	private HttpClient client = null;

	/**
	 * Shared by every parser instance for both build and publish dates.
	 */
	static final DateFormat dateformatter = new SimpleDateFormat(PUB_DATE_FORMAT);
	
	private String feedUrl;
	
	public FeedParser(Application _context, String _url)
	{
		// The URL is checked here and throws a RuntimeException if it is malformed; parse itself
		// fetches the raw string kept in feedUrl.
		setUrl(_url);
		feedUrl = _url;
	}

	private HttpClient WebClient() {


		// The client is created on first use and reused for every later fetch by this parser.
		if (client == null)
		{
			client = new DefaultHttpClient();
		}
		return client;
	}

	public void setUrl(String url)
	{
		try
		{
			this.url = new URL(url);
		} catch (MalformedURLException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	public void setBuildDate(long _builddate) {
		this.build_date = _builddate;
	}
	
	public long getBuildDate() {
		return build_date;
	}

	public List<FeedPost> parse()
	{	
		final List<FeedPost> posts = new ArrayList<FeedPost>();
		// A single instance is filled in by the child listeners for each item in turn.
		final FeedPost currentPost = new FeedPost();
		
		RootElement root = new RootElement(RSS);
		Element channel = root.getChild(CHANNEL);
		Element build = channel.getChild(BUILD_DATE);
		Element item = channel.getChild(ITEM);
		
		build.setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				try
				{
					Date buildDate = dateformatter.parse(body);
					// Converted from milliseconds to seconds; an unparseable date is printed and
					// the old build date kept.
					setBuildDate(buildDate.getTime()/1000); //store seconds
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
		});
		
		item.setEndElementListener(new EndElementListener(){
			public void end() {
				// A copy is needed because currentPost keeps being overwritten by the next item's
				// values.
				posts.add(currentPost.copy());
			}
		});
		
		item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentPost.setTitle(body);
			}
		});
		item.getChild(LINK).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentPost.setLink(body);
			}
		});
		item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentPost.setDescription(body);
			}
		});
		item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try
				{
					Date pubDate = dateformatter.parse(body);
					currentPost.setDate(pubDate.getTime()/1000); //store seconds
				} catch (ParseException e)
				{
					e.printStackTrace();
				}
			}
		});
		
		try
		{
			InputStream stream = this.fetch(feedUrl);
			// The listeners above run during this call; any fetch or parse error is printed and
			// the posts gathered so far are returned.
			Xml.parse(stream, Xml.Encoding.ISO_8859_1, root.getContentHandler());
			stream.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return posts;
	}
	
	protected InputStream getInputStream() {
		InputStream inputStream = null;
		try {
			// Reads from the URL set by setUrl, not through the shared HTTP client; null is
			// returned on failure.
			inputStream = url.openConnection().getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return inputStream;
	}
        
    private InputStream fetch(String url) throws ClientProtocolException, IOException {        
        
        HttpGet request = new HttpGet(url);
        // Asks the server for ISO-8859-1, the same encoding Xml.parse is told to read.
        request.setHeader("Accept-Charset", "iso-8859-1, unicode-1-1;q=0.8");
        
        //Set the response parameters to force decoding ISO charset.
        WebClient().getParams().setParameter("http.protocol.content-charset", "iso-8859-1");
        WebClient().getParams().setParameter("http.protocol.element-charset", "iso-8859-1");
        
        HttpResponse response = WebClient().execute(request);
        return response.getEntity().getContent();
    }
}
