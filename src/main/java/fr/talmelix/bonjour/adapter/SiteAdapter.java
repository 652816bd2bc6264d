/*
 * Renders the site list with alternating row layouts and fills in title, description and a line
 * built from the site link and its image count. For the icon it first looks for a bundled drawable
 * named after the site id, and otherwise downloads the site image into a separate async view.
 */
package fr.talmelix.bonjour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.models.Site;

import greendroid.image.ImageLoader;
import greendroid.widget.AsyncImageView;

import java.util.List;

public class SiteAdapter extends ArrayAdapter<Site> {


	private LayoutInflater inflater;

	ImageLoader imageLoader ;

	public SiteAdapter(Context context, List<Site> mediaItems) {
		super(context, 0, mediaItems);
		inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//Variable layout
		View view;
		//On change le style en fonction de la position pair ou impaire
		if (position%2==0) {
			view = inflater.inflate(R.layout.view_sites_item_pair, parent,false);
		}else{
			view = inflater.inflate(R.layout.view_sites_item_impair, parent,false);
		}

		TextView textTitle = (TextView) view.findViewById(R.id.site_titre);
		TextView textDescription = (TextView) view.findViewById(R.id.site_description);
		TextView textLien = (TextView) view.findViewById(R.id.site_lien);
		ImageView image = (ImageView) view.findViewById(R.id.site_img) ;
		
		Site item = getItem(position);
		
		//recupere l'id dune ressource
		int resID= getContext().getResources().getIdentifier("ic_site_" + item.getId(), "drawable", getContext().getPackageName());
		
		//utilise l'icone si elle existe
		if (resID > 0) {
			image.setImageResource(resID);
		}else { //sinon on charge limage par defaut
			AsyncImageView imageAsync = (AsyncImageView)view.findViewById(R.id.site_img_async);
			imageAsync.setUrl(item.getImage()) ;	
			// The static icon view is hidden and the async view shown, so exactly one icon appears
			// per row.
			image.setVisibility(View.GONE);
			imageAsync.setVisibility(View.VISIBLE);
		}
		
		textTitle.setText(item.getTitre());
		textDescription.setText(item.getDescription());
		textLien.setText(getContext().getString(R.string.sites_item_title, item.getLien(), item.getImagesCount()));
	

		return view;
	}


}
