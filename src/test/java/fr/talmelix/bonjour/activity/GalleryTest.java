/*
 * Opens GalleryActivity with a "site" Parcelable, a "favoris" flag or a "classement" flag, and
 * checks what its GridView loads from ApiStub. Counts and first ids come from the data ApiStub
 * starts with. They are polled with Wait because pages arrive while the main looper is idled.
 * Sorting goes through the action bar item and the items of an AlertDialog. Rotations use
 * ActivityController.recreate, and sign-in changes are shown to an open tab by pause and resume
 * after the "user" preference is written.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import fr.talmelix.bonjour.ApiStub;
import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A site's gallery, the favourites and the ranking.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Before
	public void start() {
		// Launcher.splash clears the app's singletons and starts ApiStub before the launcher
		// activity. Waiting until it is finishing means each test opens its gallery only after
		// that start.
		Wait.until(Launcher.splash()::isFinishing);
	}

	private static GalleryActivity open(Intent intent) {
		// setClass aims an intent that carries only extras at GalleryActivity, so callers pass
		// nothing but their extras.
		return Robolectric.buildActivity(GalleryActivity.class, intent.setClass(RuntimeEnvironment.getApplication(),
				GalleryActivity.class)).setup().get();
	}

	private static GridView grid(GalleryActivity gallery) {
		return (GridView) gallery.findViewById(R.id.gallery_grid);
	}

	private static int firstId(GridView grid) {
		return ((Image) grid.getItemAtPosition(0)).getId();
	}

	@Test
	public void aSiteGalleryAndANewSortFromTheFirstPage() {
		// With the starting data, the first site from fetchSites(false, false) has 8 images. The
		// title appends that count in brackets, and image 5 comes first in the default order.
		GalleryActivity gallery = open(new Intent().putExtra("site", Api.getInstance().fetchSites(false, false).get(0)));
		GridView grid = grid(gallery);
		Wait.until(() -> grid.getCount() == 8);
		assertEquals("Bonjour Paysage (8)", gallery.getTitle().toString());
		assertEquals(5, firstId(grid));

		gallery.findViewById(R.id.gd_action_bar_item).performClick();
		AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the sort dialog reorders the same 8 images so that image 25 comes first. Both
		// conditions are polled together.
		shadowOf(sort).clickOnItem(1);
		Wait.until(() -> grid.getCount() == 8 && firstId(grid) == 25);
	}

	@Test
	public void afterARotationANewSortStillOpensTheViewer() {
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("classement", true)).setup();
		Wait.until(() -> grid(controller.get()).getCount() == 26);
		// recreate destroys and rebuilds the activity as a rotation does. The sort and the tap
		// then act on the new instance, and the viewer must receive the image now at position 0.
		GalleryActivity gallery = controller.recreate().get();
		gallery.findViewById(R.id.gd_action_bar_item).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		GridView grid = grid(gallery);
		Wait.until(() -> grid.getCount() == 26);
		grid.performItemClick(null, 0, 0);
		Intent viewer = shadowOf(gallery).getNextStartedActivity();
		assertEquals(firstId(grid), ((Image) viewer.getParcelableExtra("image")).getId());
	}

	@Test
	public void favouritesNeedAUser() {
		// Signed out, the favourites view shows the not-connected message, has no action bar item
		// and has an empty grid.
		GalleryActivity signedOut = open(new Intent().putExtra("favoris", true));
		assertEquals(View.VISIBLE, signedOut.findViewById(R.id.gallery_user_not_connected).getVisibility());
		assertNull(signedOut.findViewById(R.id.gd_action_bar_item));
		assertEquals(0, grid(signedOut).getCount());

		// Storing Api's sign-in answer under "user" signs lea in, and a new favourites gallery
		// then loads her 2 favourites, with image 1 first.
		PreferenceManager.getDefaultSharedPreferences(signedOut).edit()
				.putString("user", Api.getInstance().checkUserLogin("lea@bonjour.test", "bonjour")).commit();
		GridView grid = grid(open(new Intent().putExtra("favoris", true)));
		Wait.until(() -> grid.getCount() == 2);
		assertEquals(1, firstId(grid));
	}

	@Test
	public void favouritesBeyondTheFirstPageAfterSigningInWithTheTabOpen() {
		ActivityController<GalleryActivity> tab = Robolectric.buildActivity(GalleryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("favoris", true)).setup();
		String login = Api.getInstance().checkUserLogin("lea@bonjour.test", "bonjour");
		User lea = new User(login);
		try {
			for (int id = 14; id <= 24; id++) // 10 more that she may see, 12 in all
				Api.getInstance().favorisAdd(id, lea.getUserId(), lea.getUserKey());
			PreferenceManager.getDefaultSharedPreferences(tab.get()).edit().putString("user", login).commit();
			// The user is stored while the tab is already open. Pause and resume must pick the
			// user up and load all 12 favourites, more than one page.
			tab.pause().resume();
			GridView grid = grid(tab.get());
			Wait.until(() -> grid.getCount() == 12);
		} finally {
			ApiStub.stop(); // the next start begins again from the seed
		}
	}

	@Test
	public void favouritesFollowTheAccountSignedInWithTheTabOpen() {
		// The user is stored before the tab is built, so its first load already shows lea's 2
		// favourites.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("user", Api.getInstance().checkUserLogin("lea@bonjour.test", "bonjour")).commit();
		ActivityController<GalleryActivity> tab = Robolectric.buildActivity(GalleryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class).putExtra("favoris", true)).setup();
		GridView grid = grid(tab.get());
		Wait.until(() -> grid.getCount() == 2);
		// Signing out and then signing in as max, each followed by pause and resume, must replace
		// lea's favourites with max's single one, image 2.
		prefs.edit().remove("user").commit();
		tab.pause().resume();
		prefs.edit().putString("user", Api.getInstance().checkUserLogin("max@bonjour.test", "salut")).commit();
		tab.pause().resume();
		Wait.until(() -> grid.getCount() == 1);
		assertEquals(2, firstId(grid));
	}

	@Test
	public void theRankingComesPageByPage() {
		// The ranking holds 26 images, titled gallery_classement_ab_title, with image 25 first.
		GalleryActivity ranking = open(new Intent().putExtra("classement", true));
		GridView grid = grid(ranking);
		Wait.until(() -> grid.getCount() == 26);
		assertEquals(ranking.getString(R.string.gallery_classement_ab_title), ranking.getTitle().toString());
		assertEquals(25, firstId(grid));
	}
}
