/*
 * Stand-in for GreenDroid's GDListActivity (an old UI library that no registry serves): here a
 * plain ListActivity.
 */
package greendroid.app;

import android.app.ListActivity;

public class GDListActivity extends ListActivity {
}
