/*
 * Lets the user choose which sites appear in the site list. The site list is loaded and
 * adult-filtered the same way SitesActivity does it, and the stored ids in "siteslistdisplay" are
 * turned into list positions and pre-checked. Submit turns the checked positions back into site
 * ids and saves them with a timestamp; cancel closes without writing.
 */
package fr.talmelix.bonjour.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.adapter.SiteSelectedAdapter;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Site;

import greendroid.app.GDListActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SitesSelectedActivity extends GDListActivity {

	private SharedPreferences prefs;
	private List<Site> sites;
	/**
	 * Holds list positions while onCreate pre-checks rows, then site ids once updateSiteDisplay
	 * rebuilds it.
	 */
	private List<Integer> checked;
	private ListView list;
	private SiteSelectedAdapter adapter;
	private Button buttonCancel, buttonSubmit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_sites_selector);
		setTitle(R.string.sites_selected_ab_title);

		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.contains("siteslist")) {
			try {
				this.sites = Data.HostsFromJSONArray(new JSONArray(prefs.getString("siteslist", "")));
				if (!prefs.getBoolean("sitesadultshow", false)) {
					Iterator<Site> site = this.sites.iterator();
					while (site.hasNext()) {
						if (site.next().isAdult())
							site.remove();
					}
				}
			} catch (JSONException ex) {
				Data.Log.w(ex);
			}
		} else {
			this.sites = new ArrayList<Site>();
		}
		
		this.checked = new ArrayList<Integer>();
		// Maps stored ids to positions in the filtered list. For sites with ids [3,7,9] and stored
		// [7,9], checked becomes [1,2]; an id with no matching site adds nothing.
		if (prefs.contains("siteslistdisplay") && sites.size() > 0) {
			try {
				JSONArray sitesdisplay = new JSONArray(prefs.getString("siteslistdisplay", ""));
				for (int sd = 0; sd < sitesdisplay.length(); sd++) {
					for (int s = 0; s < sites.size(); s++) {
						if (sites.get(s).getId() == sitesdisplay.getInt(sd)) {
							checked.add(s);
						}
					}
				}
			} catch (JSONException ex) {
				Data.Log.w(ex);
			} catch (NullPointerException ex) {
				Data.Log.w(ex);
			}
		}
		
		
		list = this.getListView();
		list.setItemsCanFocus(false);
		// Multiple-choice mode is required so setItemChecked and getCheckedItemPositions keep one
		// state per row.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new SiteSelectedAdapter(this, this.sites);
		this.setListAdapter(adapter);
		
		
		// Pre-checking happens after the adapter is set, so the positions refer to rows that
		// already exist.
		if(checked != null && checked.size() > 0){
			for(int chk=0;chk<checked.size();chk++){
				list.setItemChecked(checked.get(chk), true);
			}
		}
		this.setListeners();
	}	
	
	private void setListeners(){
		buttonCancel = (Button) findViewById(R.id.sites_selected_button_cancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		buttonSubmit = (Button) findViewById(R.id.sites_selected_button_submit);
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateSiteDisplay();
				finish();
			}
		});
	}
	
	private void updateSiteDisplay(){
		// Reused to collect ids now; the positions stored in onCreate are no longer needed.
		checked.clear();
	    SparseBooleanArray checkedItems = list.getCheckedItemPositions();

	    if (checkedItems != null) {
	        for (int i=0; i < checkedItems.size(); i++) {
	            // The sparse array can also hold rows that were checked and later unchecked, with
	            // a false value, so only true entries are kept.
	            if (checkedItems.valueAt(i)) {
	                Site site = (Site) list.getAdapter().getItem(checkedItems.keyAt(i));
	                checked.add(site.getId());
	            }
	        }
	    }
	    SharedPreferences.Editor prefeditor = prefs.edit();
    	// Saves only ids of rows shown here. Adult sites that were hidden by the filter are
    	// therefore not carried over, and an empty selection stores "[]".
    	prefeditor.putString("siteslistdisplay", new JSONArray(checked).toString());
    	prefeditor.putLong("sitesdisplaylastupdate", new Date().getTime());
    	prefeditor.commit();
	}
	
}
