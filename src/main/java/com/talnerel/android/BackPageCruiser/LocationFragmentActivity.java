/*
 * Hosts a three-step location picker made of an action bar fragment and one LocationListFragment
 * at a time, starting with the country list. Each selection calls back onLocationItemSelected with
 * the next level. Levels 1 and 2 replace the list fragment with states or cities and retitle the
 * bar, level 3 finishes with RESULT_OK, and any other value opens Preferences. setActionBarTitle
 * uses actionbar, so onCreate creates that fragment before the first title call.
 */
package com.talnerel.android.BackPageCruiser;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class LocationFragmentActivity extends FragmentActivity implements LocationListFragment.LocationListFragmentListener {

	LocationListFragment loclist;
	ActionBarFragment actionbar;
	SharedPreferences prefs;
	String actionbartitle = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fract_location);
		
		//fragment page setup here
        actionbar = new ActionBarFragment();
        loclist = new LocationListFragment();
        
        getSupportFragmentManager().beginTransaction().replace(R.id.custom_title_bar, actionbar).commit();
        
        //open the first location list (countries)
        Bundle args = new Bundle();
        args.putInt("locationtype", 0);
        args.putString("locationname", "");
        loclist.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.loc_list_fragment, loclist).commit();
        
    	setActionBarTitle(R.string.select_country);
	}
	
	/**
	 * Joins the location title text, a space and the given prompt, e.g. the country prompt on
	 * first open, and passes the result to the action bar fragment.
	 */
	private void setActionBarTitle(int stringRes){
		actionbartitle = getString(R.string.location_title);
		actionbartitle = actionbartitle + " ";
		actionbartitle = actionbartitle + getString(stringRes);
		actionbar.setTitleText(actionbartitle);
	}

	@Override
	public void onLocationItemSelected(int locationtype, String locationname) {
		Bundle args = new Bundle();
        args.putInt("locationtype", locationtype);
        args.putString("locationname", locationname);
        LocationListFragment newlist;
        // The locationtype here is already the next level, computed by the fragment as its own
        // level plus one, so a tap on a country arrives as 1 with that country's Key as
        // locationname.
        switch(locationtype){
        case 1: //load the state list
        	newlist = new LocationListFragment();
        	newlist.setArguments(args);
        	getSupportFragmentManager().beginTransaction().replace(R.id.loc_list_fragment, newlist).commit();
        	setActionBarTitle(R.string.select_state);
        	break;
        case 2: //load the city list
        	newlist = new LocationListFragment();
        	newlist.setArguments(args);
        	getSupportFragmentManager().beginTransaction().replace(R.id.loc_list_fragment, newlist).commit();
        	setActionBarTitle(R.string.select_city);
        	break;
        // City level: the fragment has already saved the chosen server to shared preferences
        // before calling back, so the caller can read it once this activity returns.
        case 3: //done
        	setResult(RESULT_OK);
        	finish();
        	break;
        default: //open the preferences
        	Intent go = new Intent(this, Preferences.class);
	        startActivity(go);
	        break;
        }
        
	}
	
}
