/*
 * Drives the launcher's splash under Robolectric with the tab shadows and checks what it leaves in
 * the default shared preferences. Each test seeds the preferences first and then launches through
 * Launcher, so the seeded values are what the splash reads. The last test stops the stub API and
 * restarts it in a finally block, so later tests find it running.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import fr.talmelix.bonjour.ApiStub;
import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.TabShadows;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.defines.Data;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The launcher's splash fetches or reuses the sites, re-checks the stored user, writes the
 * defaults and opens the tab screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Tabs.class, TabShadows.Group.class, TabShadows.Host.class, TabShadows.Spec.class,
		TabShadows.Sandbox.class })
public class StartTest {

	// These are the default preferences the app itself reads and writes, so seeding them before
	// launch and reading them after captures the splash's effect.
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Test
	public void startFetchesSitesForgetsABadUserAndOpensTheTabs() throws Exception {
		// A stored user with the key "forged"; the assertions below expect the splash to have
		// replaced it with an empty string.
		prefs.edit().putString("user", "{\"id\":1,\"username\":\"lea\",\"key\":\"forged\",\"favoris\":[]}").commit();

		TabsActivity tabs = Launcher.tabs(Launcher.splash());

		// The stub serves five sites, and all five are stored and listed for display in id order.
		assertEquals(5, new JSONArray(prefs.getString("siteslist", "")).length());
		assertEquals("[1,2,3,4,5]", prefs.getString("siteslistdisplay", ""));
		assertEquals(1, prefs.getInt(Data.PREFS_NAME_lastupdatesiteversioncode, 0));
		assertEquals("1", prefs.getString("defaulthome", ""));
		assertEquals("5", prefs.getString("timediaporama", ""));
		assertEquals(Data.PREFS_widgetdefaultsort, prefs.getString("widget_sort", ""));
		assertEquals("", prefs.getString("user", null));
		// Four tabs, matching the four labels that TabsTest checks.
		assertEquals(4, tabs.getTabHost().getTabWidget().getTabCount());
	}

	@Test
	public void aFreshCachedListIsReused() {
		String cached = "[{\"id\":9,\"titre\":\"En cache\"}]";
		// A list stamped with the current time and version code 1 counts as fresh, so the splash
		// finishes without replacing it.
		prefs.edit().putString("siteslist", cached).putLong("siteslastupdate", System.currentTimeMillis())
				.putInt(Data.PREFS_NAME_lastupdatesiteversioncode, 1).commit();

		Activity splash = Launcher.splash();

		assertEquals(true, splash.isFinishing());
		assertEquals(cached, prefs.getString("siteslist", ""));
	}

	@Test
	public void withTheApiUnreachableTheSplashTellsSo() {
		ApiStub.stop();
		try {
			Activity splash = Launcher.launch();
			TextView text = (TextView) splash.findViewById(R.id.splash_loading_text);
			// The failure is reported asynchronously, hence the wait of up to 15000 ms; the splash
			// stays open and nothing is cached.
			Wait.until(() -> text.getText().toString().equals(splash.getString(R.string.splash_load_error)), 15000);
			assertFalse(splash.isFinishing());
			assertNull(prefs.getString("siteslist", null));
		} finally {
			ApiStub.start();
		}
	}
}
