/*
 * Lets the user pick a section and category from two spinners, type keywords and open a search
 * feed, optionally saving it as a feed. onCreate starts GetCategoriesTask, whose onPreExecute
 * shows a progress dialog and fills the category key table on the UI thread. Its doInBackground
 * reads the age, server and location preferences and builds parallel section and category lists,
 * and onPostExecute hands them to the activity and fills both spinners. Picking a section rebuilds
 * the category spinner from the list at the same position. The search button builds the URL from
 * the server, the chosen key and the encoded keyword text, then starts the feed viewer.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.KeyValuePair;
import com.talnerel.android.BackPageCruiser.services.AddNewFeedIntentService;

import java.util.ArrayList;

public class Search extends Activity implements AdapterView.OnItemSelectedListener, OnClickListener
{
	Spinner sectionSpinner;
	Spinner categorySpinner;
	CheckBox saveSearchCheckBox;
	EditText keywordText;
	/**
	 * One category list per entry of sectionsArray, at the same position; entry 0 of each list is
	 * the "all" item keyed by the section key. Both fields stay null until the task's
	 * onPostExecute runs.
	 */
	ArrayList<ArrayList<KeyValuePair>> categoriesArray;
	ArrayList<KeyValuePair> sectionsArray;
	Button searchButton;
	Intent viewFeed;
	private SharedPreferences preferences;
	private ProgressDialog dialog;
	CharSequence dialogmessage;
	TextView title;
	ImageButton homeButton;
	BPCApplication application;
	
	/**
	 * ADULT, SERVER and SERVER_NAME are written by GetCategoriesTask.doInBackground from the
	 * default shared preferences and read when the search button is pressed.
	 */
	private Boolean ADULT = false;
	private String SERVER = "";
	private String SERVER_NAME = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // execute runs onPreExecute at once on this thread, so the progress dialog is shown before
        // the layout is set; the spinners are filled only later, in onPostExecute.
        new GetCategoriesTask().execute(new Void[0]);
        setContentView(R.layout.act_search);
        title = (TextView) findViewById(R.id.custom_title_text);
        title.setText(R.string.dashboard_search);
        homeButton = (ImageButton) findViewById(R.id.custom_title_button);
        homeButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// go home
				Intent gohome = new Intent(Search.this,Dashboard.class);
				startActivity(gohome);
			}
        });
        
        application = (BPCApplication)getApplicationContext();
        
        keywordText = (EditText) findViewById(R.id.text_search);
        sectionSpinner = (Spinner) findViewById(R.id.spinner_section);
        categorySpinner = (Spinner) findViewById(R.id.spinner_category);
        saveSearchCheckBox = (CheckBox) findViewById(R.id.checkBox_savesearch);
        searchButton = (Button) findViewById(R.id.button_search);
        
        // Only the section spinner gets the selection listener; the category spinner is just read
        // at search time.
        sectionSpinner.setOnItemSelectedListener(this);
        searchButton.setOnClickListener(this);
        
    }
    
    @Override
    protected void onDestroy()
    {
        // A dialog still up while the categories load goes with the screen.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }
    
    /**
     * Builds the section and category lists off the UI thread into its own lists and assigns them
     * to the activity fields in onPostExecute, which runs on the UI thread.
     */
    private class GetCategoriesTask extends AsyncTask<Void, Void, Void>
	{
		ArrayList<KeyValuePair> mysections = new ArrayList<KeyValuePair>();
		ArrayList<ArrayList<KeyValuePair>> mycategories = new ArrayList<ArrayList<KeyValuePair>>();
		/**
		 * Category keys per section, indexed like SECTIONS; null keys in a row are skipped when
		 * the lists are built.
		 */
		private String[][] CATEGORIES;
		private final String[] SECTIONS = Constants.SECTIONS;
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
			sectionsArray = mysections;
			categoriesArray = mycategories;
			setSectionsAdapter();
			setCategoriesAdapter();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute()
		{
            CharSequence dialogmessage = getString(R.string.loading_categories);
            dialog = ProgressDialog.show(Search.this, "", dialogmessage, true);
			// CATEGORIES must be filled before doInBackground indexes it, and onPreExecute always
			// runs before doInBackground.
			populateCategories();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			preferences = PreferenceManager.getDefaultSharedPreferences(Search.this);
			ADULT = preferences.getBoolean(Constants.PREFS_AGE, false);
            SERVER = preferences.getString(Constants.PREFS_SERVER,Constants.DEFAULT_SERVER);
            SERVER_NAME = preferences.getString(Constants.PREFS_LOCATION, "dallas, tx");
			// Resource ids in the same order as SECTIONS, so index i picks the display names for
			// CATEGORIES[i]; each names array must be at least as long as its key row.
			final int[] CATEGORYARRAYRESOURCEID = {
					R.array.categories_places,
					R.array.categories_community,
					R.array.categories_buyselltrade,
					R.array.categories_automotive,
					R.array.categories_musician,
					R.array.categories_rentals,
					R.array.categories_realestate,
					R.array.categories_employment,
					R.array.categories_personals,
					R.array.categories_adult,
					R.array.categories_services
			};
			String[] sectionnames = getResources().getStringArray(R.array.sections);
			for (int i = 0; i < SECTIONS.length; i++)
			{
				// A skipped section leaves no gap, so list positions can differ from i: if one
				// earlier section is skipped, SECTIONS[3] ends up at position 2. mysections and
				// mycategories still stay parallel to each other.
				if( !ADULT && (( SECTIONS[i].contains("adult") || (SECTIONS[i].contains("personals")))))
				{
					// adult sections are skipped unless the age disclaimer was accepted
				}
				else
				{
					String sectionNumber = SECTIONS[i];
					if(sectionNumber != null)
					{
						String[] categorynames = getResources().getStringArray(CATEGORYARRAYRESOURCEID[i]);
						KeyValuePair section = new KeyValuePair();
						section.Key = sectionNumber;
						section.Value = sectionnames[i];
						mysections.add(section);
						mycategories.add(new ArrayList<KeyValuePair>());
						// Every category list starts with an "all" entry that reuses the section
						// key, e.g. a section named places gets "all places"; choosing it searches
						// the whole section.
						KeyValuePair s_category = new KeyValuePair();
						s_category.Key = section.Key;
						s_category.Value = "all " + section.Value;
						mycategories.get(mycategories.size() - 1).add(s_category);
						for (int j = 0; j < CATEGORIES[i].length; j++)
						{
							String categoryNumber = CATEGORIES[i][j];
							if(categoryNumber != null)
							{
								KeyValuePair categorykvp = new KeyValuePair();
								categorykvp.Key = categoryNumber;
								categorykvp.Value = categorynames[j];
								mycategories.get(mycategories.size() - 1).add(categorykvp);
							}
						}
					}
				}
			}
			return null;
		}
		
		private void populateCategories()
		{
			CATEGORIES = new String[SECTIONS.length][];
			CATEGORIES[0] = Constants.CAT_PLACES;
			CATEGORIES[1] = Constants.CAT_COMMUNITY;
			CATEGORIES[2] = Constants.CAT_BUYSELLTRADE;
			CATEGORIES[3] = Constants.CAT_AUTOMOTIVE;
			CATEGORIES[4] = Constants.CAT_MUSICIAN;
			CATEGORIES[5] = Constants.CAT_RENTALS;
			CATEGORIES[6] = Constants.CAT_REALESTATE;
			CATEGORIES[7] = Constants.CAT_EMPLOYMENT;
			CATEGORIES[8] = Constants.CAT_PERSONALS;
			CATEGORIES[9] = Constants.CAT_ADULT;
			CATEGORIES[10] = Constants.CAT_SERVICES;
		}
	}

    private void setSectionsAdapter()
    {
    	// At least one section must have been loaded, or get(0) throws. When the first section's
    	// name contains "places" the spinner starts on position 2, otherwise on position 1.
    	int sectionPosition = (sectionsArray.get(0).Value.contains("places")) ? 2 : 1;
    	ArrayAdapter<KeyValuePair> sectionsAdapter = new ArrayAdapter<KeyValuePair>(this, R.layout.itm_spinner, sectionsArray);
		sectionSpinner.setAdapter(sectionsAdapter);
		sectionSpinner.setSelection(sectionPosition);
    }
    
    private void setCategoriesAdapter()
    {
    	// The section spinner's position indexes categoriesArray directly, which works because
    	// both lists were built in the same order.
    	int index = sectionSpinner.getSelectedItemPosition();
    	ArrayAdapter<KeyValuePair> categoriesAdapter = new ArrayAdapter<KeyValuePair>(this, R.layout.itm_spinner, categoriesArray.get(index));
    	categorySpinner.setAdapter(categoriesAdapter);
    }
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Setting a new category adapter puts the category spinner back on its first entry, the
		// "all" item.
		switch(parent.getId())
		{
			case R.id.spinner_section:
				setCategoriesAdapter();
				break;
		}
		
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	@Override
	public void onClick(View v)
	{
		// Both positions index the lists built by GetCategoriesTask, so a search requires that
		// task to have finished.
		int sectionindex = sectionSpinner.getSelectedItemPosition();
		int categoryindex = categorySpinner.getSelectedItemPosition();
		String url = SERVER;
		String sectionurl = sectionsArray.get(sectionindex).Key;
		String category = categoriesArray.get(sectionindex).get(categoryindex).Value;
		String categoryurl = categoriesArray.get(sectionindex).get(categoryindex).Key;
		// keywords (lower-cased, trimmed) feeds the titles and the saved feed. The URL gets the
		// text as typed, encoded: " Red Car " gives keywords "red car" but keyword=%20Red%20Car%20.
		String keywords = keywordText.getText().toString().toLowerCase().trim();
		
		// Position 0 is the "all" entry, so the section key is used; otherwise the category key.
		// E.g. server S, category key K and text "red car" give S + K + the full-view and keyword
		// components + red%20car.
		if (categoryindex == 0) url += sectionurl;
		else url += categoryurl;
		url += Constants.BP_FULL_VIEW_URL_COMPONENT + Constants.BP_KEYWORD_COMPONENT + Uri.encode(keywordText.getText().toString());
		// The saved feed gets a breadcrumb title such as SERVER_NAME > all places > red car, while
		// the viewer below is titled with the keywords alone.
		String title = SERVER_NAME + " > " + category + " > " + keywords;

		// Saving runs in AddNewFeedIntentService and does not hold up the search; the viewer opens
		// whether or not the box is checked.
		if (saveSearchCheckBox.isChecked())
		{
			Intent saveFeed = new Intent(getApplicationContext(), AddNewFeedIntentService.class);
			saveFeed.putExtra("url", url);
			saveFeed.putExtra("keywords", keywords);
			saveFeed.putExtra("title", title);
			startService(saveFeed);
		}

		// viewFeed is kept in a field but built anew on each click.
		viewFeed = new Intent(getApplicationContext(), PostViewFragmentActivity.class);
		viewFeed.putExtra("mode",Constants.MODE_SEARCH);
		viewFeed.putExtra("url", url);
		viewFeed.putExtra("title", keywords);
		startActivity(viewFeed);
	}
}
