/*
 * Backs a grid of square thumbnails: each cell is an ImageView of itemSize by itemSize that shows
 * a loading drawable until the shared ImageLoader supplies the thumbnail. When aggressive mode is
 * on, addPosts also asks the loader for every new item's thumbnail and full image without a target
 * view. Switching the mode off cancels pending prefetches.
 */
package fr.talmelix.bonjour.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.utils.ImageLoader;

import java.util.List;

public class LazyImageAdapter extends BaseAdapter {
	
	
	private List<Image> bjrImages;
	private int itemSize ;
	ImageLoader loader = ImageLoader.getInstance();
	boolean aggressive = true;

	public LazyImageAdapter(Context context, List<Image> bjrImages, int itemSize, boolean ag) { 
		this.bjrImages = bjrImages;
		this.itemSize = itemSize;
		this.aggressive = ag;
		
	}

	@Override
	public int getCount() {
		return bjrImages.size();
	}

	@Override
	public Object getItem(int position) {
		return bjrImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return bjrImages.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image=null;
		
		// A recycled cell is reused as is, keeping the layout params set when it was first
		// created.
		if(convertView != null) {
		    image = (ImageView)convertView;
		    image.setScaleType(ImageView.ScaleType.CENTER);
		}

		if(image == null) {
		    image = new ImageView(parent.getContext());
		    image.setLayoutParams(new AbsListView.LayoutParams(this.itemSize, this.itemSize));
		    
		}
		image.setImageResource(R.drawable.load);
		image.setScaleType(ImageView.ScaleType.CENTER);	
		// The view is tagged with the thumbnail URL it is now bound to, the same URL passed to
		// DisplayImage.
		image.setTag(bjrImages.get(position).getMiniature());
		loader.DisplayImage(bjrImages.get(position).getMiniature(), image);

		return image;
	
	}


	@Override		
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void clear() {
		bjrImages.clear();
	}

	public boolean isAggressive() {
		return aggressive;
	}

	public void setAggressive(boolean ag) {
		this.aggressive = ag;
		// Only turning the mode off has an effect on the loader; turning it on affects later
		// addPosts calls.
		if (!this.aggressive)
			loader.cancelAllPrefetch();
	}

	public void addPosts(List<Image> commit) {
		if(!commit.isEmpty()){
			bjrImages.addAll(commit);
			//prefetch images if needed
			if(aggressive){
				for (Image post: commit ){
					// A null target view requests the image with nothing to display it, for both
					// the thumbnail and the full-size URL.
					loader.DisplayImage(post.getMiniature(),null);
					loader.DisplayImage(post.getUrl(),null);
				}
			}
		}
	}
	
}
