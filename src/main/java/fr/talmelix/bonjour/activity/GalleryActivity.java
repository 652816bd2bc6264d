/*
 * Shows a scrolling grid of image thumbnails for one site, for the signed-in user's favourites or
 * for a ranking, and loads pages lazily through a LazyImageFetcher into a LazyImageAdapter.
 * onCreate reads intent extras and preferences to set the fetcher's mode, site filter and
 * credentials, sizes the columns from the display, and restores the saved list, page and scroll
 * position. Scrolling near the end fetches the next page, and the sort dialog clears the grid and
 * refetches from the first page. Tapping a thumbnail opens ViewImageActivity with request code 1.
 * Its result codes then step to the previous or next image in the shared images list, or copy back
 * a new rating.
 */
package fr.talmelix.bonjour.activity;

import android.app.AlertDialog;
import android.app.Dialog;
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

import java.util.ArrayList;

import org.json.JSONArray;

public class GalleryActivity extends GDActivity {
    LazyImageAdapter adapter;
    LazyImageFetcher fetcher;
    SharedPreferences prefs;

    protected TextView noPictureTextView;
    TextView textNotConnected;
    protected RelativeLayout loadingView;

    private Site site;
    private User user;
    private boolean isFavoris;
    private boolean isClassement;
    private GridView grid;

    /**
     * ITEM_SORT and DIALOG_SORT are both 1 but live in separate id spaces: action bar items versus
     * managed dialogs.
     */
    private final int ITEM_SORT = 1;
    private final int DIALOG_SORT = 1;

