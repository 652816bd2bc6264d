/*
 * Builds checkable rows for a site selector, one per site, showing the site title and colouring
 * adult sites with a dedicated colour.
 */
package fr.talmelix.bonjour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.models.Site;

import java.util.List;

public class SiteSelectedAdapter extends ArrayAdapter<Site> {	
	
	private LayoutInflater mInflater;

	public SiteSelectedAdapter(Context context, List<Site> items) {
		super(context, 0, items);
		mInflater = LayoutInflater.from(context);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {

		// Inflated with a null parent and without reusing convertView, so each row is new and no
		// check state is set here.
		final View view = mInflater.inflate(R.layout.view_sites_selector_item , null);
		
		final CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
		
		final Site item = getItem(position);							
		
		text.setText(item.getTitre());
		if (item.isAdult()){
			text.setTextColor(getContext().getResources().getColor(R.color.sites_adult_color));
		}
		return view;
	}

}
