/*
 * Opens the Preferences activity directly, after Launcher.freshProcess has reset the app's
 * singletons. Its preferences are driven either by setting a CheckBoxPreference or through click,
 * which finds the row in the PreferenceScreen's root adapter and taps it. Values are checked in
 * the default SharedPreferences that the field holds, the store the screen writes to.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.utils.FileCache;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void freshProcess() {
		// The singletons are reset so that theCacheShowsItsSizeAndEmpties prepares FileCache for
		// this test's application rather than reusing an earlier instance.
		Launcher.freshProcess();
	}

	private static Preferences open() {
		return Robolectric.setupActivity(Preferences.class);
	}

	/**
	 * Passes the preference's row position to onItemClick, as a tap would. A preference that is
	 * not in the adapter is never clicked. Idling the looper then runs what the click posted.
	 */
	private static void click(Preferences settings, Preference preference) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (screen.getRootAdapter().getItem(i) == preference)
				screen.onItemClick(null, null, i, 0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theAdultChoiceIsForAdultAccountsAndAsksFirst() {
		// sitesadultrequired set to true makes the sitesadultshow box appear. Without it, as in
		// the next test, findPreference returns null.
		prefs.edit().putBoolean("sitesadultrequired", true).commit();
		Preferences settings = open();
		CheckBoxPreference adult = (CheckBoxPreference) settings.findPreference("sitesadultshow");
		// Ticking the box asks for confirmation first. The negative button must leave the box and
		// the stored value false, and the positive button stores true.
		adult.setChecked(true);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.dialog_adult_titre), shadowOf(confirm).getTitle());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(adult.isChecked());
		assertFalse(prefs.getBoolean("sitesadultshow", true));

		adult.setChecked(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(prefs.getBoolean("sitesadultshow", false));
	}

	@Test
	public void versionChoicesAndTheSiteSelection() {
		Preferences settings = open();
		assertNull(settings.findPreference("sitesadultshow"));
		// The summary carries the version, defaulthome offers the values "1" and "2", and
		// timediaporama defaults to "5".
		assertEquals("Version 1.0", settings.findPreference("prefsversion").getSummary());
		assertArrayEquals(new CharSequence[] { "1", "2" }, ((ListPreference) settings.findPreference("defaulthome")).getEntryValues());
		assertEquals("5", ((ListPreference) settings.findPreference("timediaporama")).getValue());
		for (String key : new String[] { "prefs_option_agressive_fetch", Data.PREFS_NAME_hideviewedimages }) {
			CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(key);
			// One click must store true under each key, so each box starts unchecked.
			click(settings, box);
			assertTrue(key, prefs.getBoolean(key, false));
		}

		// The site-selection entry starts SitesSelectedActivity.
		click(settings, settings.findPreference("siteslistdisplay_choice"));
		assertEquals(SitesSelectedActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCacheShowsItsSizeAndEmpties() throws Exception {
		// prepare creates the FileCache instance, and getFile maps the URL to a cache file. The
		// 3072 bytes written to it show as "3 KB", since 3072 / 1024 = 3.
		FileCache.prepare(RuntimeEnvironment.getApplication());
		File cached = FileCache.getInstance().getFile("http://127.0.0.1/img/1.png");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[3072]);
		}
		Preferences settings = open();
		Preference cache = settings.findPreference("prefs_cache_clear");
		// The summary is polled until it reads the formatted "3 KB" text.
		Wait.until(() -> settings.getString(R.string.preferences_cache_clear_text, "3 KB").equals(String.valueOf(cache.getSummary())));

		click(settings, cache);
		// Clearing disables the preference. The summary then reads "0 KB" and the file is gone.
		Wait.until(() -> !cache.isEnabled());
		assertEquals(settings.getString(R.string.preferences_cache_clear_text, "0 KB"), cache.getSummary());
		assertFalse(cached.exists());
	}
}
