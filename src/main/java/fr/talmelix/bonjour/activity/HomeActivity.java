/*
 * Shows one day's images in a grid and loads pages through a LazyImageFetcher into a
 * LazyImageAdapter as the user scrolls near the end. The column count and cell size come from the
 * screen size and the gallery preference. onCreate sets up the fetcher from stored preferences
 * (accepted sites, hidden viewed images, the day in seconds, user credentials) and restores
 * images, page and grid position after recreation. Picking a date, or calling resetAdapter, clears
 * the list and restarts the fetcher at page 0. Taps open ViewImageActivity for a result, whose
 * codes step to the previous or next image or update a rating in place.
 */
package fr.talmelix.bonjour.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.adapter.LazyImageAdapter;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.Site;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.BitmapMemCache;
import fr.talmelix.bonjour.utils.FileCache;
import fr.talmelix.bonjour.utils.LazyImageFetcher;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeActivity extends GDActivity {

    /**
     * Id of the calendar action bar item, matched in onHandleActionBarItemClick.
     */
    private final int ITEM_DATE = 1;
    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog.
     */
    private final int DIALOG_DATE = 1;
    private final int DIALOG_LONG_CLICK = 2;

    /**
     * List that grid positions index into when an image is opened, and the list written to the
     * saved state. It is also handed to the adapter when the adapter is built.
     */
    private ArrayList<Image> images;
    private SharedPreferences prefs;
    private User user;
    private Calendar calendar;
    private LazyImageAdapter adapter;
    private LazyImageFetcher fetcher;
    private GridView grid;
    protected RelativeLayout loadingView;
    /**
     * Scratch bundle carrying the long-pressed position to the action dialog. onCreateDialog
     * builds that dialog once per id, so its listener cannot capture a position and reads "pos"
     * here at click time.
     */
    private Bundle bundle = new Bundle();
    protected TextView noPictureTextView;
    /**
     * Mirrors the hide-viewed preference and is passed to the fetcher together with the last visit
     * time.
     */
    private boolean hideViewedImages = false;

    

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setActionBarContentView(R.layout.view_home);

        // Both caches are prepared with the application context before the adapter and fetcher are
        // created.
        BitmapMemCache.prepare(getApplicationContext());
        FileCache.prepare(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        if(prefs.getBoolean(Data.PREFS_NAME_hideviewedimages,false))
        {
        	hideViewedImages = true;
        }

        noPictureTextView = (TextView) findViewById(R.id.home_no_picture_found);
        loadingView = (RelativeLayout) findViewById(R.id.view_loading);
        calendar = Calendar.getInstance();
        // Moves the calendar to 00:00:00 of today. Calendar.set leaves the milliseconds untouched,
        // so the division by 1000 below is what drops them from the day value.
        calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE),0,0,0);

        // With no stored user string, user stays null and the fetcher is never given an id or key.
        user = prefs.getString("user", "").equals("")?null:new User(prefs.getString("user", ""));

        setTitle(getString(R.string.home_ab_title, DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime())));
        initActionBar();

        images = new ArrayList<Image>();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Cell size is the smaller of width and height divided by the per-screen item count. For
        // example, 480x800 with a count of 3 gives min(160, 266) = 160.
        int image_size = Math.min(display.getWidth()/prefs.getInt("galleryitemcount", Data.PREFS_galleryitemcount), display.getHeight()/prefs.getInt("galleryitemcount", Data.PREFS_galleryitemcount));

        // Columns are the width divided by the cell size, rounded up by the check below. For
        // example, width 500 and cell 166 gives 3, and since 3 < 3.01 it becomes 4.
        int num_cols = display.getWidth() / image_size;

        if (num_cols < (double) display.getWidth() / image_size) {
            num_cols++;
        }

        // Cells are then resized to fill the width exactly, minus 6 pixels. For example, 500 / 4 -
        // 6 = 119, or 480 / 3 - 6 = 154.
        image_size = display.getWidth()/num_cols-6;

        adapter = new LazyImageAdapter(this, images, image_size,prefs.getBoolean("prefs_option_agressive_fetch",Data.PREFS_agressivefetch));
        fetcher = new LazyImageFetcher();

        //Si il y a une sauvegarde (p.ex. rotation d'écran), on récupère que il y a dans Bundle
        if(savedInstanceState!=null)
        {

            // Only a non-empty saved list is pushed into the adapter, which shares images;
            // otherwise the grid starts empty.
            ArrayList<Image> imgs = savedInstanceState.getParcelableArrayList("imgs");

            if (imgs.size()>0) {
                adapter.addPosts(imgs);
                adapter.notifyDataSetChanged();
            }
        }

        // Builds the accepted site ids from a JSON integer array, so "[2,5]" gives [2, 5]. A
        // missing key leaves the list empty. On a parse error, ids read before the failure are
        // kept and the error is only logged.
        ArrayList<Integer> accept = new ArrayList<Integer>();
        if(prefs.contains("siteslistdisplay"))
        {
            try
            {
                JSONArray sitesdisplay = new JSONArray(prefs.getString("siteslistdisplay", ""));
                for(int i=0;i<sitesdisplay.length();i++)
                {
                    accept.add(sitesdisplay.getInt(i));
                }
            } catch (Exception e) {
                Data.Log.w(e);
            }
        }

        fetcher.setAcceptSites(accept);
        // The last visit time is passed along with the hide flag; resetAdapter later resets it to
        // 0.
        fetcher.setHideViewedImages(hideViewedImages, prefs.getLong("lastvisit", 0));
        // The day is sent as whole seconds since the epoch, taken from the midnight set above.
        fetcher.setDay(calendar.getTime().getTime()/1000);

        if(prefs.getBoolean("getAll", false))
        {
            fetcher.getAll(true);
        }

        if(prefs.getBoolean("sitesadultshow", false))
        {
            fetcher.getAdult(true);
        }

        if(user!=null)
        {
            fetcher.setUserId(user.getUserId());
            fetcher.setUserKey(user.getUserKey());
        }

        grid = (GridView) findViewById(R.id.gallery_grid);

        //Si il y a une sauvegarde (p.ex. rotation d'écran), on récupère la page depuis le bundle
        if(savedInstanceState!=null) {
            // Restoring the page keeps the next fetch continuing after the images restored above,
            // instead of reloading page 0.
            grid.onRestoreInstanceState(savedInstanceState.getParcelable("grid"));
            fetcher.setPage(savedInstanceState.getInt("page")); //On repasse fetcher à la page précedente
            grid.setSelection(savedInstanceState.getInt("position"));
        }

        grid.setNumColumns(num_cols);
        grid.setAdapter(adapter);

        // Fetch the next page when the user scrolls close to the end of the grid
        grid.setOnScrollListener(new GalleryOnScrollListener(fetcher, adapter, 16));

        // Click listener
        grid.setOnItemClickListener(new GalleryOnItemClickListener());
        // Returning true consumes the long press, so the item click listener does not also open
        // the image.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public  boolean onItemLongClick(AdapterView<?> adapter, View view,
                                            int position, long id) {
                bundle.putInt("pos", position);
                showDialog(DIALOG_LONG_CLICK);
                return true;
            }
        });
    }




    private void initActionBar() {

        // The GoHome slot carries the calendar icon, and its id ITEM_DATE opens the date dialog.
        addActionBarItem(ActionBarItem.Type.GoHome, ITEM_DATE)
                .setDrawable(R.drawable.ic_ab_calendar);

    }


	@Override
	public void onSaveInstanceState(Bundle outState ) {
	  // Keys here match those read back in onCreate: imgs, position, page and grid.
	  try
	  {
		  outState.putParcelableArrayList("imgs",images);
		  outState.putInt("position",grid.getFirstVisiblePosition());
		  outState.putInt("page",fetcher.getPage());
		  outState.putParcelable("grid",grid.onSaveInstanceState());
	  } catch(NullPointerException ex)
	  {
		  // A NullPointerException is only logged, so super.onSaveInstanceState still runs.
		  Data.Log.w("onSaveInstanceState : " + ex.getMessage());
	  }
	  super.onSaveInstanceState(outState);
	}

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // Returns true only for the date item; other items fall through to GDActivity.
        switch (item.getItemId()) {

            case ITEM_DATE:
                showDialog(DIALOG_DATE);
                break;

            default:
                return super.onHandleActionBarItemClick(item, position);
        }

        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch (id) {
            case DIALOG_DATE:

                // The picker opens on the currently displayed day; its result goes to
                // datePickerListener.
                dialog = new DatePickerDialog(this, datePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                break;
            case DIALOG_LONG_CLICK:
            	
            	final CharSequence[] items = {getString(R.string.dialog_show), getString(R.string.dialog_see_gallery)};
            	
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(R.string.dialog_actions);
            	builder.setItems(items, new DialogInterface.OnClickListener() {
            	    // Item 0 opens the pressed image with the zoom animation; item 1 opens that
            	    // image's site gallery.
            	    public void onClick(DialogInterface dialog, int item) {
            	        // Do something with the selection
            	        switch(item)
            	        {
            	        	case 0:
            	                startImageActivity(bundle.getInt("pos"),true,false,1);
            	        	break;
            	        	case 1:
            	        		 startSiteActivity(bundle.getInt("pos"));
            	        	break;
            	        }
            	    }
            	});
            	dialog = builder.create();
            	break;
        }

        return dialog;
    }


    /**
     * Restarts loading from page 0 with hide-viewed set to storeShown and a last-visit time of 0.
     * The pending fetch is cancelled before the page is reset, and the first page is requested
     * before setMorePost is called.
     */
    public void resetAdapter(boolean storeShown)
    {

        fetcher.setHideViewedImages(storeShown,0);
        noPictureTextView.setVisibility(View.GONE);

        images.clear();
        adapter.clear();
        adapter.notifyDataSetChanged();

        fetcher.cancel();
        fetcher.setPage(0);
        fetcher.fetchNextPage(adapter);
        fetcher.setMorePost();
    }

    /**
     * Request code 1 comes from startImageActivity. Result 1 steps back, 2 steps forward and 3
     * stores a new rating. Any other code, including a cancelled return (0), is ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 1:
                        int pos = data.getExtras().getInt("position");
                        int vis = data.getExtras().getInt("infopanevisibility");
                        // Going back from position 0 does nothing, because there is no previous
                        // image.
                        if(pos > 0) {
                            startImageActivity(pos-1, false, false, vis);
                        }
                        break;
                    case 2:
                        pos = data.getExtras().getInt("position");
                        vis = data.getExtras().getInt("infopanevisibility");
                        // Going forward from the last loaded image does nothing; the slideshow
                        // flag is carried over to the next image.
                        if(pos+1 < images.size()) {
                            startImageActivity(pos+1,false,data.getExtras().getBoolean("diaporama"), vis);
                            // A page is fetched only when pos is exactly PREFS_prefetchnextimages
                            // items before the end of the list, and only if the fetcher reports
                            // more posts.
                            if( (Data.PREFS_prefetchnextimages+pos) == images.size())
                            {
                            	if(fetcher.hasMorePost())
                            	{
                            		fetcher.fetchNextPage(adapter);
                            	}
                            }
                        }
                        break;
                    case 3:
                    	int index = data.getExtras().getInt("position");
                    	// The returned position indexes images directly, updating that item's note
                    	// and note count without reloading.
                    	images.get(index).setNote(data.getExtras().getInt("notation"));
                    	images.get(index).setNotes(data.getExtras().getInt("notes"));
                    break;
                }
                break;
        }
    }

    private class GalleryOnItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // A plain tap opens the image without the zoom animation and with info pane visibility
            // 1.
            startImageActivity(position,false,false,1);
        }
    }

    private class GalleryOnScrollListener implements AbsListView.OnScrollListener {

        LazyImageFetcher fetcher;
        LazyImageAdapter adapter;
        int fetch_threshold;

        public GalleryOnScrollListener(LazyImageFetcher fetcher, LazyImageAdapter adapter, int threshold) {
            this.fetcher = fetcher;
            this.adapter = adapter;
            this.fetch_threshold = threshold;
        }

        /**
         * Runs on every scroll callback. While more posts exist and the last visible item is
         * within fetch_threshold of the end, it shows the loader and asks for the next page. For
         * example, with total 40 and threshold 16, first 20 plus 6 visible gives 26 > 24, so a
         * fetch is requested.
         */
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

            if(fetcher.hasMorePost() && ((firstVisibleItem + visibleItemCount) > (totalItemCount-fetch_threshold)))
            {
                setLoadingView(true);
                fetcher.fetchNextPage(adapter);
            } else {
                // With nothing more to fetch and an empty adapter, the "no picture" text is shown
                // through the view's handler.
                if(!fetcher.hasMorePost() && adapter.getCount() == 0) {
                    setLoadingView(false);
                    noPictureTextView.getHandler().post(new Runnable() {
                        public void run() {
                            noPictureTextView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else
                    setLoadingView(false);
            }
        }

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
    }

    /**
     * Hiding only changes visibility when the loader is currently visible.
     */
    private void setLoadingView(boolean state)
    {
        if(state == true) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            if(loadingView.getVisibility() == View.VISIBLE)
                loadingView.setVisibility(View.GONE);
        }
    }
    
    private void startImageActivity(int position, boolean animation, boolean diaporama,int infopanevisibility)
    {
        // Positions outside the loaded list are ignored, so out-of-range results from
        // onActivityResult open nothing.
        if(position < images.size() && position >= 0) {

	        Intent intent = new Intent(HomeActivity.this, ViewImageActivity.class);
            intent.putExtra("image",images.get(position));
	        intent.putExtra("pos",position);
	        intent.putExtra("count",images.size());
            intent.putExtra("infopanevisibility",infopanevisibility);
            // maxLimit is set only for the last loaded image.
            if( (position+1) == images.size())
            {
                intent.putExtra("maxLimit",true);
            }
	        
	        if(diaporama)
	        {
	        	intent.putExtra("diaporama", true);
	        }
	        
	        // Request code 1 routes the viewer's result back to onActivityResult.
	        startActivityForResult(intent, 1);
	        
	        if(animation)
	        {
	        	// The transition override is applied right after starting, so only long-press
	        	// opens zoom in.
	        	overridePendingTransition(R.anim.zoom_up, R.anim.zoom_exit);
	        }
        }
    }
    
    private void startSiteActivity(int position)
    {
        Intent intent = new Intent(HomeActivity.this, GalleryActivity.class);
        try
        {
        	// Finds the site whose id matches the image's site id. If none matches, the gallery
        	// still starts without a "site" extra. If the stored list fails to parse, the error is
        	// logged and nothing starts.
        	List<Site> listSites = Data.HostsFromJSONArray(new JSONArray(prefs.getString("siteslist","")));
        	for(int p = 0; p<listSites.size();p++)
        	{
        		if(listSites.get(p).getId()==images.get(position).getIdSite())
        		{
        			intent.putExtra("site", listSites.get(p));
        			break;
        		}
        	}
            startActivity(intent);
        } catch (JSONException e) {
            Data.Log.w(e);
        }
    }

    // Reloads the grid when another day is picked
    private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
        	
        	// Picking the day already shown does nothing.
        	if(selectedYear!= calendar.get(Calendar.YEAR) || selectedMonth != calendar.get(Calendar.MONTH) || selectedDay != calendar.get(Calendar.DATE))
        	{
        		// Only the date fields change, so the calendar keeps the midnight time set in
        		// onCreate.
        		calendar.set(selectedYear, selectedMonth, selectedDay);
        	
	
	            setTitle(getString(R.string.home_ab_title, DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime())));
	            
	            //On reset ce qu'il y a dans le GridView
	            noPictureTextView.setVisibility(View.GONE);
	            images.clear();
	            adapter.clear();
	            adapter.notifyDataSetChanged(); //notify GridView
	
	            fetcher.cancel();
				
				// The new day is set after the cancel and before the page reset, so the page-0
				// request uses the new day.
				fetcher.setDay(calendar.getTime().getTime()/1000);
				
	            fetcher.setPage(0);
	            fetcher.fetchNextPage(adapter);
	            fetcher.setMorePost();
        	}
        }
    };
    
}
