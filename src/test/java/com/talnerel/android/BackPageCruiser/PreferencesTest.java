/*
 * Drives the location choice end to end under Robolectric. The dashboard's bottom view starts the
 * preferences screen, and that screen's first row starts the location picker for a result. The
 * picker's list is then clicked from country to state to city. After the city is picked, the test
 * checks the stored preferences and hands the result back to the preferences screen. It then
 * pauses and resumes the dashboard so the dashboard shows the new location in its bottom line.
 */
package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Dashboard's bottom line -> Preferences -> location -> country -> state -> city.
 */
public class PreferencesTest extends AppTestCase {

	/**
	 * Reads each adapter row's toString in order, so a whole screen of rows compares as one string
	 * such as "[United States, Canada, United Kingdom]".
	 */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getItem(i).toString());
		return rows;
	}

	private static void click(ListView list, String row) {
		// indexOf gives -1 for a missing row, so the assert fails with the wanted text as its
		// message instead of clicking a wrong position.
		int position = rows(list).indexOf(row);
		assertTrue(row, position >= 0);
		// Builds the row's view from the adapter and passes the position as both position and id,
		// as a real tap on that row would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Idles so the work the click queues is done before the caller reads the list again.
		idle();
	}

	/**
	 * Looks the list up anew on every call rather than keeping one view, because the picker may
	 * change what it shows after each click.
	 */
	private static ListView locationList(LocationFragmentActivity picker) {
		return ((ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.loc_list_fragment)).getListView();
	}

	@Test
	public void cityChosenInLocationPickerIsSavedAndShown() throws Exception {
		// setup() takes the dashboard through create, start and resume, so its views exist before
		// the click.
		ActivityController<Dashboard> dashboard = Robolectric.buildActivity(Dashboard.class).setup();
		dashboard.get().findViewById(R.id.dashboard_bottom).performClick();
		// The click only records the started intent, so the preferences activity is built from
		// that intent here.
		Intent open = shadowOf(dashboard.get()).getNextStartedActivity();
		Preferences preferences = Robolectric.buildActivity(Preferences.class, open).setup().get();
		// A missing preference fails with its key as the message.
		for (String key : new String[] { "locationName", "ageDisclaimer", "highResPreviews", "feedsOnlineOnly" })
			assertNotNull(key, preferences.findPreference(key));

		ListView screen = preferences.findViewById(android.R.id.list);
		// Row 0 of the preference list is expected to open the location picker, and it is started
		// for a result.
		screen.performItemClick(screen.getAdapter().getView(0, null, screen), 0, 0);
		Intent pick = shadowOf(preferences).getNextStartedActivityForResult().intent;
		ActivityController<LocationFragmentActivity> controller = Robolectric.buildActivity(LocationFragmentActivity.class, pick).setup();
		LocationFragmentActivity picker = controller.get();

		assertEquals("[United States, Canada, United Kingdom]", rows(locationList(picker)).toString());
		click(locationList(picker), "United States");
		assertEquals("[California, New York, Texas]", rows(locationList(picker)).toString());
		click(locationList(picker), "Texas");
		assertEquals("[austin, tx, dallas, tx, houston, tx]", rows(locationList(picker)).toString());
		click(locationList(picker), "houston, tx");

		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The null and 0 defaults make a value that was never stored fail these checks.
		assertEquals("http://houston.backpage.com/", prefs().getString("locationServer", null));
		assertEquals("houston, tx", prefs().getString("locationName", null));
		assertEquals(1, prefs().getInt("serverRegion", 0));

		// Hands the picker's result back to the preferences screen as onActivityResult, which must
		// refresh the location row's summary.
		shadowOf(preferences).receiveResult(pick, Activity.RESULT_OK, null);
		assertEquals("houston, tx", preferences.findPreference("locationName").getSummary());
		// Pausing and resuming makes the dashboard redraw its bottom line from the saved location.
		dashboard.pause().resume();
		assertEquals("Preferences & location: houston, tx", ((TextView) dashboard.get().findViewById(R.id.location)).getText().toString());
	}
}
