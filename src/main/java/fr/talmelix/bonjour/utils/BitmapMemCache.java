package fr.talmelix.bonjour.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by URL, bounded to an eighth of the heap; the least recently used go first.
 */
public class BitmapMemCache {

	private static BitmapMemCache instance = null;
	private LruCache<String, Bitmap> cache;

	private BitmapMemCache() {
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		cache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String url, Bitmap bitmap) {
				return Math.max(1, bitmap.getByteCount() / 1024);
			}
		};
	}

	/**
	 * The context is not needed: the cache is made on first use, by whichever caller comes first.
	 */
	public static void prepare(Context context) {
		getInstance();
	}

	public static synchronized BitmapMemCache getInstance() {
		if (instance == null)
			instance = new BitmapMemCache();
		return instance;
	}

	public Bitmap get(String url) {
		return cache.get(url);
	}

	public void put(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	public void clear() {
		cache.evictAll();
	}
}
