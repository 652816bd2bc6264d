/*
 * Runs the real tab screen through Launcher.tabs with sites 1 and 2 chosen, under the TabShadows
 * shadows, and takes the HomeActivity that the LocalActivityManager shows as its current tab. Each
 * test starts from a grid of 4 images for today. The date picker reached from the action bar item
 * switches to another day. Taps, long presses and viewer results are checked through the intents
 * the application records as started.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.TabShadows;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.Site;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The day's images of the chosen sites on the Home tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Tabs.class, TabShadows.Group.class, TabShadows.Host.class, TabShadows.Spec.class,
		TabShadows.Sandbox.class })
public class HomeTest {

	private HomeActivity home;
	private GridView grid;

	@Before
	public void openHome() {
		// Launcher.tabs stores "[1,2]" as siteslistdisplay, then runs the splash and the
		// TabsActivity it starts. The current local activity is the Home tab.
		home = (HomeActivity) Launcher.tabs(1, 2).getLocalActivityManager().getCurrentActivity();
		grid = (GridView) home.findViewById(R.id.gallery_grid);
		Wait.until(() -> grid.getCount() == 4);
	}

	private Image image(int position) {
		return (Image) grid.getItemAtPosition(position);
	}

	private static Intent nextStarted() {
		// Reads the next intent that any activity of the app started, from the application's
		// shadow.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Picks yesterday in the calendar and waits for its four images.
	 */
	private Calendar showYesterday() {
		home.findViewById(R.id.gd_action_bar_item).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Calendar.DATE is the day of the month and Calendar.MONTH is zero-based, as updateDate
		// expects.
		picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button applies the picked date. With the starting data, image 15 is first
		// among yesterday's 4 images.
		Wait.until(() -> grid.getCount() == 4 && image(0).getId() == 15);
		return yesterday;
	}

	@Test
	public void todaysImagesOfTheChosenSitesThenAnotherDay() {
		for (int i = 0; i < 4; i++)
			assertTrue(image(i).getIdSite() == 1 || image(i).getIdSite() == 2);
		// Image 6 comes first among today's images.
		assertEquals(6, image(0).getId());

		Calendar yesterday = showYesterday();
		for (int i = 0; i < 4; i++)
			assertTrue(image(i).getDate() < yesterday.getTimeInMillis() / 1000 + 86400);
	}

	@Test
	public void afterARotationAnotherDayStillOpensTheViewer() {
		// A HomeActivity is built alone, outside the tabs, and recreated as on a rotation. Picking
		// yesterday and tapping must then work on the new instance.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		Wait.until(() -> ((GridView) controller.get().findViewById(R.id.gallery_grid)).getCount() == 4);
		home = controller.recreate().get();
		grid = (GridView) home.findViewById(R.id.gallery_grid);
		showYesterday();
		grid.performItemClick(null, 0, 0);
		assertEquals(15, ((Image) nextStarted().getParcelableExtra("image")).getId());
	}

	@Test
	public void aLongPressOpensTheSiteGallery() {
		// The long-click listener is called directly, with position 1 and a null view. Item 1 of
		// the actions dialog opens the gallery of that image's site.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 0);
		AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(actions).clickOnItem(1);

		Intent gallery = nextStarted();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(image(1).getIdSite(), ((Site) gallery.getParcelableExtra("site")).getId());
	}

	@Test
	public void aTapOpensTheViewerWhoseResultsStepOrRate() {
		grid.performItemClick(null, 1, 0);
		Intent viewer = nextStarted();
		assertEquals(ViewImageActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(image(1).getId(), ((Image) viewer.getParcelableExtra("image")).getId());
		// "pos" and "count" tell the viewer where the tapped image sits in the 4-image grid.
		assertEquals(1, viewer.getIntExtra("pos", -1));
		assertEquals(4, viewer.getIntExtra("count", 0));

		// Result code 2 with "position" 1 starts the viewer on the image at position 2 and carries
		// infopanevisibility over.
		shadowOf(home).receiveResult(viewer, 2, new Intent().putExtra("position", 1).putExtra("infopanevisibility", 2));
		Intent next = nextStarted();
		assertEquals(image(2).getId(), ((Image) next.getParcelableExtra("image")).getId());
		assertEquals(2, next.getIntExtra("infopanevisibility", 0));

		// Result code 1 with "position" 2 starts the viewer one step back, at position 1.
		shadowOf(home).receiveResult(next, 1, new Intent().putExtra("position", 2));
		assertEquals(1, nextStarted().getIntExtra("pos", -1));

		// Result code 3 copies "notation" and "notes" into the image at "position". The looper is
		// idled so that main-thread work posted by the result runs before the test ends.
		shadowOf(home).receiveResult(viewer, 3, new Intent().putExtra("position", 3).putExtra("notation", 4).putExtra("notes", 9));
		assertEquals(4, image(3).getNote());
		assertEquals(9, image(3).getNotes());
		ShadowLooper.idleMainLooper();
	}
}
