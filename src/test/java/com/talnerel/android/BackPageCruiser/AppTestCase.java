package com.talnerel.android.BackPageCruiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import classifieds.SiteServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the app as Android starts it, the site's replacement on loopback with a
 * copy of the sample data, waiting for background work as a user would, and running the services
 * that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected BPCApplication app;
	protected SiteServer site;
	protected File data;

	@Before
	public void setUpApp() {
		app = (BPCApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopSite() {
		if (site != null)
			site.stop();
	}

	/** Starts the site on a free port and points the app's location at it. */
	protected void startSite() throws Exception {
		data = File.createTempFile("posts", ".txt");
		data.deleteOnExit();
		Files.copy(Paths.get("stubs/site/classifieds/sample-posts.txt"), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		site = SiteServer.start(data, 0);
		prefs().edit().putString("locationServer", site.getBaseUrl()).commit();
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while background tasks finish. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			Thread.sleep(10);
		}
	}

	/** Starts the Dashboard and taps its grid entry at that position. */
	protected static void tapDashboard(int position) {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		GridView grid = dashboard.findViewById(R.id.gdv_dashboard);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens, as Android would, the activity that the app started last. */
	protected <T extends Activity> ActivityController<T> next(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Runs a service for an intent the app started, as Android would. */
	@SuppressWarnings("unchecked")
	protected static void run(Intent intent) throws Exception {
		Class<?> service = Class.forName(intent.getComponent().getClassName());
		if (IntentService.class.isAssignableFrom(service))
			Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
		else
			Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1);
		idle();
	}

	/** Runs each service the app has started, until none is left. */
	protected void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			run(intent);
	}
}
