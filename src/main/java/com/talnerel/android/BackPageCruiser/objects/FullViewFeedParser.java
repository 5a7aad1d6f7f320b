package com.talnerel.android.BackPageCruiser.objects;

import android.util.Log;

import com.talnerel.android.BackPageCruiser.data.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Scrapes the full-view HTML listing page by page. Each page is split on POST_DELIMITER and every
 * chunk goes to FullViewPostParser.
 */
public class FullViewFeedParser
{	
	private String feedUrl = "";
	private FullViewPostParser parser;
	static final String POST_DELIMITER = "<div style=\"clear:both;\"><hr noshade size=\"1\"></div>";
	
	//the pages of the current feed
	private ArrayList<String> feedPages;
	
	private HttpClient client = null;
	
	public FullViewFeedParser(String _url)
	{
		parser = new FullViewPostParser();
		feedPages = new ArrayList<String>();
		setFeedUrl(_url);
	}
	
	/**
	 * Network errors are passed on to parse's caller, so a failed page is not taken for a page
	 * with no posts.
	 */
	private String getFeedPage(int pageNumber) throws ClientProtocolException, IOException
	{
		String html = "";
		try
		{
			html = pullPage(pageNumber);
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
			throw e;
		} catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		return html;
	}
	
	private void setFeedPage(int pageNumber, String html) 
	{
		//add the page at the right index
		//array lists are zero based so we have to subtract 1
		int pageIndex = pageNumber - 1;
		
		//if it's a new page just add it, otherwise replace it
		if (pageNumber > feedPages.size()) 
			feedPages.add(html);
		else
			feedPages.set(pageIndex, html);
	}

	private HttpClient WebClient() {
		if (client == null)
			client = new DefaultHttpClient();
		return client;
	}
	
	/**
	 * Example: ".../cars" becomes ".../cars/?layout=full". A URL already holding "?layout=full" is
	 * kept unchanged.
	 */
	public void setFeedUrl(String url)
	{
		//check for layout=full which is how we know its the full view
		if (!url.contains(Constants.BP_FULL_VIEW_URL_COMPONENT)) {
			//now make sure ends with / if not that we can add full layout
			if (!url.endsWith("/")) 
				url = url + "/";
			url = url + Constants.BP_FULL_VIEW_URL_COMPONENT;
		}

		feedUrl = url;
	}
	
	public List<FeedPost> parse() throws ClientProtocolException, UnsupportedEncodingException, IOException
	{
		return parse(1);
	}
	
	public List<FeedPost> parse(int pageindex) throws ClientProtocolException, UnsupportedEncodingException, IOException
	{
		final List<FeedPost> posts = new ArrayList<FeedPost>();
		
		String html = getFeedPage(pageindex);
				
		int start = html.indexOf(POST_DELIMITER);
				
		// No delimiter, or the no-matches marker, gives an empty list.
		if (start == -1 || html.contains(Constants.BP_NO_MATCHES))
			return posts;

		int end;
		while(start != -1)
		{
			// Each chunk runs from just past one delimiter to the next one. The last chunk runs to
			// the end of the page.
			start += POST_DELIMITER.length();
			end = html.indexOf(POST_DELIMITER, start);
			
			if (end > 1)
				posts.add(parser.parse(html.substring(start,end)));
			
			if (end == -1)
				posts.add(parser.parse(html.substring(start)));
			
			start = end;
		}
		
		return posts;
	}
	
	private String pullPage(int pageIndex) throws ClientProtocolException, IOException {
		
		String url = feedUrl;
		
		//load up pages after 1
		if (pageIndex > 1) {
			// Page 1 has no page parameter. Later pages append "&page=N", which relies on the
			// query already started by "?layout=full".
			url = feedUrl + Constants.BP_FULL_VIEW_PAGE_COMPONENT + pageIndex;
		}
		
		InputStream stream = fetch(url);
		
		// Read as ISO-8859-1 to match the requested charset. readLine strips line ends, so "\n" is
		// restored.
		BufferedReader rd = new BufferedReader(new InputStreamReader(stream,"iso-8859-1"), 8192);

		StringBuilder builder = new StringBuilder();

		String line = null;

		try {
			while ((line = rd.readLine()) != null)
				builder.append(line + "\n");
		} catch (IOException e) {
			// A read error fails the page, so a cut-off page is never parsed as a whole one.
			Log.v("BPC", "Error: " + e.getMessage());
			throw e;
		} finally {
			rd.close();
		}
		
		return builder.toString();
	}
	
    private InputStream fetch(String url) throws ClientProtocolException, IOException {
        
        // The whole URL is lower-cased and spaces become %20 before the request.
        url = url.trim().toLowerCase().replace(" ", "%20");
    	
        HttpGet request = new HttpGet(url);
        request.setHeader("Accept-Charset", "iso-8859-1, unicode-1-1;q=0.8");
        
        //Set the response parameters to force decoding ISO charset.
        WebClient().getParams().setParameter("http.protocol.content-charset", "iso-8859-1");
        WebClient().getParams().setParameter("http.protocol.element-charset", "iso-8859-1");
        
        HttpResponse response = WebClient().execute(request);
        
        return response.getEntity().getContent();
    }
}
