package fr.talmelix.bonjour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import fr.talmelix.bonjour.activity.TabsActivity;
import fr.talmelix.bonjour.utils.BitmapMemCache;
import fr.talmelix.bonjour.utils.FileCache;
import fr.talmelix.bonjour.utils.SmileyParser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its user does: the manifest's launcher activity, then the screen it opens.
 */
public final class Launcher {

	public static Activity splash() {
		ApiStub.start();
		return launch();
	}

	/**
	 * The launcher activity, whether the API stand-in runs or not.
	 */
	public static Activity launch() {
		freshProcess();
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(main, launch).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each test has a new application: the app's singletons, which a process keeps, start again.
	 */
	public static void freshProcess() {
		try {
			for (Class<?> single : new Class<?>[] { FileCache.class, BitmapMemCache.class, SmileyParser.class }) {
				Field instance = single.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Under NATIVE graphics, Robolectric's native runtime looks up java.nio's buffer classes when a
	 * bitmap is first decoded or its pixels copied; made first on a background thread (the image
	 * loaders), that lookup fails and aborts the JVM. The host makes both calls first, on its own thread.
	 */
	public static void nativeGraphics() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
		bitmap.copyPixelsToBuffer(ByteBuffer.allocate(16));
	}

	/**
	 * Waits for the splash to finish and opens the activity it started.
	 */
	public static TabsActivity tabs(Activity splash) {
		Wait.until(splash::isFinishing);
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(TabsActivity.class, next).setup().get();
	}

	/**
	 * The tab screen of a fresh start, with the sites of the given ids displayed.
	 */
	public static TabsActivity tabs(int... siteIds) {
		StringBuilder ids = new StringBuilder();
		for (int id : siteIds)
			ids.append(ids.length() == 0 ? "" : ",").append(id);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("siteslistdisplay", "[" + ids + "]").commit();
		return tabs(splash());
	}
}
