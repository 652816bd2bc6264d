package fr.talmelix.bonjour.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Downloaded images, one file per URL, in bonjourAndroid/.cache on mounted external storage, else
 * in the app's cache directory (the folder Preferences measures).
 */
public class FileCache {

	private static FileCache instance = null;
	private File cacheDir;

	private FileCache(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(Environment.getExternalStorageDirectory(), "bonjourAndroid/.cache");
		} else {
			cacheDir = context.getCacheDir();
		}
		cacheDir.mkdirs();
	}

	public static void prepare(Context context) {
		if (instance == null)
			instance = new FileCache(context);
	}

	public static FileCache getInstance() {
		return instance;
	}

	/**
	 * The same URL always gives the same file; it exists only once something was written to it.
	 */
	public File getFile(String url) {
		cacheDir.mkdirs();
		return new File(cacheDir, String.valueOf(String.valueOf(url).hashCode()));
	}

	public void clear() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files)
				file.delete();
		}
	}
}
