/*
 * Runs the splash to completion, stores "[1,3]" as the chosen sites and opens
 * SitesSelectedActivity, whose ListView ticks the stored ids. OK saves the ticked ids back in the
 * same bracketed form, and cancel must leave the stored value as it was.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.ListView;

import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Choosing the sites that the screens show.
 */
@RunWith(RobolectricTestRunner.class)
public class SitesSelectedTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void start() {
		Wait.until(Launcher.splash()::isFinishing);
		prefs.edit().putString("siteslistdisplay", "[1,3]").commit();
	}

	@Test
	public void tickedSitesAreSavedOnOk() {
		SitesSelectedActivity selection = Robolectric.setupActivity(SitesSelectedActivity.class);
		ListView list = selection.getListView();
		// The four non-adult sites fill positions 0 to 3 as ids 1 to 4, so "[1,3]" ticks positions
		// 0 and 2.
		assertEquals(4, list.getCount());
		assertTrue(list.isItemChecked(0));
		assertFalse(list.isItemChecked(1));
		assertTrue(list.isItemChecked(2));

		// Clicking position 0 unticks site 1 and clicking position 1 ticks site 2. OK then saves
		// "[2,3]" in list order.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 0);
		selection.findViewById(R.id.sites_selected_button_submit).performClick();
		assertTrue(selection.isFinishing());
		assertEquals("[2,3]", prefs.getString("siteslistdisplay", ""));
	}

	@Test
	public void adultSitesOnlyWhenShownAndCancelSavesNothing() {
		prefs.edit().putBoolean("sitesadultshow", true).commit();
		SitesSelectedActivity selection = Robolectric.setupActivity(SitesSelectedActivity.class);
		ListView list = selection.getListView();
		// With sitesadultshow true, a fifth row appears at position 4: the adult site, drawn in
		// sites_adult_color.
		assertEquals(5, list.getCount());
		CheckedTextView adult = (CheckedTextView) list.getAdapter().getView(4, null, list).findViewById(android.R.id.text1);
		assertEquals("Bonsoir Adulte", adult.getText().toString());
		assertEquals(selection.getResources().getColor(R.color.sites_adult_color), adult.getCurrentTextColor());

		// That site is ticked and then cancel is pressed, so "[1,3]" must stay stored.
		list.performItemClick(null, 4, 0);
		selection.findViewById(R.id.sites_selected_button_cancel).performClick();
		assertTrue(selection.isFinishing());
		assertEquals("[1,3]", prefs.getString("siteslistdisplay", ""));
	}
}
