/*
 * Splash screen that decides whether to navigate home or wait for data. It sets default
 * preferences, decides whether the cached site list can be reused, and checks any stored user in
 * the background. Two flags record when sites and user are ready. Each worker thread posts its
 * result to a Handler on the main thread, which sets its flag and calls loadingOk. TabsActivity
 * opens only when both flags are true, and a failed site load leaves the splash showing an error
 * text.
 */
package fr.talmelix.bonjour.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Site;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.Api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class SplashScreenActivity extends Activity {

	protected List<Site> listSites;
	private Api api;
	private TextView textLoading;
	/**
	 * Upper bound, in milliseconds, on the extra polling SitesThread does after the fetch call
	 * returns.
	 */
	private int splashMaxTime = 8000; /** ms timeout */
	/**
	 * Created while the activity is built on the main thread, so the Runnables posted by the
	 * worker threads run on the UI thread.
	 */
	private Handler handler = new Handler();
	private SharedPreferences prefs;
	private int versionCode = 0;
	/**
	 * Both must be true before goToHome; each is set either in onCreate or by the thread that
	 * loads that piece.
	 */
	private boolean loadSites = false, loadUser = false;
	private User user;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_splashscreen);
		Api.prepare();

		this.textLoading = (TextView) this.findViewById(R.id.splash_loading_text);

		/** Get prefs */
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		this.api = Api.getInstance();

		Date date = new Date();

		// Defaults run first, so the later reads of "getAll" and "siteslist" see the values just
		// committed.
		this.defaultParams();
		
		try {
			versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		// Three days is 3*24*60*60*1000 = 259,200,000 ms. The cache is reused only if it is
		// younger than that and not empty. Even then, an app versionCode above the stored one
		// forces a refetch.
		if (this.prefs.getLong("siteslastupdate", 0) + (3 * 24 * 60 * 60 * 1000) >= date.getTime() && !this.prefs.getString("siteslist", "").equals("")) {
			if (this.versionCode > this.prefs.getInt(Data.PREFS_NAME_lastupdatesiteversioncode, 0)) {
				Data.Log.i("New version, update site list.");
				new SitesThread(this.handler).start();
			}else{
				this.loadSites = true;
			}
		} else {
			new SitesThread(this.handler).start();
		}
		
		// A stored user is re-checked in the background; with none, the user part counts as ready
		// at once.
		if (!this.prefs.getString("user", "").equals("")) {
			this.user = new User(this.prefs.getString("user", ""));
			new UserThread(this.handler).start();
		}else
			this.loadUser = true;

		// With a fresh cache and no stored user, both flags are already true and home opens
		// straight away; otherwise the thread callbacks call this again.
		this.loadingOk();

	}

	@Override
	public void onStart() {
		super.onStart();
		ImageView logo = (ImageView) findViewById(R.id.listbjr_layout_splash_img);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
		logo.startAnimation(animation);
	}

	private void loadingOk() {
		if (this.loadSites && this.loadUser)
			this.goToHome();
	}

	/**
	 * Only sets the error text; loadSites stays false, so the app does not go home.
	 */
	private void noSite() {
		this.textLoading.setText(R.string.splash_load_error);
	}

	private void updateSitesParams() {
		SharedPreferences.Editor prefeditor = this.prefs.edit();
		prefeditor.putString("siteslist", Data.JSONArrayFromHosts(this.listSites).toString());
		prefeditor.putLong("siteslastupdate", new Date().getTime());
		
		// Seeds the display list with every site id only the first time. After that, the choices
		// saved by SitesSelectedActivity are kept.
		if(!prefs.contains("siteslistdisplay")){
			ArrayList<Integer> sitesdisplay = new ArrayList<Integer>();
			for(int s=0; s < this.listSites.size(); s++){
				sitesdisplay.add(this.listSites.get(s).getId());
			}
			prefeditor.putString("siteslistdisplay", new JSONArray(sitesdisplay).toString());
		}
		
		// Recording the versionCode stops the version check in onCreate from refetching again
		// until the app is updated.
		prefeditor.putInt(Data.PREFS_NAME_lastupdatesiteversioncode, this.versionCode);
		
		prefeditor.commit();
	}
	
	private void updateUserParams(){
		if(this.user != null){
			SharedPreferences.Editor prefeditor = this.prefs.edit();
			// A user id of 0 from the check clears the stored user; otherwise the refreshed user
			// is stored as JSON.
			prefeditor.putString("user", this.user.getUserId() == 0 ? "" : this.user.toJson());
			
			if(this.user.getUserId() > 0 && this.user.isAdulte() && !this.prefs.getBoolean("sitesadultrequired", false)){
				prefeditor.putBoolean("sitesadultrequired", true);
			}
			
			prefeditor.commit();
		}
	}

	private void defaultParams() {

		SharedPreferences.Editor prefeditor = this.prefs.edit();

		if (!this.prefs.contains("galleryitemcount")) {
			prefeditor.putInt("galleryitemcount", Data.PREFS_galleryitemcount);
		}

		if (!this.prefs.contains("defaulthome")) {
			prefeditor.putString("defaulthome", "1");
		}

		if (!this.prefs.contains("timediaporama")) {
			prefeditor.putString("timediaporama", "5");
		}

		if (!this.prefs.contains("prefs_option_agressive_fetch")) {
			prefeditor.putBoolean("prefs_option_agressive_fetch", Data.PREFS_agressivefetch);
		}

		// Reset on every launch, so SitesThread always fetches with getAll false.
		prefeditor.putBoolean("getAll", false);

		/**Unlock adult site version **/
		try {
			// Throws if that package is not installed. Both cases then go to the catch, where only
			// a stored adult user unlocks adult sites.
			this.getPackageManager().getApplicationInfo("fr.talmelix.bonjour.adult", 0);
			prefeditor.putBoolean("sitesadultrequired", true);
			if (!this.prefs.contains("sitesadultshow")) {
				prefeditor.putBoolean("sitesadultshow", false);
			}
		} catch (Exception e) {
			if (!this.prefs.getString("user", "").equals("")) {
				User user = new User(this.prefs.getString("user", ""));
				if (user.isAdulte()) {
					prefeditor.putBoolean("sitesadultrequired", true);
					if (!this.prefs.contains("sitesadultshow")) {
						prefeditor.putBoolean("sitesadultshow", false);
					}
				}else{
					prefeditor.putBoolean("sitesadultshow", false);
					prefeditor.putBoolean("sitesadultrequired", false);
				}
			}else{
				prefeditor.putBoolean("sitesadultshow", false);
				prefeditor.putBoolean("sitesadultrequired", false);
			}
		}

		if (!this.prefs.contains("widget_sort")) {
			prefeditor.putString("widget_sort", Data.PREFS_widgetdefaultsort);
		}
		if (!this.prefs.contains("widget_time")) {
			prefeditor.putString("widget_time", Data.PREFS_widgetdefaultupdatetime);
		}

		prefeditor.commit();

	}

	private void goToHome() {
		Intent intent = new Intent(this, TabsActivity.class);
		this.startActivity(intent);
		this.finish();
	}

	private class UserThread extends Thread {
		Handler handler;

		public UserThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			// Runs on this worker thread and replaces the shared user field before the result is
			// posted to the UI thread.
			user = api.checkUser(user.getUserId(), user.getUserKey(), Build.MODEL, Build.VERSION.RELEASE);

			handler.post(new Runnable() {

				@Override
				public void run() {
					loadUser = true;
					updateUserParams();
					loadingOk();
				}
			});
		}
	}

	private class SitesThread extends Thread {
		Handler handler;

		public SitesThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			try {
				// The fetch call itself may block; the loop below only adds waiting time after it
				// returns.
				listSites = api.fetchSites(true, prefs.getBoolean("getAll", false)); // Récup
															    // de
															    // la
															    // liste

				int waited = 0;
				/** If timeout */
				while (waited < splashMaxTime) {
					sleep(100);
					waited += 100;
					try {
						if (listSites.size() > 0) {
							waited = splashMaxTime;
						}
					} catch (NullPointerException e) {

					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			handler.post(new Runnable() {

				@Override
				public void run() {
					// Only a non-empty list is saved and marks sites ready; null or empty shows
					// the load error.
					if (listSites != null && listSites.size() > 0) {
					    updateSitesParams();
						loadSites = true;
						loadingOk();
					} else {
						noSite();
					}
				}
			});
		}
	}

}
