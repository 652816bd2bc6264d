/*
 * Builds the app's main screen of four tabs, each running its own activity; the favorites and rank
 * tabs both run the gallery activity and differ only by a boolean extra. loadUserPrefs must run
 * first in onCreate because checkNewVersion and the choice of starting tab both read the
 * preferences field it sets. The cached user decides which of login, register or logout the
 * options menu shows. That user is reloaded on every resume and after the login activity returns.
 * When the activity is destroyed it stores the current time as the last visit.
 */
package fr.talmelix.bonjour.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.User;

import java.util.Date;

public class TabsActivity extends TabActivity {

	TabHost tabHost;
	SharedPreferences preferences;
	/**
	 * Parsed from the JSON string stored under "user"; null when that key is missing or empty,
	 * which the menu code treats as logged out.
	 */
	private User user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get TabHost reference
		setContentView(R.layout.view_tabs);
		tabHost = getTabHost();

		// Must come before checkNewVersion and the defaulthome lookup below, since the preferences
		// field is null until loadUserPrefs assigns it.
		loadUserPrefs();
		checkNewVersion();

		// Tab for Home
		setupTab(getString(R.string.tab_home), "today", new Intent().setClass(
				this, HomeActivity.class));

		// Tab for Sites
		setupTab(getString(R.string.tab_sites), "sites", new Intent().setClass(
				this, SitesActivity.class));

		// Tab for Favorites
		setupTab(getString(R.string.tab_favorites), "favoris", new Intent()
				.setClass(this, GalleryActivity.class).putExtra("favoris", true));

		// Tab for Rank
		setupTab(getString(R.string.tab_rank), "classement",
				new Intent().setClass(this, GalleryActivity.class).putExtra("classement", true));
		

