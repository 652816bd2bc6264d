/*
 * Fills a comment list: each row shows the author with the post date formatted as a medium date,
 * the comment text with smileys turned into spans, and the avatar when a URL is present. The
 * adapter keeps the same list it gave to ArrayAdapter, so addPosts appends to the data the adapter
 * shows. Callers still call notifyDataSetChanged to refresh.
 */
package fr.talmelix.bonjour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.models.Commentaire;
import fr.talmelix.bonjour.utils.SmileyParser;

import greendroid.image.ImageLoader;
import greendroid.widget.AsyncImageView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class CommentaireAdapter extends ArrayAdapter<Commentaire> {
	  
	private LayoutInflater inflater;
	private List<Commentaire> commentaires;
	private SmileyParser smiley ;
	
	ImageLoader imageLoader ;
		  
	  public CommentaireAdapter(Context context, List<Commentaire> mediaItems) {
		  super(context, 0, mediaItems);
		  inflater = (LayoutInflater)context.getSystemService(
		      Context.LAYOUT_INFLATER_SERVICE);
		  this.commentaires = mediaItems;
		  //On init le parseur de smile
		  SmileyParser.init(getContext());
		  smiley=SmileyParser.getInstance();
		}
		  
		public int getCount() {
		    return commentaires.size();
		}
		  
		public Commentaire getItem(int position) {
		    return commentaires.get(position);
		}
		  
		public long getItemId(int position) {
		    // Ids come from each comment's hashCode, so they depend on how Commentaire defines it.
		    return commentaires.get(position).hashCode();
		}
		  
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 
			// A new row is inflated on every call and convertView is never reused, so no state
			// from earlier rows carries over.
			View view = inflater.inflate(R.layout.view_image_infos_comment, parent,false);
			  
		    TextView textAuthor = (TextView) view.findViewById(R.id.image_infos_author);
		    TextView textCommentaire = (TextView) view.findViewById(R.id.image_infos_text);
		  
		    Commentaire item = getItem(position);
		    // getAdded holds seconds since the epoch, turned through a float into milliseconds.
		    textAuthor.setText(getContext().getString(R.string.view_image_infos_comment_posted, item.getUser(), DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date((long) (Float.valueOf(item.getAdded())*1000)))));
		    textCommentaire.setText(smiley.addSmileySpans(	item.getTexte()));
		    
		    
		  //On charge l'image de l'avatar de user si besoin
		    if (!item.getAvatar().equals("")){
		    	AsyncImageView image = (AsyncImageView)view.findViewById(R.id.image_infos_avatar);
		    	image.setUrl(item.getAvatar());
		    	image.setVisibility(View.VISIBLE);
		    }

			    
		  
		    return view;
		  }
		@Override		
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		public void addPosts(List<Commentaire> commit) {
			// Appends in place; an empty batch changes nothing.
			if(!commit.isEmpty()){
				commentaires.addAll(commit);
			}
		}



}
