/*
 * Preference screen that chooses which sites the wallpaper may use. Candidates come from the
 * cached sites JSON, minus adult sites unless they are allowed, and are kept in the order and
 * membership given by the "siteslistdisplay" id list. Each candidate is then marked checked when
 * its id appears in the comma-separated wallpaper-sites value, or all are checked when that value
 * is empty. The index-aligned lists of titles and flags feed a multi-choice dialog, and
 * updateSitePrefs turns the flags back into ids.
 */
package fr.talmelix.bonjour.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Site;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WallpaperConfigureActivity extends PreferenceActivity {
	private SharedPreferences prefs;
	private Preference listeSitesPref;

	protected List<Site> sites;
	/**
	 * sitesAffichage, sitesAffichageTitres, arrayChecked and _selected are index-aligned: entry i
	 * in each refers to the same site.
	 */
	protected List<Site> sitesAffichage = new ArrayList<Site>();
	protected ArrayList<String> sitesAffichageTitres = new ArrayList<String>();
	protected ArrayList<Boolean> arrayChecked = new ArrayList<Boolean>();
	protected boolean[] _selected;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		addPreferencesFromResource(R.xml.wallpaper_preferences);

		listeSitesPref = findPreference(Data.PREFS_NAME_wallpapersites);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.contains("siteslist")) {
			try {
				sites = Data.HostsFromJSONArray(new JSONArray(prefs.getString(
						"siteslist", "")));
				if (!prefs.getBoolean("sitesadultshow", false)) {
					// Removing through the iterator lets entries be dropped during the loop
					// without breaking the iteration.
					for (Iterator<Site> site = sites.iterator(); site.hasNext();) {
						if (site.next().isAdult())
							site.remove();
					}
				}
			} catch (JSONException ex) {
				Data.Log.w(ex);
			}
		} else {
			sites = new ArrayList<Site>();
		}

		if (prefs.contains("siteslistdisplay") && sites.size() > 0) {
			try {
				JSONArray sitesdisplay = new JSONArray(prefs.getString(
						"siteslistdisplay", ""));

				// The outer loop sets the order from the display list; an id not found in sites is
				// skipped, and a repeated id adds that site twice.
				for (int sd = 0; sd < sitesdisplay.length(); sd++) {
					for (int s = 0; s < sites.size(); s++) {
						if (sites.get(s).getId() == sitesdisplay.getInt(sd))
							sitesAffichage.add(sites.get(s));
					}
				}
			} catch (JSONException ex) {
				Data.Log.w(ex);
			} catch (NullPointerException ex) {
				Data.Log.w(ex);
			}
		}

		// A missing or empty value means no choice has been saved yet, so every candidate starts
		// checked.
		if (prefs.getString(Data.PREFS_NAME_wallpapersites, "").equals("")) {
			for (int c = 0; c < sitesAffichage.size(); c++) {
				arrayChecked.add(true);
				sitesAffichageTitres.add(sitesAffichage.get(c).getTitre());
			}
		} else {
			for (int c = 0; c < sitesAffichage.size(); c++) {
				sitesAffichageTitres.add(sitesAffichage.get(c).getTitre());
				arrayChecked.add(false);
			}

			if (prefs.contains(Data.PREFS_NAME_wallpapersites)) {
				try {
					String[] arraySitesDisplay = prefs.getString(
							Data.PREFS_NAME_wallpapersites, "").split(",");

					for (int sd = 0; sd < arraySitesDisplay.length; sd++) {
						// Leading or doubled commas produce empty pieces, which are skipped; split
						// already drops trailing ones, so "3,7," yields 3 and 7.
						if (arraySitesDisplay[sd].equals(""))
							continue;

						for (int s = 0; s < sites.size(); s++) {
							// The index covers sites but is bounded by the size of sitesAffichage,
							// and the first matching position is checked.
							if (sitesAffichage.size() > s
									&& (sitesAffichage.get(s).getId() == Integer
											.valueOf(arraySitesDisplay[sd])
											.intValue())) {
								arrayChecked.set(s, true);
								break;
							}
						}
					}
				} catch (NullPointerException ex) {
					Data.Log.w(ex);
				}
			}
		}
		// Converted once here; the dialog then edits this array directly.
		_selected = Data.toPrimitiveArray(arrayChecked);

		// Ouverture popup
		listeSitesPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						// Chargement dialog liste sites
						showDialog(1);
						return false;
					}
				});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 1:
			// Titles keep the same order as _selected, so row i's checkbox reflects _selected[i].
			CharSequence[] _buttons = sitesAffichageTitres
					.toArray(new CharSequence[sitesAffichageTitres.size()]);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.preferences_list_sites)
					.setMultiChoiceItems(_buttons, _selected,
							new DialogSelectionClickHandler())
					.setNeutralButton(R.string.select_all,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Marks every site and saves right away; the dialog closes on
									// this button.
									for (int i = 0; i < _selected.length; i++) {
										_selected[i] = true;
									}
									updateSitePrefs();
								}
							})
					.setPositiveButton(R.string.validate,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									updateSitePrefs();
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private void updateSitePrefs() {
		String wallpapersites = "";
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < sitesAffichageTitres.size(); i++) {
			// If ids 3 and 7 are selected, the saved value is "3,7," with a trailing comma.
			// Selecting nothing saves "", which onCreate reads back as all checked.
			if (_selected[i])
				wallpapersites += sitesAffichage.get(i).getId() + ",";
		}
		editor.putString(Data.PREFS_NAME_wallpapersites, wallpapersites);
		editor.commit();
	}

	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener {
		/**
		 * Left empty because the checked array is already updated by the dialog itself.
		 */
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {
		}
	}
}