		// Stored as a string: "2" starts on the Sites tab, while any other value, including the
		// "1" default used for a missing key, starts on Home.
		String defaulthome = preferences.getString("defaulthome", "1");
		if (defaulthome.equals("2"))
			tabHost.setCurrentTabByTag("sites");
		else
			tabHost.setCurrentTabByTag("today");
	}
	
	/**
	 * Enregistre la date de la derniere visite
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		SharedPreferences.Editor prefeditor = preferences.edit();
		// Milliseconds since the epoch, as Date.getTime returns them.
		prefeditor.putLong("lastvisit", new Date().getTime());
		prefeditor.commit();
	}

	/**
	 * The tag is the key used later by setCurrentTabByTag and getCurrentTabTag, so renaming a tag
	 * means updating those string lookups too.
	 */
	private void setupTab(String label, String tag, Intent c) {
		tabHost.addTab(tabHost
				.newTabSpec(tag)
				.setIndicator(createTabView(tabHost.getContext(), label))
				.setContent(c));
	}

	private static View createTabView(Context context, String text) {
		// Inflated with a null parent, so the custom indicator view is not attached here; addTab
		// places it in the tab widget.
		View view = LayoutInflater.from(context).inflate(
				R.layout.view_tabs_item, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * Cette fonction affiche popup changelog si nouvelle version d'application
	 * detectée
	 */
	private void checkNewVersion() {
		try {
			// Both values come from this app's own package info; if the package lookup throws, the
			// catch below swallows it and no dialog appears.
			int versionCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			String versionName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;

			// Shows the changelog once per upgrade: stored 4 with installed versionCode 5 shows it
			// and stores 5, so the next launch with 5 skips it. A first install, with no stored
			// key, also shows it.
			if (!preferences.contains("version")
					|| preferences.getInt("version", 0) < versionCode) {
				// Saved before the dialog is built, so the changelog will not reappear even if the
				// dialog is never acknowledged.
				setPreferenceVersion(versionCode);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_changelog_text)
						.setTitle(
								getString(R.string.dialog_changelog_title,
										versionName)).setCancelable(false)
						.setPositiveButton(R.string.validate, null);
				AlertDialog alert = builder.create();
				// Skips showing a dialog when the activity is already finishing.
				if (!this.isFinishing())
					alert.show();
			}
		} catch (PackageManager.NameNotFoundException exception) {
			// Nothing
		}
	}

	/**
	 * Recharge l'utilisateur a chaque reprise de l'activite
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Picks up a login or logout written to preferences by another activity while this one was
		// paused.
		loadUserPrefs();
	}

	/**
	 * Fonction executee lors d'une deconnexion sauvegarde les prefs
	 */
	private void setPreferences() {
		SharedPreferences.Editor prefeditor = preferences.edit();
		// A null value here means logged out; loadUserPrefs reads a missing or empty "user" back
		// as no user.
		prefeditor.putString(
				"user",
				user == null ? null : user.toJson());
		prefeditor.commit();
	}

	private void setPreferenceVersion(int versionCode) {
		SharedPreferences.Editor prefeditor = preferences.edit();
		prefeditor.putInt("version", versionCode);
		prefeditor.commit();
	}

	private void loadUserPrefs() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The "" default covers a missing key, so the User constructor only ever receives a
		// non-empty stored string.
		user = (preferences.getString("user", "").equals("")) ? null : new User(
				preferences.getString("user", ""));
	}

	/**
	 * Retour après connexion du l'utilisateur prepare la suite en fonction du
	 * contexte
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the login screen started from the menu; result codes 1 and 2 both
		// reload the user, and any other result leaves it unchanged. Registration uses request
		// code 2, which this switch does not handle.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case 1:
			case 2:
				loadUserPrefs();
				break;
			}
			break;
		}
	}

	/**
	 * Gestion des menus si mode bon plan actif bouton oeil apparition
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The eye item is meant for the Home tab only, and only when hiding viewed images is
		// enabled.
		boolean hideviewedimages = preferences.getBoolean(
				Data.PREFS_NAME_hideviewedimages, false);
		if (tabHost.getCurrentTabTag() == "today" && hideviewedimages)
			menu.findItem(R.id.main_menu_eye).setVisible(true);
		else
			menu.findItem(R.id.main_menu_eye).setVisible(false);

		// A logged-in user sees only logout; otherwise login and register are shown.
		if (user != null) {
			menu.findItem(R.id.main_menu_login).setVisible(false);
			menu.findItem(R.id.main_menu_register).setVisible(false);
			menu.findItem(R.id.main_menu_logout).setVisible(true);
		} else {
			menu.findItem(R.id.main_menu_login).setVisible(true);
			menu.findItem(R.id.main_menu_register).setVisible(true);
			menu.findItem(R.id.main_menu_logout).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu d'options
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Menu d'options lors de l'ouverture
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Gestion des actions effectuees au clic dans le menu options
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled item ids return false without passing through super.
		return onMenuItemSelected(item);
	}

	/**
	 * Gestion des actions effectuees au clic dans le menu options
	 */
	private boolean onMenuItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Mise en place du bouton login si user continu vers loginactivity
		case R.id.main_menu_login:
			Intent intentLogin = new Intent(this, LoginActivity.class);
			// Request code 1 is the case onActivityResult handles.
			startActivityForResult(intentLogin, 1);
			return true;
		// Mise en place du bouton registeray si user continu vers
		// registeractivity
		case R.id.main_menu_register:
			Intent intentRegister = new Intent(this, RegisterActivity.class);
			startActivityForResult(intentRegister, 2);
			return true;
		// Déconnexion
		case R.id.main_menu_logout:
			// Clearing the field and then saving persists the logout for every activity that reads
			// "user".
			user = null;
			setPreferences();
			Toast.makeText(this, R.string.toast_disconected, Toast.LENGTH_SHORT)
					.show();

			// Actualise le menu si besoin
			if (getTabHost().getCurrentTabTag() == "favoris") {
				// Restarts the activity with its own intent so the tabs are rebuilt without the
				// logged-out user.
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
			return true;
		// Hide viewed image
		case R.id.main_menu_eye:
			// The cast assumes the current tab's activity is HomeActivity, the activity behind the
			// "today" tab.
			HomeActivity home = (HomeActivity) getCurrentActivity();
			home.resetAdapter(false);
			return true;
		// Bouton Préférences vers preferenceactivity
		case R.id.main_menu_preference:
			Intent intentPreferences = new Intent(this, Preferences.class);
			startActivity(intentPreferences);
			return true;
		}
		return false;
	}
}
