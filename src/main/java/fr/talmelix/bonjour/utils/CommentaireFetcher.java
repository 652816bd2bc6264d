package fr.talmelix.bonjour.utils;

import android.os.AsyncTask;

import fr.talmelix.bonjour.adapter.CommentaireAdapter;
import fr.talmelix.bonjour.models.Commentaire;

import java.util.List;

public class CommentaireFetcher {

	public class URLEnclosure {
		public int page;
    	public int limit;
    	public int idImage;
    	
    	public URLEnclosure() {
    		this(1, 10, 0);
    	}

    	public URLEnclosure(int p, int l, int id) {
    		this.page = p;
    		this.limit = l;
    		this.idImage = id;
    	}
    }
	
	private AsyncPostFetcher fetcher = null;
	private URLEnclosure enclosure = null;
	boolean reached_end = false;

	//create fetcher with default url enclosure
	public CommentaireFetcher() {
		this.enclosure = new URLEnclosure();
	}
	
	//create fetcher with custom url enclosure
	public CommentaireFetcher(URLEnclosure e) {
		this.enclosure = e;
	}
	
	//current page
	public int getPage() {
		return this.enclosure.page;
	}
	
	//set current page and reset end status if page changed
	public boolean setPage(int page) {
		if (page < 1)
			page = 1;
		boolean result = (this.enclosure.page == page);
		this.enclosure.page = page;
		if (!result)
			this.reached_end = false;// /!\ don't remove ! 
		return !result;
	}
	
	//set current image
	public void setImageId (int imageId)
	{
		this.enclosure.idImage = imageId;
	}
	
	//get current image
	public int getImageId ()
	{
		return this.enclosure.idImage;
	}
	
	//limit post per page and reset end status if limit changed
	public boolean setPageLimit(int limit) {
		boolean result = (this.enclosure.limit == limit);
		this.enclosure.limit = limit;
		if (!result)
			this.reached_end = false;//Say you changed one of parameters, now the data is just different -> refresh post
		return !result;
	}

	//retrieve fetcher enclosure
	public URLEnclosure getURLEnclosure() {
		return this.enclosure;
	}
	
	//start fetching next page of posts
	public void fetchNextPage(CommentaireAdapter adapter) {
		if (this.fetcher == null) {
			this.fetcher = new AsyncPostFetcher(adapter, this);
			this.fetcher.execute(this.enclosure);
		}
	}
	
	//cancel active thread
	public void cancel() {
		if (this.fetcher != null) {
			this.fetcher.cancel(true);
			this.fetcher = null;
		}
	}
	
	//end status
	public boolean hasMorePost() {
		return !this.reached_end;
	}
	public void noMorePosts () {
		this.reached_end = true;
	}
	public void setMorePost () {
		this.reached_end = false;
	}
	
	//fetches post in new thread
	private static class AsyncPostFetcher extends AsyncTask<URLEnclosure, List<Commentaire>, Integer> {
		CommentaireAdapter adapter;
		CommentaireFetcher fetcher;
		
		//constructor 
		AsyncPostFetcher(CommentaireAdapter a, CommentaireFetcher f) {
			this.adapter = a;
			this.fetcher = f;
		}
		
		//background thread job
		protected Integer doInBackground(URLEnclosure... params) {
			int fetched_posts_count = 0;
			
			for (URLEnclosure enclosure : params) {
				while (enclosure.limit > fetched_posts_count && !isCancelled()) {
					int fetched;
					
					//fetch posts
					Api site_api = Api.getInstance();
					if (site_api == null) {
						return 0;
					}
					
					List<Commentaire> comms = site_api.fetchCommentsIndex(enclosure.idImage, enclosure.page, enclosure.limit);
					
					if (comms == null) {
						//request failed: wait a moment, then stop; the list asks again
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							//cancelled while waiting
						}
						break;
					}
					
					if(comms.size() == 0){
						//no comment retrieved
						fetcher.noMorePosts();
						break;
					}
					
					//thread could have died while api searched posts
					if (isCancelled())
						break;
					
					//hand posts to the UI thread, which adds them to the adapter and updates
					fetched = comms.size();

					publishProgress(comms);
					
					//no need to refetch, we can just increment count
					fetched_posts_count += fetched;
					this.fetcher.enclosure.page++;
				}
			}
			
			return fetched_posts_count;
		}
		
		protected void onProgressUpdate(List<Commentaire>... values) {
			adapter.addPosts(values[0]);
			adapter.notifyDataSetChanged();
		}
		
		//clear lock upon cancellation, unless a newer task holds it
		protected void onCancelled() {
			if (this.fetcher.fetcher == this)
				this.fetcher.fetcher = null;
		}
		
		//clear lock upon completion
		protected void onPostExecute(Integer result) {
			this.fetcher.fetcher = null;
			adapter.notifyDataSetChanged();
		}
	}
}
