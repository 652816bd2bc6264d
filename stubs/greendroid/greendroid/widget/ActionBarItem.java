/*
 * Stand-in for GreenDroid's ActionBarItem (an old UI library that no registry serves): a button
 * of the action bar, showing its drawable, or a word when it has none.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import fr.talmelix.bonjour.R;

public class ActionBarItem {

	public enum Type {
		GoHome(R.string.gd_go_home), SortBySize(R.string.gd_sort_by_size);

		private final int label;

		Type(int label) {
			this.label = label;
		}
	}

	private final Button view;
	private final int itemId;

	public ActionBarItem(Context context, Type type, int itemId) {
		this.itemId = itemId;
		view = new Button(context);
		view.setId(R.id.gd_action_bar_item);
		view.setText(type.label);
		view.setTextColor(Color.WHITE);
		view.setBackgroundColor(Color.rgb(0x3f, 0x65, 0x86));
	}

	public ActionBarItem setDrawable(int drawableId) {
		view.setText("");
		view.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		return this;
	}

	public int getItemId() {
		return itemId;
	}

	public View getItemView() {
		return view;
	}
}
