/*
 * Refreshes image widgets. For each widget id it receives, it shows a loading state and fetches
 * one random image through Api using that widget's stored site list and sort. It then sets the
 * site name and the click targets for refresh, settings and full view, and shows the image's
 * miniature. The miniature comes from the file cache when present; otherwise AsyncImageLoader
 * downloads it into the cache file and updates the widget from the main thread. The loader field
 * is shared between loadImage, which starts or retargets a task, and the task's onPostExecute,
 * which clears it.
 */
package fr.talmelix.bonjour.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.activity.ViewImageActivity;
import fr.talmelix.bonjour.activity.WidgetImageConfigureActivity;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.Api;
import fr.talmelix.bonjour.utils.BitmapMemCache;
import fr.talmelix.bonjour.utils.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WidgetImageUpdateService extends Service {
	protected Api api;
	FileCache filecache;
	SharedPreferences prefs;
	AppWidgetManager appWidgetManager;
	AsyncImageLoader loader;
	protected boolean isLoaded = false;
	protected Handler handler = new Handler();
	private User user;
	@SuppressWarnings("deprecation")
	@Override
	public void onStart(Intent intent, int startId) {
		FileCache.prepare(getBaseContext());
		Api.prepare();
		filecache = FileCache.getInstance();
		api = Api.getInstance();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		// An empty stored user means no user: the fetch below then sends an empty key and id 0.
		user = prefs.getString("user", "").equals("") ? null : new User(prefs.getString("user", ""));
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		for(int widgetId : allWidgetIds) {
			// 0 is AppWidgetManager.INVALID_APPWIDGET_ID; widgets without a stored site list are
			// skipped and keep their current views.
			if(widgetId == 0) {continue;}
			if(prefs.getString("widget" + widgetId + "siteslistdisplay", "").equals("")) {continue;}
			// mise en l'état chargement
			RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_image);
			remoteViews.setTextViewText(R.id.widget_text_site, getString(R.string.toast_load));
			remoteViews.setImageViewResource(R.id.widget_image, android.R.color.transparent);
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
			// intent rafraichir widget
			Intent clickIntentRefresh = new Intent(getApplicationContext(), WidgetImageProvider.class);
			// The per-widget data URI keeps one broadcast PendingIntent per widget. The broadcast
			// reaches WidgetImageProvider.onUpdate for just this id, which resets its alarm to a
			// past start so it fires at once and restarts this service.
			clickIntentRefresh.setData(Uri.withAppendedPath(Uri.parse("bjrandroid://widget/id/"), String.valueOf(widgetId)));
			clickIntentRefresh.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			clickIntentRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
			PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_refresh, pendingIntentRefresh);
			// récupèration de l'image
			Image img = new Image();
			try {
			// Only the first returned image is used. A NullPointerException from the call, or from
			// a null result, shows the error text and moves on to the next widget, leaving this
			// one without an image.
			img = api.fetchImageRandom(prefs.getString("widget" + widgetId + "siteslistdisplay", ""), prefs.getString("widget" + widgetId + "sort", Data.PREFS_widgetdefaultsort), (user != null ? user.getUserKey() : ""), (user != null ? user.getUserId() : 0)).get(0);
			} catch(NullPointerException e) {
				remoteViews.setTextViewText(R.id.widget_text_site, getString(R.string.widget_load_error));
				remoteViews.setImageViewResource(R.id.widget_image, android.R.color.transparent);
				appWidgetManager.updateAppWidget(widgetId, remoteViews);
				Data.Log.w(e);
				continue;
			}
			remoteViews.setTextViewText(R.id.widget_text_site, img.getSite());
			// intent config widget
			Intent clickIntentParams = new Intent(getApplicationContext(), WidgetImageConfigureActivity.class);
			clickIntentParams.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			clickIntentParams.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// The data is the intent's own URI, which includes the widget id extra, so each widget
			// gets a distinct settings PendingIntent despite request code 0.
			clickIntentParams.setData(Uri.parse(clickIntentParams.toUri(Intent.URI_INTENT_SCHEME)));
			PendingIntent pendingIntentParams = PendingIntent.getActivity(getApplicationContext(), 0, clickIntentParams, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_settings, pendingIntentParams);
			// intent image
			Intent clickIntentImage = new Intent(getApplicationContext(), ViewImageActivity.class);
			clickIntentImage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			clickIntentImage.putExtra("image", img);
			clickIntentImage.putExtra("pos", 0);
			clickIntentImage.putExtra("count", 0);
			clickIntentImage.putExtra("maxLimit", true);
			clickIntentImage.setData(Uri.parse(clickIntentImage.toUri(Intent.URI_INTENT_SCHEME)));
			// The URI leaves out the image, so the widget id as request code keeps one
			// PendingIntent per widget.
			PendingIntent pendingIntentImage = PendingIntent.getActivity(getApplicationContext(), widgetId, clickIntentImage, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.widget_image, pendingIntentImage);
			// Loaded once every click target is set, since a cached image updates the widget at once.
			loadImage(remoteViews, widgetId, img.getMiniature(), null);
		}
		// Stop is requested without waiting for downloads; a running AsyncImageLoader holds its
		// own reference to this service and still updates the widget when it finishes.
		stopSelf();
		super.onStart(intent, startId);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Uses the given bitmap, else the cache file for url. If neither yields a bitmap, a download
	 * is started and the memory cache is checked meanwhile, so the widget can show an image at
	 * once.
	 */
	private void loadImage(RemoteViews remoteViews, int widgetId, String url, Bitmap bitmap) {
		File file = null;
			if(bitmap == null) {
			file = filecache.getFile(url);
			if (file.exists()) { 
				bitmap = Data.getBitmapFromFile(file); 
				}
			}
		
		if (bitmap == null) {
			// Only one loader is tracked: a different widget replaces the field with a new task,
			// while the older task keeps running to its end.
			if (loader == null || loader.widgetId != widgetId) {
				if(file == null) {file = filecache.getFile(url);}
				loader = new AsyncImageLoader(this, file, handler, widgetId, remoteViews);
				loader.execute(url);
			} else {
				// A task still running for this widget is retargeted to its new views; another
				// widget gets a task of its own.
				loader.reattach(this, widgetId, remoteViews);
			}
			// essaie de charger bitmap existant en cache mémoire
			BitmapMemCache memcache = BitmapMemCache.getInstance();
			// A memory-cache hit updates the widget now, and the download just started updates it
			// again when it completes.
			try { bitmap = memcache.get(url); } 
			catch (Exception e) { bitmap = null; }
			if (bitmap == null) {
				bitmap = Data.getBitmapFromFile(filecache.getFile(url));
				// A bitmap decoded from the file here is stored in the memory cache for later
				// calls.
				if (bitmap != null) { memcache.put(url, bitmap); }
			} else { isLoaded = true; }
		} else { isLoaded = true; }
		if(bitmap != null) {
			updateAppWidgetImage(widgetId, remoteViews, bitmap);
		}
	}
	public void updateAppWidgetImage(int widgetId, RemoteViews remoteViews, Bitmap bitmap) {
		remoteViews.setImageViewBitmap(R.id.widget_image, bitmap);
		appWidgetManager.updateAppWidget(widgetId, remoteViews);
	}

	/**
	 * Static nested class, so it keeps no implicit reference to the service. The service, target
	 * widget and views sit in fields that reattach can change while the download runs.
	 */
	private static class AsyncImageLoader extends AsyncTask<String, Integer, Integer> {

		private final static int RESULT_SUCCESS = 0;
		private final static int RESULT_FAILED = 1;
		private final static int RESULT_CANCELLED = 2;
		private final static int PROGRESS_SETMAX = 1;
		private final static int PROGRESS_INCREMENTBY = 3;
		WidgetImageUpdateService service;
		private Handler handler;
		File file;
		private RemoteViews rv;
		private int widgetId;

		public void init(WidgetImageUpdateService service) {
			this.service = service;
		}
		public AsyncImageLoader(WidgetImageUpdateService service, File f, Handler h, int widgetId, RemoteViews remoteViews) {
			handler = h;
			file = f;
			rv = remoteViews;
			this.widgetId = widgetId;
			init(service);
		}
		public void reattach(WidgetImageUpdateService service, int widgetId, RemoteViews remoteViews) {
			init(service);
			rv = remoteViews;
			this.widgetId = widgetId;
		}
		@Override
		protected Integer doInBackground(String... params) {
			// vérification
			if (params.length != 1) { return RESULT_FAILED; }
			// début téléchargement
			try {
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// max progress
				publishProgress(PROGRESS_SETMAX, conn.getContentLength());
				if (isCancelled()) { return RESULT_CANCELLED; }
				InputStream input = conn.getInputStream();
				OutputStream output = new FileOutputStream(file);
				byte[] buffer = new byte[4096];
				int count;
				while ((count = input.read(buffer)) != -1) {
					// progress
					publishProgress(PROGRESS_INCREMENTBY, count);
					// A cancelled download deletes the partial file, so a later file.exists()
					// check in loadImage does not take it as cached.
					if (isCancelled()) {
						output.close();
						file.delete();
						return RESULT_CANCELLED;
					}
					output.write(buffer, 0, count);
				}// fin téléchargement
				input.close();
				output.close();
			} catch (MalformedURLException e) { return RESULT_FAILED;
			} catch (IOException e) { file.delete(); return RESULT_FAILED; }
			return RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			switch (result) {
			case (RESULT_SUCCESS):
				// Runs on the main thread: the downloaded file is decoded here, and the widget
				// update is posted 100 ms later through the service's Handler.
				final Bitmap bitmap = Data.getBitmapFromFile(file);
				if (bitmap != null) {
					handler.postDelayed(
						new Runnable() {
							@Override
							public void run() {
								service.updateAppWidgetImage(widgetId, rv, bitmap);
							}
						}, 100);
					service.isLoaded = true;
				} else {
					System.out.println("AsyncImageLoader erreur 1");
				}	break;
			case (RESULT_FAILED):
				System.out.println("AsyncImageLoader erreur 2");
				break;
			case (RESULT_CANCELLED):
				System.out.println("AsyncImageLoader erreur 3");
				break;
			}
			// Cleared on every outcome, so the next loadImage call starts a new task instead of
			// retargeting this finished one.
			service.loader = null;
		}
	}
}
