/*
 * Drives the setup screen for one image widget instance: it reads the widget id from the launching
 * intent and loads the site list stored as JSON in shared preferences. Adult sites are dropped
 * unless allowed, and the rest are ordered by the stored display list. Boxes are pre-checked from
 * the ids this widget saved before. The shared sort and time list preferences first receive this
 * widget's saved values. Pressing back validates the choices, writes them under keys prefixed with
 * "widget" plus the id, returns RESULT_OK and asks the provider to redraw that one widget.
 */
package fr.talmelix.bonjour.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Site;
import fr.talmelix.bonjour.widget.WidgetImageProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WidgetImageConfigureActivity  extends PreferenceActivity {

	/**
	 * Stays INVALID_APPWIDGET_ID until read from the intent; every per-widget key is built from
	 * it, e.g. id 12 gives "widget12sort", "widget12time" and "widget12siteslistdisplay".
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener
	{
		public void onClick( DialogInterface dialog, int clicked, boolean selected )
		{
			
		}
	}
	
	Preference listeSitesPref ;
	ListPreference listeSortPref ;
	ListPreference listeTimePref ;
	protected List<Site> sites;
	protected List<Site> sitesAffichage = new ArrayList<Site>();
	protected ArrayList<String> sitesAffichageTitres = new ArrayList<String>();
	/**
	 * Parallel to sitesAffichage and sitesAffichageTitres (same length, same index per site); it
	 * is handed to the multi-choice dialog, which writes check changes straight into this array,
	 * so updateWidgetPrefs and checkPrefs read the user's current selection from it.
	 */
	protected boolean[] _selected;
	protected ArrayList<Boolean> arrayChecked = new ArrayList<Boolean>();
	SharedPreferences prefs;
	@Override
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		
		//defini le résultat a "annulé"
		setResult(RESULT_CANCELED);		
		
		//On charge la vue des préférences
		addPreferencesFromResource(R.xml.widget_image_preferences);
		listeSitesPref  = this.findPreference("widget_sites");
		listeSortPref  = (ListPreference) this.findPreference("widget_sort");
		listeTimePref = (ListPreference) this.findPreference("widget_time") ;

		// Find the widget id from the intent. 
		//On recupere l'id du widget que l'on configure
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);       
        }
               
        //Le widget n'est pas valide on ferme
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
		
		//On recupere toutes les préférences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		//defini les valeurs par défaut si elles existe
		updateWidgetDefaultPrefs();
		
		
		
		//récupere la liste des sites
        if (prefs.contains("siteslist")){
        	try {
        		//a jsonarray
				sites = Data.HostsFromJSONArray(new JSONArray(prefs.getString("siteslist", "")));
				//On enleve les site Adulte si besoin
		        if (!prefs.getBoolean("sitesadultshow", false)) {
		                // An explicit Iterator is used so sites can be removed while walking the
		                // list without a ConcurrentModificationException.
		                for(Iterator<Site> si = sites.iterator(); si.hasNext(); ) {
		                    Site site = si.next();
		                   if (site.isAdult()) {
		                	   si.remove();
		                   }
		                }
		        }
			} catch (JSONException ex) {
				Data.Log.w(ex);
			}
        }else{
        	sites = new ArrayList<Site>();
        }
        
      //Construction de la liste des sites a afficher
        if (prefs.contains("siteslistdisplay") && sites.size()>0){
			try {
				
				// The display list fixes the order of sitesAffichage: each stored id in turn
				// appends every matching site, so ids absent from sites are skipped and a repeated
				// id adds the site twice.
				JSONArray sitesdisplay = new JSONArray(prefs.getString("siteslistdisplay", ""));
				for (int sd = 0; sd < sitesdisplay.length(); sd++) {
					for (int s=0; s<sites.size(); s++) {
						if (sites.get(s).getId() == sitesdisplay.getInt(sd)) {
							sitesAffichage.add(sites.get(s));
					    }
					}
				}
			} catch (JSONException ex) {
				Data.Log.w(ex);
			} catch (NullPointerException ex) {
				Data.Log.w(ex);
			}
        }

      for (int c = 0; c < sitesAffichage.size(); c++) {

			//par défaut aucun n'est coché
			arrayChecked.add(false);
			//ajout du titre des site a afficher
			sitesAffichageTitres.add(sitesAffichage.get(c).getTitre());		
			
		}

		//Si le widget existe on check les bonnes case
		if (prefs.contains("widget" + mAppWidgetId + "siteslistdisplay")) {
			try {
				// The saved value is ids joined with a trailing comma, e.g. "3,7," which
				// split(",") turns into ["3","7"] because trailing empty strings are dropped; a
				// stored empty string yields [""], which the check below skips.
				String [] arraySitesDisplay=prefs.getString("widget" + mAppWidgetId+"siteslistdisplay", "").split(",");
				
				for ( int sd=0; sd< arraySitesDisplay.length; sd++) {
					if (!arraySitesDisplay[sd].equals("")) {
						for (int s = 0; s < sitesAffichage.size(); s++) {
							if (sitesAffichage.get(s).getId() == Integer.valueOf(arraySitesDisplay[sd])) {
								arrayChecked.set(s, true);
								break;
							}
					    }
					}
				}
			
			} catch (NullPointerException ex) {
				Data.Log.w(ex);
			}
		}
		
	    // Converted to a primitive array because the dialog's multi-choice API takes boolean[].
	    _selected =Data.toPrimitiveArray(arrayChecked);
		
		//Sélection des sites a afficher
		listeSitesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
		    public boolean onPreferenceClick(Preference preference) {
		    	// onCreateDialog runs only the first time id 1 is shown; later clicks reuse that
		    	// dialog and the same _selected array.
		    	showDialog(1);
		        return false;
		    }
		});
		
		

	}	
	
	//dialog pour le choix des sites a afficher
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		
		switch ( id )
		{
		case 1:	
			builder = new AlertDialog.Builder( this );
			
			builder.setTitle(R.string.preferences_list_sites)
				.setMultiChoiceItems( sitesAffichageTitres.toArray(new CharSequence[sitesAffichageTitres.size()]), 
										_selected,										
										new DialogSelectionClickHandler() )
				.setNeutralButton(R.string.select_all, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {
	                	  // coche tout
	                	   for(int i = 0; i < WidgetImageConfigureActivity.this._selected.length; i++){
	                		   WidgetImageConfigureActivity.this._selected[i] = true;  
	                	   }                	   
	                   }
				})
				  .setPositiveButton(R.string.validate, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int which) {
	                   }
				});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	//verifie si l'une des cases a coché est coché
	private boolean checkIfOneIsSelected(boolean[] list){
	    // Returns true at the first checked entry; an empty array gives false.
	    for(int i = 0; i < list.length; i++){
	        if(list[i])
	            return true;
	    }
	    return false;
	}
	
	//enregistre les préférence du widget en cours
	private void updateWidgetPrefs(){	
		
		String widgetsites = "";
		SharedPreferences.Editor prefeditor = prefs.edit();
		
		// Walks the titles list because it has the same length and order as sitesAffichage and
		// _selected. For ids 3 and 7 checked the result is "3,7,", the format the constructor
		// parses back.
		for (int i = 0; i < sitesAffichageTitres.size(); i++) {
            if (_selected[i]) {
            	widgetsites = widgetsites + sitesAffichage.get(i).getId() + ",";
            }
		}
		
		
		
		prefeditor.putString("widget" + mAppWidgetId + "siteslistdisplay" ,widgetsites);

		
		
		prefeditor.putString("widget"+ mAppWidgetId + "sort",listeSortPref.getValue());
		prefeditor.putString("widget"+ mAppWidgetId + "time",listeTimePref.getValue());
		
		//remet les valeurs par défaut
		prefeditor.putString("widget_sort",Data.PREFS_widgetdefaultsort);
		prefeditor.putString("widget_time",Data.PREFS_widgetdefaultupdatetime);

		//Suppression des valeurs par défaut
		prefeditor.remove("widget_sites");
		
		// commit writes synchronously, so the per-widget keys exist before confirm triggers the
		// provider update.
		prefeditor.commit();	 

    }
	@SuppressWarnings("deprecation")
	private void updateWidgetDefaultPrefs(){
		if (prefs.contains("widget" + mAppWidgetId + "sort")){
			listeSortPref.setValue(prefs.getString("widget"+ mAppWidgetId + "sort", ""));
		}
		if (prefs.contains("widget" + mAppWidgetId + "time")){
			listeTimePref.setValue(prefs.getString("widget" + mAppWidgetId + "time", ""));
		}	
	}

	private void confirm(){
		//Resultat donne de mAppWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// The result must carry EXTRA_APPWIDGET_ID with RESULT_OK for the host to keep the widget;
		// onCreate preset RESULT_CANCELED so leaving any other way discards it.
		setResult(RESULT_OK, resultValue);		
		
		//on termine l'activity
		this.finish();
		
		//on update le widget
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = {mAppWidgetId}; 		
		WidgetImageProvider wip = new WidgetImageProvider();
		// The provider's onUpdate is called directly with just this id so the widget is drawn with
		// the settings saved a moment before.
		wip.onUpdate(this, appWidgetManager, appWidgetIds);	
	}
	//verifie la validité des préférences
	private boolean checkPrefs(){
		// Checks run in order sort, time, then sites; only the first missing item is reported by a
		// toast and false is returned.
		if (listeSortPref.getValue()== null){
			Toast.makeText(this, R.string.toast_widget_select_sort, Toast.LENGTH_SHORT).show();			
		}else if (listeTimePref.getValue()== null){
			Toast.makeText(this, R.string.toast_widget_select_time, Toast.LENGTH_SHORT).show();	
		}else if (!checkIfOneIsSelected(_selected)){
			Toast.makeText(this, R.string.toast_widget_select_site, Toast.LENGTH_SHORT).show();	
		}else {
			return true;
		}
		
		return false;
	}
	//evenement du bouton retour
	@Override
	public void onBackPressed(){
		//verification des préférence OK
		if (checkPrefs()){
			//enregistrement des préférences
			updateWidgetPrefs();
			//confirmation
			confirm();
		}else{
			// Invalid settings keep the activity open so the user can complete them.
			return;
		}
		super.onBackPressed();
		
	}
}
