/*
 * A settings screen loaded from R.xml.preference. The adult sites checkbox is hidden unless
 * "sitesadultrequired" was set at login. The screen shows the app version and the cache size,
 * measured in an AsyncTask, and clears both caches on a worker thread when the cache entry is
 * tapped. It listens to preference changes: turning "sitesadultshow" on opens a confirmation
 * dialog, and answering no writes the preference back to false.
 */
package fr.talmelix.bonjour.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.utils.BitmapMemCache;
import fr.talmelix.bonjour.utils.FileCache;

import java.io.File;

public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	SharedPreferences preferences;

	CheckBoxPreference showAdultCheckbox;
	Preference showAdultPref;
	Preference currentVersion;
	Preference clearCache;
	private FileCache filecache;
	private BitmapMemCache memcache;
	private ProgressDialog mProgressDialog;
	File cachePath;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);

		FileCache.prepare(getApplicationContext());
		BitmapMemCache.prepare(getApplicationContext());
		filecache = FileCache.getInstance();
		memcache = BitmapMemCache.getInstance();

		// The cache directory is external when storage is mounted, otherwise the app cache
		// directory. This path is only used to measure the size; clearing goes through FileCache
		// and BitmapMemCache.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			cachePath = new File(Environment
					.getExternalStorageDirectory(), "bonjourAndroid/.cache");
		} else { // internal storage
			cachePath = getApplicationContext().getCacheDir();
		}

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.preferences.registerOnSharedPreferenceChangeListener(this);

		// Checkbox de affichage des sites adultes
		showAdultCheckbox = (CheckBoxPreference) findPreference("sitesadultshow");
		// Same key as the checkbox, read as a plain Preference.
		showAdultPref = findPreference("sitesadultshow");
		currentVersion = findPreference("prefsversion");
		clearCache = findPreference("prefs_cache_clear");

		// Without the adult flag stored at login, the checkbox is removed from the settings
		// category.
		if (this.preferences.getBoolean("sitesadultrequired", false) != true) {
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("preferences_category_settings");
			mCategory.removePreference(showAdultCheckbox);
		}

		// Version actuelle de l'application
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			String version = pInfo.versionName;
			currentVersion.setSummary("Version " + version);
		} catch (PackageManager.NameNotFoundException e) {
			Data.Log.w(e);
		}

		clearCache
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {
						clearCache();
						// Returning false leaves the click to the default preference handling
						// after the clear starts.
						return false;
					}
				});

		// The size is measured off the UI thread, and the summary is set in onPostExecute.
		new GetCacheSize().execute();
	}

	/**
	 * dirSize becomes -1 on any exception, which setCacheSize shows as an error.
	 */
	class GetCacheSize extends AsyncTask<Void, Void, Void> {
		private long dirSize;

		protected Void doInBackground(Void... params) {
			try {
				dirSize = Data.dirSize(cachePath);
			} catch (Exception e) {
				dirSize = -1;
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			setCacheSize(dirSize);
		}
	}

	/**
	 * Chooses the summary from the size: -1 shows the error text, a positive size shows a readable
	 * size, and 0 shows "0 KB" and disables the entry.
	 */
	protected void setCacheSize(long size) {
		if (size == -1) {
			clearCache.setSummary(getResources().getString(
					R.string.preferences_cache_clear_text_error));
		} else if (size > 0) {
			clearCache
					.setSummary(getResources().getString(
							R.string.preferences_cache_clear_text,
							Data.readableFileSize(size)));
		} else {
			clearCache.setSummary(getString(
					R.string.preferences_cache_clear_text, "0 KB"));
			clearCache.setEnabled(false);
		}
	}

	/**
	 * The worker clears the file cache, then the memory cache, and posts the summary update to the
	 * UI thread. An exception skips that update, but the progress dialog is still dismissed.
	 */
	private void clearCache() {

		mProgressDialog = ProgressDialog.show(this,
				getString(R.string.please_wait),
				getString(R.string.preferences_cache_action_clear), true);

		Thread clearCacheThread = new Thread() {
			public void run() {

				try {
					filecache.clear();
					memcache.clear();
					handler.post(new Runnable() {
						public void run() {
							clearCache.setSummary(getString(
									R.string.preferences_cache_clear_text,
									"0 KB"));
							clearCache.setEnabled(false);
						}
					});
				} catch (Exception e) {
					// Errors are ignored; the progress dialog is dismissed anyway
				}
				mProgressDialog.dismiss();
			}
		};
		clearCacheThread.start();
	}

	/**
	 * Reacts only when "sitesadultshow" becomes true. Answering no writes false, which fires this
	 * listener again; the value is then false, so no second dialog opens.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		if (key.equals("sitesadultshow")
				&& prefs.getBoolean("sitesadultshow", false) == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so the user must choose yes or no.
			builder.setMessage(R.string.dialog_adult_text)
					.setTitle(R.string.dialog_adult_titre)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									setPref("sitesadultshow", false);
									showAdultCheckbox.setChecked(false);
									showAdultCheckbox.setSummary("Sites adultes cachés");
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			// The dialog is shown only while the activity is not finishing.
			if (!isFinishing()) {
				alert.show();
			}

		}
	}

	@Override
	protected void onDestroy() {
		this.preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Writes one boolean with commit, which also triggers onSharedPreferenceChanged.
	 */
	private void setPref(String name, Boolean value) {
		// On sauvegarde la variable
		SharedPreferences.Editor prefeditor = this.preferences.edit();
		prefeditor.putBoolean(name, value);
		prefeditor.commit();
	}
}
