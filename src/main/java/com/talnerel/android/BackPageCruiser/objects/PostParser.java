/*
 * Downloads a post page through the application's fetch method and fills a Post from its
 * ISO-8859-1 text. The block from the posting div up to its closing comment becomes the
 * description and marks the post parsed. Image URLs are taken from the src attributes inside the
 * photo list. parse(String) builds the Post from a URL and drops network errors, so it can return
 * a post that has only its link.
 */
package com.talnerel.android.BackPageCruiser.objects;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talnerel.android.BackPageCruiser.BPCApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.ClientProtocolException;

//Parses a post's html body -> text, including multiple images.
public class PostParser {
	
	static final String POST_START = "<div class=\"posting\">";
	static final String POST_END = "<!-- .posting -->";
	
	static final String IMAGES_START = "<ul id=\"viewAdPhotoLayout\"";
	static final String IMAGES_END = "<!-- #viewAdPhotoLayout -->";
	static final String IMAGE_TAG_START = "<img src=\"";
	static final String IMAGE_TAG_END = "\"";		
	static final String TEST_STRING = "backpage";
	
	BPCApplication app;
	
	public PostParser(Application _app){
		// Throws ClassCastException if the Application passed in is not a BPCApplication.
		app = (BPCApplication) _app;
	}
	
	public Post parse(String url){
		
		Post post = new Post();
		post.setLink(url);
		
		try {
			// An error here is raised before any field is filled, so the returned post keeps only
			// its link and parsed stays false.
			parse(post);
			
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} 		
		
				
		return post;
		
	}
	
	public void parse(Post post) throws ClientProtocolException, IOException{
			
		
		
		InputStream stream = app.fetch(post.getURLString());
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "iso-8859-1"), 8192);
		StringBuilder builder = new StringBuilder();
		String line = null;
		
		try {
			while ((line = reader.readLine()) != null)			
				builder.append(line + "\n");
			
			
		} catch (IOException e) {
			throw e;
		} 	
		
		String html = builder.toString();		
		
		// The body and the images are both read from the same full page text.
		parsePostBody(post, html);				
		parseImageLinks(post, html);				
		
		reader.close();
	    stream.close();	    		
		
	}	
	
	//Download specified image URL
	public Bitmap getImage(String url) throws ClientProtocolException, IOException{
		InputStream stream = app.fetch(url);
		Bitmap bmp = BitmapFactory.decodeStream(stream);
		stream.close();
		return bmp;		
	}
	
	private void parseImageLinks(Post post, String html){
		
		//<ul id="viewAdPhotoLayout" class=...
		
		int start = html.indexOf(IMAGES_START);		
		int end = html.indexOf(IMAGES_END);
		// Both markers must be present; the slice runs from the start of the photo list up to its
		// closing comment.
		if (start == -1 || end == -1) return;
		
		String viewAdLink = html.substring(start, end);		
		
		start = viewAdLink.indexOf(IMAGE_TAG_START);
		
		if (start == -1) return;
		
		// Images are cleared only once at least one img tag is found, so parsing the same post
		// again does not duplicate URLs.
		post.setImageString("");
		
		while (start != -1){
		
			start += IMAGE_TAG_START.length();
			end = viewAdLink.indexOf(IMAGE_TAG_END, start);
			// The URL is the text between src=" and the next quote, lowercased; only URLs
			// containing TEST_STRING are kept.
			String imageURL = viewAdLink.substring(start, end).toLowerCase();
			
			if (imageURL.contains(TEST_STRING)){				
				try {
					post.addImage(imageURL);
				} catch (Exception e){
					e.printStackTrace();
				}				
			}					
			// The search resumes from the closing quote of the tag just read.
			start = viewAdLink.indexOf(IMAGE_TAG_START, end);		
		}		
		
	}
	
	
	private void parsePostBody(Post post, String html){
		
		
		
		int start = html.indexOf(POST_START);
		int end = html.indexOf(POST_END);
		// The description keeps the opening div but stops before the closing comment.
		if (start == -1 || end == -1) return;
		
		String postBody = html.substring(start, end);		
		
		post.setDescription(postBody);
		
		if (postBody != null && postBody.length() > 0) post.setParsed(true);
		
	}

}
