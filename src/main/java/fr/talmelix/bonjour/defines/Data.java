/*
 * Holds preference keys and defaults, plus static helpers that share no state. The helpers read
 * and write the cached site list as JSON, map sort-dialog choices to API sort values, and derive a
 * file extension and image MIME type from a URL. Others total a directory's size and print it
 * readably, or write downloads and log lines under bonjourAndroid on external storage.
 */
package fr.talmelix.bonjour.defines;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import fr.talmelix.bonjour.models.Site;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Constants, preference names and small helpers shared by the whole app.
 */
public class Data {

	/**
	 * Address of the site API; the system property "bonjour.api" points it elsewhere, by default
	 * at this machine.
	 */
	public static final String API_URL = System.getProperty("bonjour.api", "http://127.0.0.1:8080/api");

	// Preference names
	public static final String PREFS_NAME_hideviewedimages = "hideviewedimages";
	public static final String PREFS_NAME_lastupdatesiteversioncode = "lastupdatesiteversioncode";
	public static final String PREFS_NAME_wallpapersites = "wallpaper_sites";
	public static final String PREFS_NAME_wallpapersort = "wallpaper_sort";
	public static final String PREFS_NAME_wallpaperupdatetime = "wallpaper_time";

	// Defaults
	public static final int PREFS_galleryitemcount = 3;
	public static final boolean PREFS_agressivefetch = false;
	public static final int PREFS_prefetchnextimages = 5;
	public static final int PREFS_imagedefaultpanestatus = 1;
	/**
	 * "date" is also the value sortToString falls back to and the sort a new LazyImageFetcher
	 * query starts with.
	 */
	public static final String PREFS_widgetdefaultsort = "date";
	public static final String PREFS_wallpaperdefaultsort = "date";
	// Minutes, as strings
	public static final String PREFS_widgetdefaultupdatetime = "60";
	public static final String PREFS_wallpaperdefaultupdatetime = "30";

	/**
	 * API sort values of the listGallerySortLabels entries, in the same order.
	 */
	private static final String[] SORTS = { "note", "votes", "comments" };

	/**
	 * One fixed tag lets every message of the app be filtered together.
	 */
	public static class Log {
		private static final String TAG = "Bonjour";

		public static void i(String msg) {
			android.util.Log.i(TAG, msg);
		}

		public static void w(String msg) {
			// String.valueOf turns a null message into the text "null".
			android.util.Log.w(TAG, String.valueOf(msg));
		}

		public static void w(Throwable e) {
			android.util.Log.w(TAG, e);
		}
	}

	/**
	 * Each element goes through Site's JSON constructor; an element that is not an object throws
	 * JSONException and no list is returned.
	 */
	public static ArrayList<Site> HostsFromJSONArray(JSONArray json) throws JSONException {
		ArrayList<Site> sites = new ArrayList<Site>(json.length());
		for (int i = 0; i < json.length(); i++) {
			sites.add(new Site(json.getJSONObject(i)));
		}
		return sites;
	}

	public static JSONArray JSONArrayFromHosts(List<Site> sites) {
		JSONArray json = new JSONArray();
		for (Site site : sites) {
			try {
				json.put(site.toJSON());
			} catch (JSONException e) {
				Log.w(e);
			}
		}
		return json;
	}

	/**
	 * Outside the ranking, entry 0 of the sort dialog is the date and the labels follow.
	 */
	public static String sortToString(int which, boolean isClassement) {
		// Outside the ranking, which 0 gives index -1 and so "date", and which 2 gives index 1,
		// "votes"; in the ranking, which 0 gives "note". Any index past the array also falls back
		// to "date".
		int index = isClassement ? which : which - 1;
		return index < 0 || index >= SORTS.length ? "date" : SORTS[index];
	}

	public static boolean[] toPrimitiveArray(List<Boolean> list) {
		boolean[] array = new boolean[list.size()];
		for (int i = 0; i < array.length; i++) {
			// Unboxing a null element throws NullPointerException.
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * Null when the file is missing or is not an image.
	 */
	public static Bitmap getBitmapFromFile(File file) {
		if (file == null || !file.exists())
			return null;
		// BitmapFactory.decodeFile returns null for a file it cannot decode.
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	public static String getExt(String url) {
		String path = url.replaceAll("[?#].*$", "");
		int dot = path.lastIndexOf('.');
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
	}

	/**
	 * The image type from the URL's extension; an IOException when it names none.
	 */
	public static String getMimeType(String url) throws IOException {
		String ext = getExt(url);
		if (ext.equals(""))
			throw new IOException("No image type in " + url);
		// Only "jpg" is renamed; any other extension is appended unchanged, so "png" gives
		// "image/png".
		return "image/" + (ext.equals("jpg") ? "jpeg" : ext);
	}

	public static long dirSize(File dir) {
		long size = 0;
		// listFiles returns null for a non-directory or unreadable folder, which counts as 0;
		// subfolders are summed recursively.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.isDirectory() ? dirSize(file) : file.length();
			}
		}
		return size;
	}

	public static String readableFileSize(long size) {
		if (size <= 0)
			return "0 KB";
		final String[] units = { "B", "KB", "MB", "GB", "TB" };
		// The group is the whole power of 1024 below the size, capped at TB: 1536 gives group 1
		// and prints "1.5 KB", 500 gives group 0 and "500 B".
		int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	/**
	 * Downloads off the main thread into bonjourAndroid/filename on external storage.
	 */
	public static void DownloadFile(final String url, final String filename) {
		// Returns at once on a new thread per call; the caller never learns whether the download
		// worked.
		new Thread() {
			public void run() {
				File dest = new File(Environment.getExternalStorageDirectory(), "bonjourAndroid/" + filename);
				// The folder must exist before FileOutputStream can create the file.
				dest.getParentFile().mkdirs();
				try {
					InputStream input = new URL(url).openStream();
					OutputStream output = new FileOutputStream(dest);
					byte[] buffer = new byte[4096];
					for (int count; (count = input.read(buffer)) != -1;) {
						output.write(buffer, 0, count);
					}
					output.close();
					input.close();
				} catch (IOException e) {
					Log.w(e);
				}
			}
		}.start();
	}

	/**
	 * Appends one line to bonjourAndroid/bonjour.log on external storage.
	 */
	public static void appendLog(String text) {
		File log = new File(Environment.getExternalStorageDirectory(), "bonjourAndroid/bonjour.log");
		log.getParentFile().mkdirs();
		try {
			// Append mode keeps earlier lines; each call opens and closes the file.
			FileWriter writer = new FileWriter(log, true);
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			Log.w(e);
		}
	}
}
