/*
 * Opens the tab screen with sites 1, 3, 4 and 5 chosen, switches to the "sites" tab and checks its
 * ListView. Only 1, 3 and 4 are listed. Each row shows its async image view with the plain one
 * gone, and each icon finishes loading. A tap starts GalleryActivity with the tapped Site.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.TabShadows;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.models.Site;

import greendroid.widget.AsyncImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Sites tab lists the chosen sites that are not adult, with their icons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.Tabs.class, TabShadows.Group.class, TabShadows.Host.class, TabShadows.Spec.class,
		TabShadows.Sandbox.class })
public class SitesTest {

	@Test
	public void chosenSitesWithoutAdultOnesAndATapOpensTheGallery() {
		TabsActivity tabs = Launcher.tabs(1, 3, 4, 5);
		tabs.getTabHost().setCurrentTabByTag("sites");
		SitesActivity sites = (SitesActivity) tabs.getLocalActivityManager().getCurrentActivity();
		ListView list = (ListView) sites.findViewById(R.id.view_sites_listview);

		int[] ids = { 1, 3, 4 };
		assertEquals(ids.length, list.getCount());
		for (int i = 0; i < ids.length; i++)
			assertEquals(ids[i], ((Site) list.getItemAtPosition(i)).getId());

		// Rows exist only once the list is laid out, so the child count is polled before any row
		// is read.
		Wait.until(() -> list.getChildCount() == ids.length);
		for (int i = 0; i < ids.length; i++) {
			// The lambda below can capture only an effectively final local, hence this copy of i.
			int position = i;
			View row = list.getChildAt(i);
			assertEquals(View.VISIBLE, row.findViewById(R.id.site_img_async).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.site_img).getVisibility());
			Wait.until(() -> ((AsyncImageView) list.getChildAt(position).findViewById(R.id.site_img_async)).getDrawable() != null);
		}

		// Position 1 holds site 3, which the started intent must carry.
		list.performItemClick(null, 1, 0);
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(3, ((Site) gallery.getParcelableExtra("site")).getId());
	}
}
