/*
 * Tests the tab screen that the splash opens: its four tabs, which tab starts as current, the
 * changelog dialog shown only once, and the options menu whose items follow the signed-in user.
 * The menu helper runs the activity's create and prepare callbacks on a fresh Menu, as the system
 * would before showing it, so each call reflects the preferences at that moment. Results from the
 * login screen are delivered through the Robolectric shadow, which also records the activities the
 * menu starts.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.TabShadows;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.defines.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The tab screen and its menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Tabs.class, TabShadows.Group.class, TabShadows.Host.class, TabShadows.Spec.class,
		TabShadows.Sandbox.class })
public class TabsTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	// The Robolectric shadow exposes the next started intent and lets a result be delivered back
	// to the activity.
	private static ShadowActivity shadow(TabsActivity tabs) {
		return Shadow.extract(tabs);
	}

	private static Menu menu(TabsActivity tabs) {
		// The PopupMenu only supplies an empty Menu bound to this context; it is never shown.
		Menu menu = new PopupMenu(tabs, tabs.getTabHost()).getMenu();
		tabs.onCreateOptionsMenu(menu);
		tabs.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void fourRealTabsStartOnTheChosenOneWithTheChangelogOnce() {
		// A defaulthome of "2" should open the second tab, tagged "sites".
		prefs.edit().putString("defaulthome", "2").commit();
		TabsActivity tabs = Launcher.tabs(Launcher.splash());

		String[] labels = { "Du jour", "Sites", "Favoris", "Classement" };
		for (int i = 0; i < labels.length; i++)
			assertEquals(labels[i], ((TextView) tabs.getTabHost().getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsText)).getText());
		assertEquals("sites", tabs.getTabHost().getCurrentTabTag());
		assertTrue(tabs.getLocalActivityManager().getCurrentActivity() instanceof SitesActivity);

		AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changelog.isShowing());
		// The changelog title carries the version name, "1.0" here.
		assertEquals(tabs.getString(R.string.dialog_changelog_title, "1.0"), shadowOf(changelog).getTitle());
		// After the reset, building a second TabsActivity shows no dialog, so the changelog is not
		// shown again on a later launch.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(TabsActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void theMenuFollowsTheUserAndLogsOut() {
		TabsActivity tabs = Launcher.tabs(Launcher.splash());
		// When signed out, login and register are visible, while logout and the eye are hidden.
		Menu menu = menu(tabs);
		assertTrue(menu.findItem(R.id.main_menu_login).isVisible());
		assertTrue(menu.findItem(R.id.main_menu_register).isVisible());
		assertFalse(menu.findItem(R.id.main_menu_logout).isVisible());
		assertFalse(menu.findItem(R.id.main_menu_eye).isVisible());

		tabs.onOptionsItemSelected(menu.findItem(R.id.main_menu_login));
		Intent login = shadow(tabs).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Stores a user as a login would, then returns result code 1 to the tabs; a rebuilt menu
		// then shows logout instead of login.
		prefs.edit().putString("user", "{\"id\":1,\"username\":\"lea\",\"key\":\"k\",\"favoris\":[]}").commit();
		shadow(tabs).receiveResult(login, 1, null);
		menu = menu(tabs);
		assertTrue(menu.findItem(R.id.main_menu_logout).isVisible());
		assertFalse(menu.findItem(R.id.main_menu_login).isVisible());

		tabs.onOptionsItemSelected(menu.findItem(R.id.main_menu_logout));
		// Logging out shows a toast and empties the stored user.
		assertEquals(tabs.getString(R.string.toast_disconected), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs.getString("user", ""));

		tabs.onOptionsItemSelected(menu.findItem(R.id.main_menu_preference));
		assertEquals(Preferences.class.getName(), shadow(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theEyeShowsTheImagesSeenSinceTheLastVisitAgain() {
		// With viewed images hidden and the last visit set to now, the home gallery is expected to
		// come up empty, which the wait below checks.
		prefs.edit().putBoolean(Data.PREFS_NAME_hideviewedimages, true).putLong("lastvisit", System.currentTimeMillis())
				.commit();
		TabsActivity tabs = Launcher.tabs(Launcher.splash());
		HomeActivity home = (HomeActivity) tabs.getLocalActivityManager().getCurrentActivity();
		TextView none = (TextView) home.findViewById(R.id.home_no_picture_found);
		Wait.until(() -> none.getVisibility() == TextView.VISIBLE);

		Menu menu = menu(tabs);
		assertTrue(menu.findItem(R.id.main_menu_eye).isVisible());
		tabs.onOptionsItemSelected(menu.findItem(R.id.main_menu_eye));
		GridView grid = (GridView) home.findViewById(R.id.gallery_grid);
		// The eye brings back all seven images of the day. Idling the main looper lets the
		// empty-state text be hidden before it is checked.
		Wait.until(() -> grid.getCount() == 7);
		ShadowLooper.idleMainLooper();
		assertEquals(TextView.GONE, none.getVisibility());
	}
}
