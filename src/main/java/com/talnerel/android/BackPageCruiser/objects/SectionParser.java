/*
 * Fetches site pages as UTF-8 and scrapes the section and category drop-down lists. parse(url)
 * turns the options of the section select into BPSection objects with a numeric id and a name.
 * parse(url, section) fetches the section's page, reads its hidden section number and rewrites the
 * category select into a delimited string. Both return null when a marker is missing, which is
 * also what happens after a failed fetch because the text is then empty.
 */
package com.talnerel.android.BackPageCruiser.objects;

import android.app.Application;
import android.util.Log;

import com.talnerel.android.BackPageCruiser.BPCApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.ClientProtocolException;

//Parses the section and category lists from a site's html.
public class SectionParser {		
	
	static final String SECTIONS_START = "<select name=\"section\">";
	static final String CATEGORIES_START = "<select name=\"category\">";
	/**
	 * Sections search for "<" plus this, categories for this alone; either way the match is the
	 * next closing select tag.
	 */
	static final String END = "/select>";				
	
	
	BPCApplication app;
	
	public SectionParser(Application _app){
		app = (BPCApplication) _app;
	}
	
	public BPSection[] parse(String url){
		
			
		BPSection[] sections = null;
		
		String htmlstring = "";		
		try {
			htmlstring = getHTMLString(url);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// A failed fetch leaves htmlstring as "", so the marker search below returns null.
		if (htmlstring == null) return sections;		
		
		int start = htmlstring.indexOf(SECTIONS_START);
		if (start == -1) return sections;
		start += SECTIONS_START.length();		
		int end = htmlstring.indexOf("<" + END, start);
		
		if (end == -1) return sections;
		
		String sectionString = htmlstring.substring(start, end).trim();
		// Line breaks and closing option tags are removed so each option reads as value">name.
		sectionString = sectionString.replaceAll("\r", "").replaceAll("\n", "").replaceAll("</option>", "");
		Log.v("BPC", "Section string: " + sectionString);
		
		//Need to strip off header to just get sections, then split
		String[] sectionsarray = sectionString.replaceFirst("<option value=\"", "").replaceFirst(" selected", "").split("<option value=\"");
		
		
		//<option value="3" selected>Tampa & Daytona Beach</option>
		sections = new BPSection[sectionsarray.length];
		
		for (int i = 0; i < sectionsarray.length; i++){
			
			sections[i] = new BPSection();
			sectionsarray[i].trim();
			Log.v("BPC", "Parsed sections array " + i + ": " + sectionsarray[i]);
			
			// Each entry must contain a quote followed by '>': 3">Tampa splits to "3" and "Tampa".
			// Integer.valueOf throws NumberFormatException on a non-numeric value.
			String[] bpsec = sectionsarray[i].split("\">");
			
			Log.v("BPC", "Parsed section: " + bpsec[0] + " " + bpsec[1] + " " + bpsec.length);							
			
			sections[i].id = Integer.valueOf(bpsec[0].trim());
			sections[i].name = bpsec[1].trim();
			
			Log.v("BPC", "Parsed section: " + sections[i].id + " " + sections[i].name);
			
		}
		
				
		return sections;		
	}

	private String getHTMLString(String url) throws ClientProtocolException, IOException{
		
		InputStream stream = app.fetch(url);		
		// Lines are joined without separators, so markup split across lines runs together.
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"), 8192);
		StringBuilder builder = new StringBuilder();
		String line = null;
		
		try {
			while ((line = reader.readLine()) != null)			
				builder.append(line);			
		} catch (IOException e) {
			e.printStackTrace();
			Log.v("BPC", "Error: " + e.getMessage());
			// Rethrown after logging; both parse methods catch it and carry on with an empty
			// string.
			throw e;
		} 	
		
		String htmlstring = builder.toString();
		reader.close();
	    stream.close();
	    
	    return htmlstring;
		
	}

	public String parse(String url, String section) {
		
		if (!url.endsWith("/")) url += "/";		
		url += section;
		
		String htmlstring = "";		
		try {
			htmlstring = getHTMLString(url);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (htmlstring == null) return null;		
		
		htmlstring = htmlstring.replaceAll("\r", "").replaceAll("\n", "");
		
		//Get section number first
		String sectioninfo = "<input type=\"hidden\" name=\"section\" value=\"";
		int sectioninfo_start = htmlstring.indexOf(sectioninfo);		
		int sectioninfo_end = htmlstring.indexOf("\">", sectioninfo_start);
		
		int start = htmlstring.indexOf(CATEGORIES_START);
		if (start == -1) return null;
		start += CATEGORIES_START.length();		
		int end = htmlstring.indexOf(END, start);
		
		// A missing hidden input makes sectioninfo_start -1, and this check turns that into null.
		if (end == -1 || sectioninfo_start == -1 || sectioninfo_end == -1) return null;
		
		// The number is the value attribute of the hidden input, e.g. value="3"> gives "3".
		String sectionnumber = htmlstring.substring(sectioninfo_start + sectioninfo.length(), sectioninfo_end);
		
		if (sectionnumber.length() < 1) return null;
		
		String categoryString = htmlstring.substring(start, end);
		//Need to strip off header to just get sections, then split
		categoryString = categoryString.replaceAll("</option>", "");
		categoryString = categoryString.replaceFirst("<option value=\"", "");
		categoryString = categoryString.replaceFirst(" selected", "");						
		categoryString = categoryString.replaceAll("option value=\"", "|");
		categoryString = categoryString.replaceAll("\">", ":");
		categoryString = categoryString.replaceAll("<", ":" + sectionnumber);
		
				
		return categoryString;		
	}
	
}
