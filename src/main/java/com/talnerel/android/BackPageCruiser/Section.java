/*
 * Shows the sections and their categories as an expandable list and opens the feed viewer in
 * browse mode for a tapped category, under a banner ad. Its GetCategoriesTask builds the same
 * parallel section and category lists as the search screen, without the location preference, and
 * onPostExecute wraps them in BPSectionsAdapter. Groups map to sectionsArray and children to the
 * matching list in categoriesArray, whose first child is the "all" entry for the whole section.
 * ShowWaiting and StopWaiting manage a single progress dialog shared by the task and onPause, and
 * AdRefreshHandler is paused and resumed with the activity.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.KeyValuePair;

import java.util.ArrayList;

public class Section extends ExpandableListActivity implements OnChildClickListener
{
	private String SERVER = "";
	/**
	 * Set only in onPostExecute; browseCategory reads the tapped entries back through it.
	 */
	ExpandableListAdapter sectionsAdapter;
	ArrayList<KeyValuePair> sectionsArray;
	ArrayList<ArrayList<KeyValuePair>> categoriesArray;

	private Boolean ADULT = false;
	/**
	 * Category keys per entry of SECTIONS, filled by the task's populateCategories before
	 * doInBackground reads them.
	 */
	private String[][] CATEGORIES;
	private final String[] SECTIONS = Constants.SECTIONS;
	private ProgressDialog dialog;
	CharSequence dialogmessage;
	TextView title;
	ImageButton homeButton;
	
	BPCApplication application;
	AdRefreshHandler refresh;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_section);
		title = (TextView) findViewById(R.id.custom_title_text);
		title.setText(R.string.dashboard_browse);
		homeButton = (ImageButton) findViewById(R.id.custom_title_button);
        homeButton.setOnClickListener(new OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// go home
				Intent gohome = new Intent(Section.this,Dashboard.class);
				startActivity(gohome);
			}
        });
		getExpandableListView().setOnChildClickListener(this);
		// execute calls onPreExecute at once, so the dialog appears during onCreate; the list
		// stays empty until onPostExecute sets the adapter.
		new GetCategoriesTask().execute(new Void[0]);
		application = (BPCApplication)getApplicationContext();

        // The ad view gets its placement id from resources and a default request; AdRefreshHandler
        // wraps it so onPause and onResume can forward to it.
        MMSDK.initialize(Section.this);
        MMAdView adView = (MMAdView)findViewById(R.id.adView);
        refresh = new AdRefreshHandler(adView);
        adView.setApid(getString(R.string.mmedia_apid_banner));
        MMRequest request = new MMRequest();
        adView.setMMRequest(request);
		adView.setId(MMSDK.getDefaultAdId());
		adView.getAd();
	}

	@Override
	protected void onPause()
	{
		// Dismisses any loading dialog when leaving the screen; if the task finishes afterwards,
		// its StopWaiting call finds dialog null and does nothing.
		StopWaiting();
		super.onPause();
		if (refresh != null) refresh.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (refresh != null) refresh.onResume();
	}

	private class GetCategoriesTask extends AsyncTask<Void, Void, Void>
	{
		private SharedPreferences preferences;
		ArrayList<KeyValuePair> mysections = new ArrayList<KeyValuePair>();
		ArrayList<ArrayList<KeyValuePair>> mycategories = new ArrayList<ArrayList<KeyValuePair>>();

		@Override
		protected void onPostExecute(Void result)
		{
			// The lists are assigned before the adapter is built because the adapter reads
			// sectionsArray and categoriesArray from the activity on every call.
			StopWaiting();
			sectionsArray = mysections;
			categoriesArray = mycategories;
			sectionsAdapter = new BPSectionsAdapter(Section.this);
			setListAdapter(sectionsAdapter);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			ShowWaiting();
			// populateCategories must run before doInBackground indexes CATEGORIES, and
			// onPreExecute always precedes it on the UI thread.
			populateCategories();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			preferences = PreferenceManager.getDefaultSharedPreferences(Section.this);
			ADULT = preferences.getBoolean(Constants.PREFS_AGE, false);
			SERVER = preferences.getString(Constants.PREFS_SERVER,Constants.DEFAULT_SERVER);
			// Resource ids ordered like SECTIONS, so index i selects the display names for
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
				// Skipped sections leave no gap, so group positions in the adapter can differ from
				// i; the section and category lists stay parallel to each other.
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
						// Child 0 of each group is the "all" entry carrying the section key, e.g.
						// "all places" for a section named places.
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
			// Sized by SECTIONS but filled at eleven fixed indexes, so SECTIONS needs at least
			// eleven entries in this order or the assignments throw.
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

	/**
	 * Adapter over the activity's own sectionsArray and categoriesArray; it holds no copy, so it
	 * must be created only after both fields are set.
	 */
	public class BPSectionsAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater inflater;

		public BPSectionsAdapter(Context context)
		{
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return categoriesArray.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Child ids are group*100 + child, e.g. group 2 child 5 gives 205; they stay distinct
			// only while every group has fewer than 100 children, which the stable ids below rely
			// on.
			return groupPosition * 100 + childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return categoriesArray.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return sectionsArray.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return sectionsArray.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			View parentView;
			parentView = inflater.inflate(R.layout.itm_section, null);
			TextView tv = (TextView) parentView.findViewById(R.id.sectionView);
			tv.setText(((KeyValuePair) getGroup(groupPosition)).Value);
			return parentView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			View childView = convertView;
			// A recycled child row from the list is reused, and only its text is reset.
			if (childView == null)
			{
				childView = inflater.inflate(R.layout.itm_category, null);
			}
			TextView tv = (TextView) childView.findViewById(R.id.categoryView);
			tv.setText(((KeyValuePair) getChild(groupPosition, childPosition)).Value);
			return childView;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}

	}

	private void ShowWaiting()
	{
		// A new dialog is made only when none is showing, so repeated calls keep a single dialog;
		// being cancelable, back dismisses it while the task keeps running.
		if (dialog == null || !dialog.isShowing())
		{
			CharSequence dialogmessage = getString(R.string.loading_categories);
			dialog = ProgressDialog.show(this, "", dialogmessage, true);
			dialog.setCancelable(true);
		}
	}

	private void StopWaiting()
	{
		if (dialog != null)
		{
			// Any exception from isShowing or dismiss is swallowed, and in that case dialog keeps
			// its old reference.
			try
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
				dialog = null;
			}
			catch (Exception e) { /* Nothing to do */ }
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
	{
		browseCategory(groupPosition, childPosition);
		// Returning true marks the click as handled.
		return true;
	}

	private void browseCategory(int groupPosition, int childPosition)
	{
		Intent browseFeed = new Intent(getApplicationContext(), PostViewFragmentActivity.class);
		// Child 0 is the "all" entry, so the section key is appended; any other child appends its
		// category key. The viewer is titled with the category name, e.g. "all places" for child
		// 0.
		String url = SERVER;
		String section = ((KeyValuePair) sectionsAdapter.getGroup(groupPosition)).Value;
		String sectionurl = ((KeyValuePair) sectionsAdapter.getGroup(groupPosition)).Key;
		String category = ((KeyValuePair) sectionsAdapter.getChild(groupPosition, childPosition)).Value;
		String categoryurl = ((KeyValuePair) sectionsAdapter.getChild(groupPosition, childPosition)).Key;

		if (childPosition == 0) url += sectionurl;
		else url += categoryurl;
		browseFeed.putExtra("section", section);
		browseFeed.putExtra("category", category);
		browseFeed.putExtra("url", url);
		browseFeed.putExtra("mode", Constants.MODE_BROWSE);
		browseFeed.putExtra("title", category);
		startActivity(browseFeed);
	}

}
