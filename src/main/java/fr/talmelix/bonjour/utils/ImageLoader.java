/*
 * Shows grid thumbnails by checking BitmapMemCache on the calling thread, and otherwise queueing a
 * job that downloads the URL into its FileCache file if absent, decodes it, caches the bitmap and
 * posts it to the main thread. Jobs with a view run on a three-thread pool. Jobs without one go to
 * a single thread, stop after the download, and are kept as futures so cancelAllPrefetch can drop
 * them. FileCache.prepare must have run before any load, since FileCache.getInstance is null until
 * then.
 */
package fr.talmelix.bonjour.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import fr.talmelix.bonjour.defines.Data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Shows images in grid cells from the memory cache, else the file cache, else downloads them into
 * the file cache off the main thread. A null view only prefetches.
 */
public class ImageLoader {

	private static ImageLoader instance = null;
	private final ExecutorService displays = Executors.newFixedThreadPool(3);
	/**
	 * A separate single thread keeps prefetching from taking threads away from visible cells.
	 */
	private final ExecutorService prefetches = Executors.newSingleThreadExecutor();
	/**
	 * Guarded by its own lock because submitting and cancelling can happen on different threads.
	 */
	private final List<Future<?>> queued = new ArrayList<Future<?>>();
	/**
	 * Bound to the main looper so show always touches views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized ImageLoader getInstance() {
		if (instance == null)
			instance = new ImageLoader();
		return instance;
	}

	public void DisplayImage(final String url, final ImageView view) {
		Bitmap bitmap = BitmapMemCache.getInstance().get(url);
		if (bitmap != null) {
			if (view != null)
				show(view, url, bitmap);
			return;
		}
		Runnable job = new Runnable() {
			public void run() {
				// Only a waiting view needs the decoded bitmap; a prefetch just leaves the file on
				// disk.
				final Bitmap loaded = load(url, view != null);
				if (loaded != null && view != null) {
					handler.post(new Runnable() {
						public void run() {
							show(view, url, loaded);
						}
					});
				}
			}
		};
		if (view != null) {
			displays.execute(job);
		} else {
			synchronized (queued) {
				queued.add(prefetches.submit(job));
			}
		}
	}

	/**
	 * Drops the prefetches that have not started yet.
	 */
	public void cancelAllPrefetch() {
		synchronized (queued) {
			for (Future<?> future : queued)
				future.cancel(false);
			queued.clear();
		}
	}

	/**
	 * Rows are recycled: the bitmap goes only to a view still tagged with its URL.
	 */
	private void show(ImageView view, String url, Bitmap bitmap) {
		// A null tag never matches, so an untagged view is left unchanged.
		if (url.equals(view.getTag())) {
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setImageBitmap(bitmap);
		}
	}

	private Bitmap load(String url, boolean decode) {
		File file = FileCache.getInstance().getFile(url);
		if (!file.exists()) {
			// Downloading into a ".part" file and renaming at the end means the exists check only
			// ever sees complete files.
			File part = new File(file.getPath() + ".part");
			try {
				InputStream input = new URL(url).openStream();
				OutputStream output = new FileOutputStream(part);
				byte[] buffer = new byte[4096];
				for (int count; (count = input.read(buffer)) != -1;)
					output.write(buffer, 0, count);
				output.close();
				input.close();
				part.renameTo(file);
			} catch (IOException e) {
				// The partial file is removed and null returned, so nothing is shown and a later
				// call retries.
				part.delete();
				Data.Log.w(e);
				return null;
			}
		}
		if (!decode)
			return null;
		Bitmap bitmap = Data.getBitmapFromFile(file);
		// A file that does not decode is not put in memory and the view is left as is.
		if (bitmap != null)
			BitmapMemCache.getInstance().put(url, bitmap);
		return bitmap;
	}
}
