/*
 * Runs as a Robolectric test in native graphics mode with the tab shadows installed. It moves from
 * the splash through Launcher to the tab screen, polling with Wait.until while the app loads data.
 * Each screen's content goes to standard output, and shot renders the activity's decor view into a
 * PNG.
 */
package fr.talmelix.bonjour;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import fr.talmelix.bonjour.activity.TabsActivity;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.Site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the host's part only. It starts the API stand-in and the app's
 * launcher activity, runs through the splash to the tab screen, prints what the screens show and
 * writes a screenshot of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { TabShadows.Tabs.class, TabShadows.Group.class, TabShadows.Host.class, TabShadows.Spec.class,
		TabShadows.Sandbox.class })
public class AppStart {

	@Test
	public void start() throws IOException {
		Launcher.nativeGraphics();
		Activity splash = Launcher.splash();
		System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.splash_loading_text)).getText());
		shot(splash, "1-splash");
		TabsActivity tabs = Launcher.tabs(splash);

		TabWidget widget = tabs.getTabHost().getTabWidget();
		for (int i = 0; i < widget.getTabCount(); i++)
			System.out.println("Tab: " + ((TextView) widget.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText());

		// The gallery lives in the tab's embedded activity from the LocalActivityManager, not in
		// the tabs activity itself.
		GridView grid = (GridView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.gallery_grid);
		// Images arrive asynchronously, so printing waits for at least one grid item.
		Wait.until(() -> grid.getCount() > 0);
		settle();
		System.out.println(tabs.getLocalActivityManager().getCurrentActivity().getTitle());
		for (int i = 0; i < grid.getCount(); i++) {
			Image image = (Image) grid.getItemAtPosition(i);
			System.out.println("  Image: " + image.getSite() + " - " + image.getTitre());
		}
		shot(tabs, "2-home");

		// Switching tab by its tag makes the sites activity current, and settle gives its list
		// time to fill.
		tabs.getTabHost().setCurrentTabByTag("sites");
		settle();
		ListView list = (ListView) tabs.getLocalActivityManager().getCurrentActivity().findViewById(R.id.view_sites_listview);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println("  Site: " + ((Site) list.getItemAtPosition(i)).getTitre());
		shot(tabs, "3-sites");
	}

	/**
	 * Lets the thumbnails and icons arrive.
	 */
	private static void settle() {
		long end = System.currentTimeMillis() + 1500;
		// A deadline condition gives Wait.until a fixed 1500 ms wait instead of a plain sleep.
		Wait.until(() -> System.currentTimeMillis() > end);
	}

	private static void shot(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// createBitmap throws IllegalArgumentException if the decor has not been laid out to a
		// nonzero size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