    private ArrayList<Image> images = null;
    /**
     * Index of the checked entry in getSortList(); outside ranking mode index 0 is the date sort.
     */
    private int sortId = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.view_gallery);

        images = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        noPictureTextView = (TextView) findViewById(R.id.gallery_no_picture_found);
        textNotConnected = (TextView) findViewById(R.id.gallery_user_not_connected);
        loadingView = (RelativeLayout) findViewById(R.id.view_loading);

        BitmapMemCache.prepare(getApplicationContext());
        FileCache.prepare(getApplicationContext());

        site = getIntent().getParcelableExtra("site");
        // The favoris and classement flags pick the mode, and the site extra is read only when
        // both are false.
        isFavoris = getIntent().getExtras().getBoolean("favoris", false);
        isClassement = getIntent().getExtras().getBoolean("classement", false);
        // An empty stored "user" string means nobody is signed in; otherwise a User is built from
        // that string.
        user = prefs.getString("user", "").equals("") ? null : new User(
                prefs.getString("user", ""));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        int gallery_item_size = Math.min(display.getWidth() / 3, display.getHeight() / 3);
        // Columns are rounded up so that cells never exceed a third of the shorter side: width 700
        // and height 1000 give a size of min(233, 333) = 233 and 700 / 233 = 3, but 3 < 3.004, so
        // there are 4 columns.
        int numcols = display.getWidth() / gallery_item_size;
        if (numcols < (double) display.getWidth() / gallery_item_size) {
            numcols += 1;
        }
        // Each cell gets an equal share of the width minus 6 pixels: with 4 columns on a 700-pixel
        // width, 175 - 6 = 169.
        gallery_item_size = display.getWidth() / numcols - 6;

        adapter = new LazyImageAdapter(this, images, gallery_item_size, prefs.getBoolean(
                "prefs_option_agressive_fetch", Data.PREFS_agressivefetch));
        fetcher = new LazyImageFetcher();

        // Only a non-empty saved list fills the fresh one, which the adapter shares, so a rotation
        // before the first page loaded starts over.
        if (savedInstanceState != null) {
            ArrayList<Image> imgs = savedInstanceState.getParcelableArrayList("imgs");
            if (imgs.size() > 0) {
                adapter.addPosts(imgs);
                adapter.notifyDataSetChanged();
            }
        }

        if (prefs.getBoolean("getAll", false)) {
            fetcher.getAll(true);
        }

        if (prefs.getBoolean("sitesadultshow", false)) {
            fetcher.getAdult(true);
        }

        if (user != null) {
            fetcher.setUserId(user.getUserId());
            fetcher.setUserKey(user.getUserKey());
        }

        // Stays empty when the preference is missing; if its JSON fails to parse, the error is
        // logged and any ids read before the failure are kept.
        ArrayList<Integer> acceptList = new ArrayList<>();
        if (prefs.contains("siteslistdisplay")) {
            try {
                JSONArray sitesdisplay = new JSONArray(prefs.getString(
                        "siteslistdisplay", ""));
                for (int i = 0; i < sitesdisplay.length(); i++) {
                    acceptList.add(sitesdisplay.getInt(i));
                }
            } catch (Exception e) {
                Data.Log.w(e);
            }
        }
        fetcher.setAcceptSites(acceptList);

        // Favourites mode needs credentials; without a signed-in user it shows the not-connected
        // text instead.
        if (isFavoris) {
            fetcher.setFavoris(true);
            if (user != null) {
                fetcher.setUserId(user.getUserId());
                fetcher.setUserKey(user.getUserKey());
            } else {
                textNotConnected.setVisibility(View.VISIBLE);
            }
            setTitle(R.string.gallery_favoris_ab_title);
        } else if (isClassement) {
            fetcher.setClassement(true);
            setTitle(R.string.gallery_classement_ab_title);
        } else {
            fetcher.setIdSite(site.getId());
            setTitle(String.format(getString(R.string.gallery_ab_title),
                    site.getTitre(), site.getImagesCount()));
        }
        initActionBar();

        grid = (GridView) findViewById(R.id.gallery_grid);

        // Restoring the page keeps the next fetch from reloading pages already present in the
        // restored images.
        if (savedInstanceState != null) {
            grid.onRestoreInstanceState(savedInstanceState.getParcelable("grid"));
            fetcher.setPage(savedInstanceState.getInt("page"));
            grid.setSelection(savedInstanceState.getInt("position"));
        }

        grid.setNumColumns(numcols);
        grid.setAdapter(adapter);
        // A fetch starts once the visible items reach within 16 of the end of the loaded list.
        grid.setOnScrollListener(new GalleryOnScrollListener(fetcher, adapter, 16));
        grid.setOnItemClickListener(new GalleryOnItemClickListener());
        // Long presses are consumed with no action, so no other handling follows them.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                return true;
            }
        });
    }

    private void initActionBar() {
        // The sort item is hidden only in favourites mode with nobody signed in.
        if (!isFavoris || (isFavoris && user != null)) {
            addActionBarItem(ActionBarItem.Type.SortBySize, ITEM_SORT);
        }
    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        switch (item.getItemId()) {
            case ITEM_SORT:
                showDialog(DIALOG_SORT);
                return true;
            default:
                return super.onHandleActionBarItemClick(item, position);
        }
    }

    private String[] getSortList() {
        String[] listGallerySortLabels = getResources().getStringArray(
                R.array.listGallerySortLabels);
        String[] sorts;
        // Outside ranking mode a date entry is put first, shifting the resource labels up by one;
        // Data.sortToString gets isClassement so it can read the index in either layout.
        if (!isClassement) {
            sorts = new String[listGallerySortLabels.length + 1];
            sorts[0] = getString(R.string.date);
            for (int i = 0; i < listGallerySortLabels.length; i++) {
                sorts[i + 1] = listGallerySortLabels[i];
            }
        } else {
            sorts = listGallerySortLabels;
        }
        return sorts;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog;
        switch (id) {
            case DIALOG_SORT:
                alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_sort_by)
                        .setSingleChoiceItems(getSortList(),
                                sortId,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Picking the current sort again only closes the dialog. A
                                        // new sort cancels the fetcher, sets the sort, empties the
                                        // grid back to page 0, re-enables paging and then loads
                                        // the first page.
                                        if (sortId != which) {
                                            sortId = which;
                                            fetcher.cancel();
                                            fetcher.setSort(Data.sortToString(which,
                                                    isClassement));
                                            clearAdapater();
                                            fetcher.setMorePost();
                                            fetcher.fetchNextPage(adapter);
                                        }
                                        dismissDialog(DIALOG_SORT);
                                    }
                                }).create();
                break;
            default:
                alertDialog = null;
                break;
        }
        return alertDialog;
    }

    /**
     * Resetting the page to 0 makes the next fetchNextPage start from the first page again.
     */
    private void clearAdapater() {
        noPictureTextView.setVisibility(View.GONE);
        images.clear();
        adapter.clear();
        adapter.notifyDataSetChanged();
        fetcher.setPage(0);
    }

    private void setLoadingView(boolean visibility) {
        if (visibility) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A NullPointerException here is swallowed so the superclass state is still saved; any
        // keys not yet written are then absent when restoring.
        try {
            outState.putParcelableArrayList("imgs", images);
            outState.putInt("position", grid.getFirstVisiblePosition());
            outState.putInt("page", fetcher.getPage());
            outState.putParcelable("grid", grid.onSaveInstanceState());
        } catch (NullPointerException ignored) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only favourites mode re-reads the login on each resume, since signing in or out
        // elsewhere changes what it must show.
        if (isFavoris) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            User newUser = prefs.getString("user", "").equals("") ? null : new User(
                    prefs.getString("user", ""));
            if (newUser == null) {
                // On logout, a fetcher that still holds an id causes the grid to be emptied and
                // the not-connected text to be shown.
                if (fetcher.getUserId() > 0) {
                    images.clear();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    textNotConnected.setVisibility(View.VISIBLE);
                }
            } else {
                // A fetcher with no credentials yet, or another account's, takes those of the
                // signed-in user.
                if (fetcher.getUserId() != newUser.getUserId()) {
                    fetcher.setUserId(newUser.getUserId());
                    fetcher.setUserKey(newUser.getUserKey());
                }
                // With no earlier user, or a different one, the grid is emptied and reloaded from
                // page 0.
                if (user == null || !user.compareTo(newUser)) {
                    noPictureTextView.setVisibility(View.GONE);
                    textNotConnected.setVisibility(View.GONE);
                    images.clear();
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    fetcher.setPage(0);
                    fetcher.fetchNextPage(adapter);
                    fetcher.setMorePost();
                }
            }
            user = newUser;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from startImageActivity; result 1 steps to the previous image, 2 to
        // the next, and 3 returns a new rating for the image at the given position.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 1:
                        int position = data.getExtras().getInt("position");
                        int infoPaneVisibility = data.getExtras().getInt(
                                "infopanevisibility");
                        // At position 0 no previous image exists, so nothing is opened.
                        if (position > 0)
                            startImageActivity(position - 1, false, false,
                                    infoPaneVisibility);
                        break;
                    case 2:
                        int pos = data.getExtras().getInt("position");
                        int nextInfoPaneVisibility = data.getExtras().getInt(
                                "infopanevisibility");
                        // Stepping past the last loaded image opens nothing.
                        if ((pos + 1) < images.size()) {
                            startImageActivity(pos + 1, false, data.getExtras().getBoolean(
                                    "diaporama"), nextInfoPaneVisibility);
                            // The exact equality fires one fetch as the viewer comes within
                            // Data.PREFS_prefetchnextimages of the end: with 40 images and that
                            // constant at 5, stepping from position 35 fetches the next page.
                            if ((Data.PREFS_prefetchnextimages + pos) == images.size()) {
                                if (fetcher.hasMorePost()) {
                                    fetcher.fetchNextPage(adapter);
                                }
                            }
                        }
                        break;
                    case 3:
                        int index = data.getExtras().getInt("position");
                        // The position is used without a bounds check, so it must index an image
                        // already in the list.
                        Image image = images.get(index);
                        image.setNote(data.getExtras().getInt("notation"));
                        image.setNotes(data.getExtras().getInt("notes"));
                        break;
                }
                break;
        }
    }

    private void startImageActivity(int pos, boolean elasticAnimation,
                                    boolean diaporama, int infopanevisibility) {
        // Out-of-range positions are ignored, which covers the first and last images when
        // stepping.
        if (pos >= images.size() || pos < 0)
            return;

        Intent i = new Intent(GalleryActivity.this, ViewImageActivity.class);
        i.putExtra("image", images.get(pos));
        i.putExtra("pos", pos);
        i.putExtra("count", images.size());
        // maxLimit marks the last loaded image for the viewer.
        if ((pos + 1) == images.size())
            i.putExtra("maxLimit", true);
        if (diaporama)
            i.putExtra("diaporama", true);
        i.putExtra("infopanevisibility", infopanevisibility);
        startActivityForResult(i, 1);
        // The zoom transition plays only for taps from the grid, not when stepping between images.
        if (elasticAnimation)
            overridePendingTransition(R.anim.zoom_up, R.anim.zoom_exit);
    }

    /**
     * Every grid tap opens the viewer with the info pane value 1.
     */
    private class GalleryOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            startImageActivity(position, true, false, 1);
        }
    }

    /**
     * Drives paging from scroll events and toggles the loading indicator and the no-picture
     * message.
     */
    private class GalleryOnScrollListener implements AbsListView.OnScrollListener {
        LazyImageFetcher fetcher;
        LazyImageAdapter adapter;
        int fetch_threshold;

        public GalleryOnScrollListener(LazyImageFetcher fetcher,
                                       LazyImageAdapter adapter, int fetchThreshold) {
            this.fetcher = fetcher;
            this.adapter = adapter;
            fetch_threshold = fetchThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int first, int visible, int count) {
            // Favourites with nobody signed in never fetch from scrolling.
            if (isFavoris && user == null) {
                return;
            }
            // With 100 items loaded and a threshold of 16, first 80 and 6 visible give 86 > 84, so
            // the next page is requested.
            if (fetcher.hasMorePost() && ((first + visible) > (count - fetch_threshold))) {
                setLoadingView(true);
                fetcher.fetchNextPage(adapter);
            } else if ((!fetcher.hasMorePost()) && adapter.getCount() == 0) {
                // The no-picture message is skipped while the not-connected text is showing, so
                // only one notice appears at a time.
                if (textNotConnected.getVisibility() != View.VISIBLE) {
                    noPictureTextView.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            noPictureTextView.setVisibility(View.VISIBLE);
                        }
                    });
                    setLoadingView(false);
                }
            } else {
                setLoadingView(false);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
    }
}
