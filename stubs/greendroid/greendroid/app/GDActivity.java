/*
 * Stand-in for GreenDroid's GDActivity (an old UI library that no registry serves): an activity
 * whose layout sits below a plain action bar showing the title and the added items.
 */
package greendroid.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.talmelix.bonjour.R;

import greendroid.widget.ActionBarItem;

public class GDActivity extends Activity {

	private LinearLayout bar;
	private TextView title;

	/**
	 * Shows the layout below the action bar.
	 */
	public void setActionBarContentView(int layoutResID) {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		bar = new LinearLayout(this);
		bar.setId(R.id.gd_action_bar);
		bar.setBackgroundColor(Color.rgb(0x2e, 0x4a, 0x62));
		title = new TextView(this);
		title.setId(R.id.gd_action_bar_title);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setPadding(16, 16, 16, 16);
		title.setText(getTitle());
		bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		root.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		View content = getLayoutInflater().inflate(layoutResID, root, false);
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
	}

	@Override
	protected void onTitleChanged(CharSequence newTitle, int color) {
		super.onTitleChanged(newTitle, color);
		if (title != null)
			title.setText(newTitle);
	}

	public ActionBarItem addActionBarItem(ActionBarItem.Type type, int itemId) {
		final ActionBarItem item = new ActionBarItem(this, type, itemId);
		final int position = bar.getChildCount() - 1;
		item.getItemView().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onHandleActionBarItemClick(item, position);
			}
		});
		bar.addView(item.getItemView());
		return item;
	}

	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		return false;
	}
}
