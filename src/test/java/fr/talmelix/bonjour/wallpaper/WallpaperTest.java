/*
 * Tests the live wallpaper service and its settings screen. Before each test the splash finishes
 * and the sites chosen for display are set to 3, 1 and 5, from which the service derives its own
 * site list. The engine helper gives each engine a surface and permission to draw, so the service
 * can fetch an image and scale it. One bitmap is held by the service and shared by its engines.
 * The settings test ticks sites in a multi-choice dialog and saves either the ticked ones or all
 * of them.
 */
package fr.talmelix.bonjour.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.activity.WallpaperConfigureActivity;
import fr.talmelix.bonjour.defines.Data;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sun.misc.Unsafe;

/**
 * The live wallpaper, with Robolectric playing the wallpaper picker.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	@Before
	public void start() {
		Wait.until(Launcher.splash()::isFinishing);
		// Display order 3, 1, 5, which the service reads when it is set up.
		prefs.edit().putString("siteslistdisplay", "[3,1,5]").commit();
	}

	/**
	 * Creates an engine with a surface to draw on, as the wallpaper picker does. Robolectric's
	 * framework can't build the system's engine wrapper (WallpaperManager fails to load), so a blank
	 * one, not a preview, stands for the picker's connection, and drawing is allowed by hand.
	 */
	private static WallpaperService.Engine engine(Wallpaper service) throws Exception {
		WallpaperService.Engine engine = service.onCreateEngine();
		// Unsafe's allocateInstance builds the wrapper object without running any constructor.
		Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object wrapper = ((Unsafe) unsafeField.get(null))
				.allocateInstance(Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
		Field connection = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
		connection.setAccessible(true);
		connection.set(engine, wrapper);
		Field drawing = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
		drawing.setAccessible(true);
		drawing.set(engine, true);
		// onCreate runs only after the connection and drawing fields are set, so the engine starts
		// with both in place.
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	@Test
	public void everyEngineShowsTheRandomImageOfTheChosenSites() throws Exception {
		Wallpaper service = Robolectric.setupService(Wallpaper.class);
		// From the display list [3,1,5] the service stores "3,1,", with a comma after each id, and
		// leaves 5 out.
		assertEquals("3,1,", prefs.getString(Data.PREFS_NAME_wallpapersites, ""));

		WallpaperService.Engine shown = engine(service);
		Wait.until(() -> service.GetBitmap() != null);
		// The fetched bitmap's width is 480 plus a whole multiple of 80, for example 480, 560 or
		// 640.
		assertEquals(0, (service.GetBitmap().getWidth() - 480) % 80);
		// A 300 × 700 surface makes the service rescale the shared bitmap to a height of 700.
		shown.onSurfaceChanged(shown.getSurfaceHolder(), PixelFormat.RGBA_8888, 300, 700);
		Bitmap scaled = service.GetBitmap();
		assertEquals(700, scaled.getHeight());

		// A second engine fetches an image too, which the first one draws scaled to its surface.
		engine(service);
		// The second engine's image replaces the shared bitmap and is still scaled to the first
		// engine's height of 700.
		Wait.until(() -> service.GetBitmap() != scaled && service.GetBitmap().getHeight() == 700);

		// After the bitmap is cleared, changing the update time to 15 leads to a fresh image being
		// fetched.
		service.ResetBitmap();
		prefs.edit().putString(Data.PREFS_NAME_wallpaperupdatetime, "15").commit();
		Wait.until(() -> service.GetBitmap() != null);
	}

	@Test
	public void theSettingsSaveTheTickedSitesOrAll() {
		WallpaperConfigureActivity settings = Robolectric.setupActivity(WallpaperConfigureActivity.class);
		// Calls the sites preference's click listener directly; the dialog it shows is then the
		// latest one.
		settings.findPreference(Data.PREFS_NAME_wallpapersites).getOnPreferenceClickListener().onPreferenceClick(null);
		AlertDialog sites = (AlertDialog) ShadowDialog.getLatestDialog();
		// Idling lets the dialog's list fill before its first row is clicked.
		ShadowLooper.idleMainLooper();
		// Ticking row 0 and confirming saves only that site, "1,".
		sites.getListView().performItemClick(null, 0, 0);
		sites.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1,", prefs.getString(Data.PREFS_NAME_wallpapersites, ""));

		settings.findPreference(Data.PREFS_NAME_wallpapersites).getOnPreferenceClickListener().onPreferenceClick(null);
		sites = (AlertDialog) ShadowDialog.getLatestDialog();
		// The neutral button saves all of the wallpaper's sites, which is "3,1," again.
		sites.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("3,1,", prefs.getString(Data.PREFS_NAME_wallpapersites, ""));
	}
}
