/*
 * Starts the app as a launcher does. It resolves the package's launch intent, builds whatever
 * activity that intent names, and reads the dashboard grid's labels and the bottom line, printing
 * both for the README's start command. It then checks that the first run scheduled an hourly
 * repeating alarm, whose intent starts MasterService with servicemode 2 and purge set. Last, it
 * waits until both database files exist.
 */
package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.talnerel.android.BackPageCruiser.services.MasterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The app's start, and the README's start command: the manifest's application, then its launcher
 * activity, printing what the launcher screen shows.
 */
public class StartTest extends AppTestCase {

	@Test
	public void startShowsDashboardSetsAlarmAndCreatesDatabases() throws Exception {
		// The activity class comes from the manifest's launch intent, so the test follows
		// whichever launcher activity the manifest names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		GridView grid = launcher.findViewById(R.id.gdv_dashboard);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each cell's view is built from the adapter with no view to reuse, and its label text
			// is read.
			TextView label = grid.getAdapter().getView(i, null, grid).findViewById(R.id.dashboard_itm_textview);
			entries.add(label.getText().toString());
		}
		String location = ((TextView) launcher.findViewById(R.id.location)).getText().toString();
		// These printed lines are the start command's visible output.
		System.out.println("Launcher " + launcher.getClass().getSimpleName() + " shows " + entries);
		System.out.println("Bottom line: " + location);
		assertEquals(Arrays.asList("Browse", "Search", "Favorites", "Feeds"), entries);
		assertEquals("Preferences & location: dallas, tx", location);

		// the first run arms the hourly update with purge
		ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
		// The alarm's PendingIntent shadow gives back the intent it wraps, so its target and
		// extras can be checked.
		Intent update = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MasterService.class.getName(), update.getComponent().getClassName());
		assertEquals(2, update.getIntExtra("servicemode", 0));
		assertTrue(update.getBooleanExtra("purge", false));

		// The databases can appear after setup returns, so the test waits for both files rather
		// than checking once.
		waitFor(() -> app.getDatabasePath("BPC.db").exists() && app.getDatabasePath("APPDB.db").exists());
	}
}
