/*
 * Pages image lists from the Api in an AsyncTask. Setters fill one URLEnclosure describing the
 * query, fetchNextPage starts a task only when none is running, and the task publishes each page,
 * filtered by accepted sites, to the adapter on the UI thread. The fetcher field acts as a lock,
 * cleared when the task ends or is cancelled. The task advances the shared enclosure's page, and
 * reached_end records a short or failed page so callers can stop through hasMorePost.
 */
package fr.talmelix.bonjour.utils;

import android.os.AsyncTask;

import fr.talmelix.bonjour.adapter.LazyImageAdapter;
import fr.talmelix.bonjour.models.Image;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LazyImageFetcher {

	public class URLEnclosure {
		public int page;
		public int limit;
		public int idSite;
		public String sort;
		public boolean adult;
		public boolean all;
		public int userId;
		public String userKey;
		public boolean favoris;
		public boolean classement;
		//day in seconds, 0 when not browsing a day
		public long day;
		//last visit, sent when viewed images are hidden
		public long since;
		public List<Integer> acceptSites;

		public URLEnclosure() {
			// Defaults: page 0, ten images per page, site 0.
			this(0, 10, 0);
		}

		public URLEnclosure(int p, int l, int id) {
			this.page = p;
			this.limit = l;
			this.idSite = id;
			this.sort = "date";
			this.userKey = "";
			this.acceptSites = new ArrayList<Integer>();
		}
	}

	private AsyncPostFetcher fetcher = null;
	private URLEnclosure enclosure = null;
	boolean reached_end = false;

	//create fetcher with default url enclosure
	public LazyImageFetcher() {
		this.enclosure = new URLEnclosure();
	}

	//current page
	public int getPage() {
		return this.enclosure.page;
	}

	//set current page and reset end status if page changed
	public boolean setPage(int page) {
		if (page < 0)
			page = 0;
		// A negative page is clamped to 0; the result is true only when the page changed, and only
		// then is the end status reset. Calling setPage(2) while on page 2 returns false and keeps
		// the end status.
		boolean result = (this.enclosure.page == page);
		this.enclosure.page = page;
		if (!result)
			this.reached_end = false;
		return !result;
	}

	//only images of these sites are kept, unless the list is empty
	public void setAcceptSites(List<Integer> sites) {
		// The caller's list itself is kept and read later on the background thread, so changes to
		// it affect running fetches.
		this.enclosure.acceptSites = sites;
	}

	public void setHideViewedImages(boolean hide, long lastVisit) {
		this.enclosure.since = hide ? lastVisit : 0;
	}

	public void setDay(long day) {
		this.enclosure.day = day;
	}

	public void getAll(boolean all) {
		this.enclosure.all = all;
	}

	public void getAdult(boolean adult) {
		this.enclosure.adult = adult;
	}

	public int getUserId() {
		return this.enclosure.userId;
	}

	public void setUserId(int userId) {
		this.enclosure.userId = userId;
	}

	public void setUserKey(String userKey) {
		this.enclosure.userKey = userKey;
	}

	public void setFavoris(boolean favoris) {
		this.enclosure.favoris = favoris;
	}

	public void setClassement(boolean classement) {
		this.enclosure.classement = classement;
	}

	public void setIdSite(int idSite) {
		this.enclosure.idSite = idSite;
	}

	public void setSort(String sort) {
		this.enclosure.sort = sort;
	}

	//start fetching next page of posts
	public void fetchNextPage(LazyImageAdapter adapter) {
		// A call while a task runs is ignored, not queued.
		if (this.fetcher == null) {
			this.fetcher = new AsyncPostFetcher(adapter, this);
			this.fetcher.execute(this.enclosure);
		}
	}

	//cancel active thread
	public void cancel() {
		if (this.fetcher != null) {
			this.fetcher.cancel(true);
			// Cleared at once so a new fetch can start; onCancelled then leaves this newer task in
			// place.
			this.fetcher = null;
		}
	}

	//end status
	public boolean hasMorePost() {
		return !this.reached_end;
	}
	public void noMorePosts() {
		this.reached_end = true;
	}
	public void setMorePost() {
		this.reached_end = false;
	}

	//fetches images in new thread, hands each page to the adapter on the UI thread
	private static class AsyncPostFetcher extends AsyncTask<URLEnclosure, List<Image>, Integer> {
		LazyImageAdapter adapter;
		LazyImageFetcher fetcher;
		boolean ended = false;

		AsyncPostFetcher(LazyImageAdapter a, LazyImageFetcher f) {
			this.adapter = a;
			this.fetcher = f;
		}

		/**
		 * Favorites win over the ranking, the ranking over a day, and a day over the plain index.
		 */
		private static List<Image> fetch(Api api, URLEnclosure e) {
			if (e.favoris)
				return api.getFavoris(e.userId, e.userKey, e.page, e.limit, e.sort, e.adult, e.all);
			if (e.classement)
				return api.getClassement(e.page, e.limit, e.sort, e.adult, e.all, e.userKey, e.userId);
			if (e.day != 0)
				return api.getDay(e.day, e.page, e.limit, e.adult, e.all, e.since, e.userKey, e.userId);
			return api.fetchImagesIndex(e.idSite, e.page, "", e.limit, e.sort, e.adult, e.all, e.userKey, e.userId);
		}

		//background thread job
		@SuppressWarnings("unchecked")
		protected Integer doInBackground(URLEnclosure... params) {
			int fetched_posts_count = 0;

			for (URLEnclosure enclosure : params) {
				// Filtering can shrink a page, so pages are fetched until limit images are kept:
				// with limit 10, a full page keeping 4 leads to the next page.
				while (enclosure.limit > fetched_posts_count && !isCancelled()) {
					Api site_api = Api.getInstance();
					if (site_api == null) {
						// Without an Api nothing is published; onPostExecute still runs and clears
						// the lock.
						return 0;
					}

					List<Image> images = fetch(site_api, enclosure);

					//request failed or short page: nothing more to fetch, once this page is shown
					ended = images == null || images.size() < enclosure.limit;
					if (images == null || isCancelled())
						break;

					// Counted before filtering, so a short page is judged by what the API
					// returned, not by what was kept.
					int returned = images.size();
					if (!enclosure.acceptSites.isEmpty()) {
						for (Iterator<Image> it = images.iterator(); it.hasNext();) {
							if (!enclosure.acceptSites.contains(it.next().getIdSite()))
								it.remove();
						}
					}
					publishProgress(images);
					fetched_posts_count += images.size();
					// Raised on the shared enclosure, so the next fetchNextPage continues from the
					// following page.
					enclosure.page++;

					if (returned < enclosure.limit)
						break;
				}
			}

			return fetched_posts_count;
		}

		protected void onProgressUpdate(List<Image>... values) {
			// A page arriving after cancel is dropped so a reset adapter does not get stale
			// images.
			if (isCancelled())
				return;
			adapter.addPosts(values[0]);
			adapter.notifyDataSetChanged();
		}

		//clear lock upon cancellation
		protected void onCancelled() {
			// Only clears the lock if no newer task has taken it.
			if (this.fetcher.fetcher == this)
				this.fetcher.fetcher = null;
		}

		//clear lock upon completion
		protected void onPostExecute(Integer result) {
			this.fetcher.fetcher = null;
			// ended reflects the last request: a page of 7 with limit 10 marks the end.
			if (ended)
				fetcher.noMorePosts();
			adapter.notifyDataSetChanged();
		}
	}
}
