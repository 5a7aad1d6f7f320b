/*
 * Shows the preference screen loaded from XML inside a layout with its own title text and home
 * button. The location preference opens a location picker for a result. Its summary shows the
 * stored location and is read again when the picker returns RESULT_OK. The home button starts the
 * dashboard activity.
 */
package com.talnerel.android.BackPageCruiser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.data.Constants;

public class Preferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	Preference location;
	TextView title;
	ImageButton homeButton;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setContentView(R.layout.act_preferences);       

		// findPreference is looked up after addPreferencesFromResource, because the preference
		// only exists once the XML has been inflated.
		location = findPreference(Constants.PREFS_LOCATION);
		location.setOnPreferenceClickListener(this);
		
		setPreferenceSummaries();
		
		// Set the Activity Title
    	title = (TextView)this.findViewById(R.id.custom_title_text);
    	title.setText(R.string.preferences_title);
    	
    	// Switch Back to Dashboard
    	homeButton = (ImageButton) this.findViewById(R.id.custom_title_button);
    	homeButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent gohome = new Intent(Preferences.this, Dashboard.class);
    			startActivity(gohome);
    			}        		
        });
    }
	
	private void setPreferenceSummaries() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String prefsValue = prefs.getString(Constants.PREFS_LOCATION, "");
		// An empty or absent stored location leaves the summary from the XML in place.
		if (!"".equals(prefsValue)) {
			location.setSummary(prefsValue);
		}
	}

	public boolean onPreferenceClick(Preference preference) {
		Intent i = new Intent(this, LocationFragmentActivity.class);
		preference.setIntent(i);
		startActivityForResult(i, 0);
		// Returning true marks the click as handled.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only RESULT_OK refreshes the summary; a cancelled picker leaves it as it was.
		switch (resultCode){
		case Activity.RESULT_OK:
			setPreferenceSummaries();
			break;
		}
	}
	
	
	
	
}
