/*
 * Shows one random image, fetched through Api, as a live wallpaper shared by every drawing
 * surface. Each engine runs a Timer that posts StartUpdate to the service handler. StartUpdate
 * asks the Api for a random image from the chosen sites and sort order. loadImage then tries the
 * file cache, an AsyncImageLoader download into that cache file, and the memory cache, and
 * displayImage stores the result in the shared bitmap. That bitmap, the size it was last scaled
 * for and the single loader all live in the service, so engines must register in their onCreate
 * and unregister in onDestroy for displayImage to redraw them.
 */
package fr.talmelix.bonjour.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.Site;
import fr.talmelix.bonjour.utils.Api;
import fr.talmelix.bonjour.utils.BitmapMemCache;
import fr.talmelix.bonjour.utils.FileCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class Wallpaper extends WallpaperService {

	public static final String TAG = "Wallpaper";

    private final Handler mHandler = new Handler();

    // Récupération de l'objet Rouage de l'image
    private Image image;
    
    // Notre bitmap
    private Bitmap bm;
    
    // Les préférences
    private SharedPreferences preferences;
    
    // Le cache fichier
    private FileCache filecache;

    // L'interface de rouage
    private Api api;
    
    // Notre loader
	private AsyncImageLoader loader;
    
    // Toutes nos surfaces applicatives
	private List<MyEngine> engines = new ArrayList<MyEngine>();

	// Utilisé pour savoir si l'écran de l'utilisateur a été changé
	private int currentHeight = -1;
	/**
	 * -1 means no scaling has been done yet, and displayImage sets both back to -1 so each new
	 * image is rescaled on the next drawFrame.
	 */
	private int currentWidth = -1;
	
	// Notre gestionnaire de chargement etc
    protected Handler handler = new Handler();
    
    /**
     * Set to true once a bitmap comes from a cache or the loader, and never set back to false in
     * this class.
     */
    protected boolean isLoaded = false;
    
    /**
     * FileCache and Api are set up here, before any engine exists, because engines call
     * StartUpdate as soon as they are created.
     */
    @Override
    public void onCreate() {
    	
    	// On charge les préférences générales
    	this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	
        // On met en place notre système de cache
        FileCache.prepare(getApplicationContext());
        this.filecache = FileCache.getInstance();
        
        Api.prepare();
        this.api = Api.getInstance();
    	
    	// On met à jour les preferences de sites
    	if (this.preferences.getString(Data.PREFS_NAME_wallpapersites, "").equals("") && !this.preferences.getString("siteslistdisplay", "").equals("")) {
    		// Only runs when no wallpaper site list is stored yet but a display list exists, so an
    		// existing list is never overwritten here.
    		updateWallpaperSitePrefs();
    	}
    	
    	// On s'assure qu'il y a une liste
    	if (this.preferences.getString(Data.PREFS_NAME_wallpapersites, "").equals("")) {
    		return;
    	}
		
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Android can ask for several engines at once (for example a preview next to the active
     * wallpaper), and all of them draw the same shared bitmap.
     */
    @Override
    public Engine onCreateEngine() {
        return new MyEngine(this);
    }
    
    /**
     * Draws the shared bitmap on one surface, scrolls it with the home screen offsets and reacts
     * to preference changes.
     */
    class MyEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
    	
        private final Paint mPaint = new Paint();
        private float mXStep;
        private int mPixels;
        /**
         * Filled by onOffsetsChanged and initFrameParams, and read by drawFrame to scroll and
         * place the image.
         */
        private boolean mHorizontal;
        
        /**
         * Every engine owns its own Timer, so two live engines each schedule their own StartUpdate
         * calls.
         */
        private Timer timer = new Timer();
        
        private int mHeight = -1;
        /**
         * Surface size in pixels, still -1 until the first onSurfaceChanged.
         */
        private int mWidth = -1;
        
        private Wallpaper wp;
        
        // Le downloader
        private Bitmap download;
        
        MyEngine(Wallpaper service) {
            
        	// Les paramètres du texte
        	this.mPaint.setColor(0xffffffff);
            // Plain Paint text size is in pixels, used for the loading message drawn at y = 100.
            this.mPaint.setTextSize(30);
            this.mPaint.setAntiAlias(true);
            this.mPaint.setTextAlign(Paint.Align.CENTER);
            
            // On récupère le callback du setings
            preferences.registerOnSharedPreferenceChangeListener(this);
            
            wp = service;
            download = null;
        }
        
        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
        	// Registering comes first so the image fetched by the immediate first timer run
        	// reaches this engine.
        	super.onCreate(surfaceHolder);
        	
        	// On se signale au wallpapero
        	wp.RegEngine(this);
        	
        	// On lance la routine qui va superviser le rouge automagique
        	netUpdates();
        }
        
        @Override
        public void onDestroy() {
        	
        	// Unregistering, cancelling the timer and dropping queued draws stop all work for this
        	// engine before its surface goes away.
        	wp.UnregEngine(this);
        	timer.cancel();
        	mHandler.removeCallbacks(drawRunner);
        	
        	if (preferences != null) {
        		preferences.unregisterOnSharedPreferenceChangeListener(this);
        	}
        	
            super.onDestroy();
            
        }
        
        /**
         * The interval is stored as a string of minutes, e.g. "30" gives 30 * 60 * 1000 =
         * 1,800,000 ms, with the first run at once. A non-numeric value, or a Timer that was
         * already cancelled, throws here and is only logged, so no updates get scheduled.
         */
        private void netUpdates() {
        	
	        // On lance le chrono qui va nous mettre à jour l'image
	        try {
	        	
	        	// Intervalle de mise à jour en minutes, géré par le système Timer
	        	long time = Long.valueOf(preferences.getString(Data.PREFS_NAME_wallpaperupdatetime, Data.PREFS_wallpaperdefaultupdatetime));
		    	timer.scheduleAtFixedRate(
		    		new TimerTask() {	// On lance la récupération d'une image
		    			@Override
		    			public void run() {
		    				// TimerTask.run executes on the Timer's own thread, so the work is
		    				// posted to the handler's thread instead, which is where the AsyncTask
		    				// in loadImage has to be started.
		    				handler.post(new Runnable() {
		    					@Override
		    					public void run() {
		    						wp.StartUpdate();
		    					}
		    				});
		    			}
		    		},
		    	0, time * 60 * 1000);
		    	
	        } catch (Exception ex) { 
	        	Data.Log.w(ex);
	        }
        	
        }
        
        /**
         * A cancelled java.util.Timer can never schedule again, so a fresh one replaces it before
         * netUpdates is called again.
         */
        private void clearTimer() {
			timer.purge();
			timer.cancel();
			timer = new Timer();
        }
        
        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                drawFrame();
            } else {
            	mHandler.removeCallbacks(drawRunner);
            }
        }
        
        @Override
        public void onSurfaceChanged(SurfaceHolder holder,
                int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            
            mHeight = height;	// la taille qu'occupe le wallpaper
            mWidth = width;
            
            // On regarde si l'affichage a été passé en horizontal
            this.initFrameParams();
            
            // The new size differs from currentWidth/currentHeight, so this draw rescales the
            // shared bitmap.
            drawFrame();
        }
        
        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }
        
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);

            mHandler.removeCallbacks(drawRunner);
        }
        
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
            // xStep is the fraction per home screen page and xPixels the current pixel offset of
            // the scroll, both used by drawFrame.
            mXStep = xStep;
            mPixels = xPixels;
            drawFrame();
        }

        private final Runnable drawRunner = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        
        /**
         * Draws one frame on the locked canvas. A download placeholder is shown when there is no
         * image yet, and nothing is drawn while both are missing. Otherwise the shared bitmap is
         * rescaled if the surface size changed, then shifted with the home screen scroll outside
         * preview.
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                // lockCanvas can return null while the surface isn't ready; the return below still
                // goes through finally, which only unlocks a canvas that was really locked.
                c = holder.lockCanvas();
                Bitmap bm = wp.GetBitmap();
                
                if (c == null) {
                	return;
                }
                // On regarde si on a le downloader
                if (bm == null && download != null) {
                	
                	// On essaye de scaler au mieux ;)
                	double rescaling = (double) mWidth / download.getWidth();
                	// rescaling makes the placeholder exactly as wide as the surface, e.g. 1080 /
                	// 540 = 2.0 turns a 540 px image into 1080 px.
                	int width = (int) (download.getWidth() * rescaling);
                	int offset = (mHeight / 2) - (width / 2);
                	c.drawRect(new Rect(0, 0, mWidth, mHeight), new Paint());
                	c.drawBitmap(Bitmap.createScaledBitmap(download, (int) (download.getWidth() * rescaling), (int) (download.getHeight() * rescaling), true), 0, offset, null);
                	
                	c.drawText(getString(R.string.wallpaper_download), mWidth / 2, 100, mPaint);
                	
                	return;
                	
                }
                if (bm == null) {
                	return;
                }
                
                // On regarde si on doit scaler l'image par rapport à la taille de l'écran
                if (mHeight != currentHeight || mWidth != currentWidth) {
                	// Portrait scales to the surface height, e.g. a 1000x800 image on a 1080x1920
                	// surface gives 1920 / 800 = 2.4, so 2400x1920.
                	double rescaling = (double) mHeight / bm.getHeight();
                
                	// En horizontal, on agrandit l'image par rapport à la largeur
                	if (mHorizontal) {
                		// Landscape scales to 1.5 times the surface width, e.g. 1920 / 1000 * 1.5
                		// = 2.88 gives 2880x2304, drawn below at y = -1080 / 3 = -360.
                		rescaling = ((double) mWidth / bm.getWidth()) * 1.5;
                	}
                	bm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * rescaling), (int) (bm.getHeight() * rescaling), true);
                	
                	// The scaled copy replaces the shared bitmap, so later frames and other
                	// engines reuse it, and a later size change scales this copy, not the
                	// downloaded one.
                	wp.SetBitmap(bm);
                	
                	currentHeight = mHeight;
                	currentWidth = mWidth;
                }
                // Hors aperçu, on fait défiler l'image selon le décalage de l'écran
                if (!isPreview()) {
                	// On détermine le pourcentage de balade qu'on doit faire de la wallpaper
                    float wallpaperWidth = bm.getWidth() - mWidth;
                    float displayWidth = mWidth;
                	// mPixels * (bitmap width - surface width) / surface width, with no step, which
                	// is still 0 before the first offset callback. For example
                	// -540 * (2400 - 1080) / 1080 = -660 moves the image 660 px left.
                	float moveMyWallpaper = mPixels * (wallpaperWidth / displayWidth); 

                    c.translate(moveMyWallpaper, 0);
                }
                if (mHorizontal) {
                	c.drawBitmap(bm, 0, -currentHeight / 3, null);
                } else {
                	c.drawBitmap(bm, 0, 0, null);
                }
                
            } catch (Exception ex) {
            	Data.Log.w(ex);
            } finally {
                // Posting happens even after an exception, as long as the canvas was locked, so
                // the surface is never left locked.
                if (c != null) holder.unlockCanvasAndPost(c);

                // On arrête pour éviter d'appeler le drawframe en cascade
                mHandler.removeCallbacks(drawRunner);
            }
        }
        
        /**
         * Draws the same download placeholder as drawFrame on a canvas it locks itself; the msg
         * argument is not drawn.
         */
        void drawnString(String msg) {
            final SurfaceHolder holder = getSurfaceHolder();

            try {
                Canvas c = holder.lockCanvas();
                
            	// On essaye de scaler au mieux ;)
            	double rescaling = (double) mWidth / download.getWidth();
            	int width = (int) (download.getWidth() * rescaling);
            	int offset = (mHeight / 2) - (width / 2);
            	c.drawRect(new Rect(0, 0, mWidth, mHeight), new Paint());
            	c.drawBitmap(Bitmap.createScaledBitmap(download, (int) (download.getWidth() * rescaling), (int) (download.getHeight() * rescaling), true), 0, offset, null);
                
                c.drawText(getString(R.string.wallpaper_download),mWidth / 2, 100 , mPaint);
                
            } catch (Exception ex) {
            	Data.Log.w(ex);
            }
        }
        
        void initFrameParams() {
        	// On récupère la taille de l'écran de l'utilisateur
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            
            // On détermine si l'écran est en paysage
        	int rotation = display.getOrientation(); 
            // getOrientation gives the rotation as 0 to 3, where 0 and 2 (0° and 180°) count as
            // portrait and 1 and 3 as landscape.
            if (rotation == 0 || rotation == 2) {
            	mHorizontal = false;
        	} else {
        		mHorizontal = true;
        	}
        	
        }

		/**
		 * Every engine receives this callback. A changed interval restarts that engine's timer,
		 * which also fetches at once. In preview any other key immediately clears the image and
		 * fetches a new one, while outside preview other keys are ignored.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
            if (isPreview() && !key.equals(Data.PREFS_NAME_wallpaperupdatetime)) {
        		StartUpdate();
            } else if (key.equals(Data.PREFS_NAME_wallpaperupdatetime)) {
            	clearTimer();
            	netUpdates();
            }
		}

		private void StartUpdate() {
			// Clearing first makes drawFrame draw nothing until the new image is displayed.
			wp.ResetBitmap();			
			wp.StartUpdate();
		}

    }
    
    /**
     * Builds a comma-separated id string for the sites in siteslist, in the order of
     * siteslistdisplay, dropping adult sites unless sitesadultshow is set. For example siteslist
     * ids 3, 5, 7 with 5 adult and display [7, 5, 3] give "7,3," with the trailing comma kept.
     */
    private void updateWallpaperSitePrefs() {
		
    	List<Site> sites = new ArrayList<Site>(); 
		String wallpapersites = "";
		
		// On commence par charger la liste des sites
		if (this.preferences.contains("siteslist")) {
			try {
				sites  = Data.HostsFromJSONArray(new JSONArray(preferences.getString("siteslist", "")));
				
				// On regarde si les sites adultes sont activés
				if (!preferences.getBoolean("sitesadultshow", false)) {
					// Removing through the iterator avoids the ConcurrentModificationException a
					// plain list removal would throw here.
					for (Iterator<Site> site = sites.iterator(); site.hasNext(); ) {
						// on supprime les sites adultes si besoin
						if (site.next().isAdult()) {
							site.remove();
						}
					}
				}				
				
			} catch (JSONException ex) {
	        	Data.Log.w(ex);
			}
		} else {
			// An unreadable siteslist also leaves the list empty, so nothing is written in that
			// case.
			sites = new ArrayList<Site>();
		}
		
		// On charge la liste
		if (this.preferences.contains("siteslistdisplay") && sites.size() > 0) {
			
			try {
				
				// On prend la liste de sites a afficher
				JSONArray sitesdisplay = new JSONArray(preferences.getString("siteslistdisplay", ""));
				
				// Ids missing from siteslist are skipped, and an id repeated in the display list
				// is written twice.
				for (int sd = 0; sd < sitesdisplay.length(); sd++) {
					for (int s = 0; s < sites.size(); s++) {
						if (sites.get(s).getId() == sitesdisplay.getInt(sd)) {
							wallpapersites += sites.get(s).getId() + ",";
						}
					}
				}
				
			} catch (JSONException ex) {
				Data.Log.w(ex);
			} catch (NullPointerException ex) {
				Data.Log.w(ex);				
			}
		}
		
		// et maintenant on update les settings
		if (!wallpapersites.equals("")) {
			// Only a non-empty result is saved, so onCreate keeps retrying this at each start
			// until something is written.
			SharedPreferences.Editor editor = this.preferences.edit();
			editor.putString(Data.PREFS_NAME_wallpapersites, wallpapersites);
			editor.commit();
		}
		
		return;
		
	}

    /**
     * There is no duplicate check; each engine registers once, from its onCreate.
     */
    public void RegEngine(MyEngine engine) {
    	this.engines.add(engine);
    }
    
    public void UnregEngine(MyEngine engine) {
    	this.engines.remove(engine);
    }
    
    public void SetBitmap(Bitmap value) {
    	this.bm = value;
    }
    
    public Bitmap GetBitmap() {
    	return this.bm;
    }
    
    public void ResetBitmap() {
    	this.SetBitmap(null);
    }
    
	/**
	 * Takes the first result of fetchImageRandom for the stored site ids and sort order. A
	 * NullPointerException is swallowed and keeps the previous image, so update reloads it, or
	 * fails inside its own try if there never was one.
	 */
	public void StartUpdate() {
	
		try {
			this.image = api.fetchImageRandom(
				preferences.getString(Data.PREFS_NAME_wallpapersites, ""),
	    		preferences.getString(Data.PREFS_NAME_wallpapersort, Data.PREFS_wallpaperdefaultsort),
	    		"",
	    		0
	    	).get(0);
		} catch (NullPointerException ex) {
		}
	
		update();
		
	}
    
    public void update() {
    	try {
    		// Passing null makes loadImage start from the file cache.
    		loadImage(image.getUrl(), null);
	    	Data.appendLog("Mise \ufffd jour wallpaper. " + new Date().toLocaleString());
    	} catch(Exception ex) {
    		Data.Log.w(ex);
    	}
    }

	/**
	 * Resetting the size markers makes the first engine that draws rescale the new bitmap, then
	 * every registered engine is redrawn.
	 */
	private void displayImage(Bitmap bm) {

		// On force le rescaling de l'image
		currentHeight = -1;
		currentWidth = -1;
		
        SetBitmap(bm);
        
        for (MyEngine engine : engines) {
        	engine.drawFrame();
        }
        
	}
	
	/**
	 * Tries the file cache first. On a miss it starts the single loader, or only rebinds a running
	 * one to this service, so a new url requested while a download runs gets no download of its
	 * own. It then checks the memory cache and the cache file again. Whatever bitmap is found is
	 * shown at once; otherwise display waits for the loader's onPostExecute.
	 */
	private void loadImage(String url, Bitmap bitmap) {
		
    	File file = null;
    	
    	// On essaye d'abord le cache fichier
    	if (bitmap == null) {
    		
    		file = filecache.getFile(url);
    		if (file.exists()) {
    			bitmap = Data.getBitmapFromFile(file);
    		}
    	}
    	
    	// S'il y a un loader, on se reatach simplement dessus pour gérer l'affichage de l'image
    	if (bitmap == null) {
        	
    		if (loader == null) {
    			
		    	// On regarde s'il faut lancer le loader pour s'assurer que le fichier doit etre la
		        if (file == null) {
		        	file = filecache.getFile(url);
		        }
		        
		    	// The loader writes into the same cache file that the next loadImage for this url
		    	// reads.
		    	loader = new AsyncImageLoader(this, file, handler);
		    	loader.execute(url);
    		
    		} else {
    			
    			loader.reattach(this);
    			
    		}
    		
    		BitmapMemCache memcache = BitmapMemCache.getInstance();
    		try {
    			bitmap = memcache.get(url);
    		} catch (Exception ex) {
    			bitmap = null;
    		}
    		
    		if (bitmap == null) {
    			// On a hit here the bitmap is also put into the memory cache for later calls.
    			bitmap = Data.getBitmapFromFile(filecache.getFile(url));
    			if (bitmap != null) {
    				memcache.put(url, bitmap);
    			}
    		} else {
    			isLoaded = true;
    		}

    	} else {
    		isLoaded = true;
    	}
    	
    	if (bitmap != null) {
    		displayImage(bitmap);
    	}
    	
	}
    
	// Le loader qui télécharge l'image en tâche de fond
    private static class AsyncImageLoader extends AsyncTask<String, Integer, Integer> {
    	
        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_FAILED = 1;
        private static final int RESULT_CANCELLED = 2;

        /**
         * Progress is published as a (kind, value) pair: SETMAX with the content length, which
         * HttpURLConnection reports as -1 when unknown, and INCREMENTBY with each chunk's byte
         * count.
         */
        private static final int PROGRESS_SETMAX = 1;
        private static final int PROGRESS_INCREMENTBY = 3;

        Wallpaper wallpaper;

        public void init(Wallpaper wallpaper) {
            this.wallpaper = wallpaper;
        }

        public AsyncImageLoader(Wallpaper wallpaper, File file, Handler hHandler) {
        	// Uses the service handler, so displayImage is posted on the same thread as the
        	// timer-driven updates.
        	handler = hHandler;
        	this.file = file;
            init(wallpaper);
        }

        public void reattach(Wallpaper wallpaper) {
            init(wallpaper);
        }

        // On lance notre tache sur son Thread
        @Override
        protected Integer doInBackground(String... params) {
            int result = RESULT_SUCCESS;
            // Exactly one url is expected; anything else is reported as RESULT_FAILED.
            if (params.length != 1) {
                result = RESULT_FAILED;
            } else {
                try {
                    URL url = new URL(params[0]);
                    
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    
                    publishProgress(PROGRESS_SETMAX, conn.getContentLength());
                                        
                    if (isCancelled()) {
                        return RESULT_CANCELLED;
                    }
                    
                    InputStream input = conn.getInputStream();
                    
	                OutputStream output = new FileOutputStream(file);
	
	                byte[] bytes = new byte[4096];
	                int count;
	                // The stream is copied in chunks of up to 4096 bytes. A cancel between chunks
	                // closes and deletes the partial file so the cache never holds half an image.
	                while ((count = input.read(bytes)) != -1) {
	                    publishProgress(PROGRESS_INCREMENTBY, count);
	                    if (isCancelled()) {
	                        output.close();
	                        file.delete();
	                        return RESULT_CANCELLED;
		                }
	                    output.write(bytes, 0, count);
	                }
	                input.close();
	                output.close();
                    
                } catch (MalformedURLException ex) {
                    // A bad url or any network or file error ends as RESULT_FAILED, and nothing is
                    // displayed for it.
                    result = RESULT_FAILED;
                } catch (IOException ex) {
                    // a broken transfer leaves no half image in the cache
                    file.delete();
                    result = RESULT_FAILED;
                }
            }
            return result;
        }

        private File file;
        private Handler handler;
        
        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the thread that executed the task. On success the cache file is decoded and
            // shown after a 100 ms delay through the handler; any other result only prints a
            // message.
            switch(result) {
            	case RESULT_SUCCESS:
            		
            		// On peut grab l'image
            		final Bitmap bitmap = Data.getBitmapFromFile(file);
            		
            		if (bitmap != null) {
            		
	            		handler.postDelayed(new Runnable() {
	            		    @Override
	            		    public void run() {
	            		        wallpaper.displayImage(bitmap);
	            		    }
	            		    
	            		}, 100L);
	            		
            			wallpaper.isLoaded = true;
	            		
	            		break;
            		} else {
            			System.out.println("AsyncImageLoader erreur 1");
            			break;
            		}
                
            	case RESULT_FAILED:
            		System.out.println("AsyncImageLoader erreur 2");
            		break;
            		
            	case RESULT_CANCELLED:
            		System.out.println("AsyncImageLoader erreur 3");
            		break;
            }
            
            // Always cleared, whatever the result, so the next loadImage can start a new download.
            wallpaper.loader = null;
            
        }
        
    }

}
