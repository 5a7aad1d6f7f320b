/*
 * Shows one level of the location hierarchy from the APPDB database as a list: countries, the
 * states of a country, or the sites of a state, chosen by the locationtype and locationname
 * arguments. The host activity must implement LocationListFragmentListener, because onAttach casts
 * it to that interface. Each tap passes the next level and the item's Key to the host, and at the
 * city level the tap first writes the chosen Key and Value to shared preferences.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talnerel.android.BackPageCruiser.data.APPDB;
import com.talnerel.android.BackPageCruiser.data.Constants;
import com.talnerel.android.BackPageCruiser.objects.KeyValuePair;
import com.talnerel.android.BackPageCruiser.objects.Server;

import java.util.ArrayList;

public class LocationListFragment extends ListFragment {

	private int locationtype = 0; // 0 = country, 1 = state, 2 = city
	private String locationname = ""; //use this to populate city list from previously chosen state
	LocationListFragmentListener listViewFragmentListener;
	private APPDB db;
	private ArrayList<KeyValuePair> locationlist;
	private ArrayList<Server> serverList;
	SharedPreferences prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//get location name and type from arguments
		locationtype = getArguments().getInt("locationtype");
		locationname = getArguments().getString("locationname");
		
		View myView = inflater.inflate(R.layout.frg_locationlist, container, false);
		loadList();
		
		// Each row shows the KeyValuePair's toString text through the itm_spinner layout.
		setListAdapter(new ArrayAdapter<KeyValuePair>(getActivity(), R.layout.itm_spinner, locationlist));

		return myView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		db = new APPDB(activity);
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Throws ClassCastException here if the host activity does not implement the interface.
		listViewFragmentListener = (LocationListFragmentListener) activity;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// For example, a tap on a state (level 1) sends level 2 and the state's Key, which the
		// next fragment uses as stateCode. A tap on a city gives 3, which saves the preference
		// first.
		int newlocationtype = locationtype + 1;
		if(newlocationtype > 2){
			//save preference because we are at the last list which is the city list
			saveServerPreference(locationlist.get(position));
		}
		
		listViewFragmentListener.onLocationItemSelected(newlocationtype, locationlist.get(position).Key);
		
	}
	
	/**
	 * Stores the site's Key as the server and its Value as the location, and sets region to 1.
	 * commit writes synchronously, so the values are stored before the host finishes.
	 */
	private void saveServerPreference(KeyValuePair server)
    {
    	SharedPreferences.Editor editPrefs = prefs.edit();
    	editPrefs.putString(Constants.PREFS_SERVER, server.Key);
    	editPrefs.putString(Constants.PREFS_LOCATION, server.Value);
    	editPrefs.putInt(Constants.PREFS_REGION, 1);
    	editPrefs.commit();
    }
	
	private void loadList(){
		switch (locationtype){
		case 0: loadCountries();
				break;
		case 1:	loadStates(locationname); //locationname is country code
				break;
		case 2: loadCities(locationname); //locationname is state code
				break;
		default:
				break;
		}
	}
	private void loadCountries(){
		locationlist = new ArrayList<KeyValuePair>();
		db.open();
		Cursor countries = db.getCountries();
		if(countries != null){
			countries.moveToFirst();
			while(countries.isAfterLast() == false){
				// Column 0 of each row becomes the Key and column 1 the Value; states and cities
				// below follow the same layout.
				locationlist.add(new KeyValuePair(countries.getString(0), countries.getString(1)));
				countries.moveToNext();
			}
			countries.close();
			db.close();
		}
	}
	
	private void loadStates(String countryCode){
		locationlist = new ArrayList<KeyValuePair>();
		db.open();
		Cursor states = db.getStates(countryCode);
		states.moveToFirst();
		while(states.isAfterLast() == false){
			locationlist.add(new KeyValuePair(states.getString(0), states.getString(1)));
			states.moveToNext();
		}
		states.close();
		db.close();
	}

	private void loadCities(String stateCode){
		locationlist = new ArrayList<KeyValuePair>();
		serverList = new ArrayList<Server>();
		
		db.open();
		Cursor sites = db.getSites(stateCode);
		sites.moveToFirst();
		while(sites.isAfterLast() == false){
			// Builds a Server from columns 0 and 1 and integer column 2. serverList keeps these
			// Server objects, while locationlist holds only each server's kvp for display.
			Server s = new Server(sites.getString(0), sites.getString(1),sites.getInt(2));
			serverList.add(s);
			locationlist.add(s.kvp);
			sites.moveToNext();
		}
		sites.close();
		db.close();
	}
	
	//Container Activity must implement!
	public interface LocationListFragmentListener{
		/**
		 * locationtype is the next level to show (1 state, 2 city, 3 done); locationname is the
		 * Key of the tapped item.
		 */
		public void onLocationItemSelected(int locationtype, String locationname);
	}
}
