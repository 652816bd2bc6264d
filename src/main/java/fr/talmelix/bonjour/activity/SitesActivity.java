/*
 * Shows the cached site list and opens a gallery for the tapped site. The list is rebuilt from the
 * "siteslist" preference on each onCreate. It is filtered twice: adult sites are dropped unless
 * "sitesadultshow" is true, then only ids listed in "siteslistdisplay" are kept. The same list
 * object is given to the adapter, so list positions index straight into listSites.
 */
package fr.talmelix.bonjour.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.adapter.SiteAdapter;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Site;

import greendroid.app.GDActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SitesActivity extends GDActivity {
	
	/**
	 * Stays null if the stored JSON cannot be parsed, since the catch below only logs.
	 */
	protected List<Site> listSites;
	private ListView listView;
	SharedPreferences prefs;
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          
        setActionBarContentView(R.layout.view_sites);
        
        setTitle(R.string.sites_ab_title);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        this.listView = (ListView) findViewById(R.id.view_sites_listview);
        // Dithering on the list background works together with the RGBA_8888 window format set in
        // onAttachedToWindow.
        this.listView.getBackground().setDither(true);
        
        if(prefs.contains("siteslist")){
			try {
				this.listSites = Data.HostsFromJSONArray(new JSONArray(prefs.getString("siteslist", "")));
				// Adult sites are removed unless the user has switched "sitesadultshow" on; the
				// default is to hide them.
				if(!prefs.getBoolean("sitesadultshow", false)){
					Iterator<Site> site = this.listSites.iterator();
					while (site.hasNext()) {
						if (site.next().isAdult())
							site.remove();
					}
				}
			} catch (JSONException ex) {
				Data.Log.w(ex);
			}
		}else{
			this.listSites = new ArrayList<Site>();
		}
		
		
        /**SI DISPLAY PREF **/
		ArrayList<Integer> acceptList = new ArrayList<Integer>();
		// Without this preference every remaining site is shown. With it set to "[2,5]", only
		// sites whose id is 2 or 5 stay; "[]" empties the list.
		if(prefs.contains("siteslistdisplay")){
			try {
				JSONArray sitesdisplay = new JSONArray(prefs.getString("siteslistdisplay", ""));
				for(int i=0;i<sitesdisplay.length();i++){
					acceptList.add(sitesdisplay.getInt(i));
				}
				Iterator<Site> site = this.listSites.iterator();
				while (site.hasNext()) {
					if(!acceptList.contains(site.next().getId()))
						site.remove();
				}
			} catch (Exception e) {
				// Catches every exception, so a malformed display list only logs and leaves the
				// list as filtered so far.
				Data.Log.w(e);
			}
		}
		

		
		
		
        this.listView.setAdapter(new SiteAdapter(this, this.listSites));
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	Intent intent = new Intent(SitesActivity.this, GalleryActivity.class);
            	// The position comes from the adapter built on this same list, so it selects the
            	// tapped Site; it is sent as the "site" extra with request code 1.
            	intent.putExtra("site", listSites.get(position));
            	startActivityForResult(intent, 1);
            }
        });

    }
	
	 
	
	
	
	  /**
	   * Android calls this, instead of recreating the activity, only for configuration changes the
	   * manifest declares as handled; here it only delegates.
	   */
	  @Override  
	    public void onConfigurationChanged(Configuration newConfig) 
	    {  
	        super.onConfigurationChanged(newConfig);
	         
	    }  




	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	
	 @Override
	   public void onStart(){
		   super.onStart();
		   

	  }



	@Override
	public void onAttachedToWindow() {
	    // The window exists only once the activity is attached, so the pixel format is set here
	    // rather than in onCreate.
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // This is to improve dithering:
	    window.setFormat(PixelFormat.RGBA_8888);
	}


}
