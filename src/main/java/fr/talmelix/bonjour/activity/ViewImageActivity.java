/*
 * Shows one image from a list full screen and lets a logged-in user rate it, comment on it and
 * toggle it as a favorite, with each network call made through Api on a worker thread. The bitmap
 * comes from a retained instance, the disk FileCache or BitmapMemCache, and otherwise from
 * AsyncImageLoader, which downloads into the cache file while a progress bar runs. Navigation ends
 * the activity with result code 1 (previous), 2 (next) or 3 (back), carrying the position and pane
 * state for the caller. Across configuration changes the loader and the finished bitmap are handed
 * over through onRetainNonConfigurationInstance. Zoom and scroll position are saved as fractions
 * and replayed once the view has been laid out.
 */
package fr.talmelix.bonjour.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.image.ImageViewTouch;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.User;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ViewImageActivity extends Activity {
	private SharedPreferences preferences;
	private Api api;
	/**
	 * Set once a bitmap is on screen, either here or by AsyncImageLoader.onPostExecute; until then
	 * onPrepareOptionsMenu hides the image menu items.
	 */
	public boolean isLoaded = false;
	/**
	 * True while the slideshow runs; the delayed check in startDiaporama reads it, and goToNext
	 * passes it to the caller so the next image can continue the slideshow.
	 */
	private boolean diaporama = false;
	/**
	 * Built with the activity on the main thread, so Runnables that worker threads post to it
	 * touch the views there.
	 */
	private Handler handler = new Handler();
	ImageViewTouch image;
	RelativeLayout infopane;
	LinearLayout infopanemanipulate, infopaneactions;
	private TextView textComment, texteNote, textFavoris, texteZoomMore, texteZoomLess;
	private User user;
	private int imageCount;
	long timeStart;
	int pos;
	FileCache filecache;
	Image img;
	String image_url;
	/**
	 * Non-null only while a download is pending: either created in loadImage or taken from a
	 * retained ConfigurationEnclosure, and set back to null by the loader when it finishes.
	 */
	AsyncImageLoader loader;
	/**
	 * 0 hides the info pane, 1 shows it with the action row, 2 shows it with the zoom row;
	 * setInfoPane only ever stores these three values.
	 */
	private int infoPaneStatus;
	private final int DIALOG_NOTE = 1;
    private final int DIALOG_COMMENT = 2;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_image);

        // FileCache and Api are prepared before getInstance is called on them.
        FileCache.prepare(getApplicationContext());
		filecache = FileCache.getInstance();

		Api.prepare();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		api = Api.getInstance();
		// An empty "user" preference means nobody is logged in; every rate, comment and favorite
		// action checks for null and sends the user to LoginActivity instead.
		user = (preferences.getString("user", "").equals("") ? null
				: new User(preferences.getString("user", "")));

		Intent intent = getIntent();

		img = intent.getParcelableExtra("image");
		// "count" of 0 hides both the "(n/count)" prefix and the slideshow menu item.
		pos = intent.getExtras().getInt("pos");
		imageCount = intent.getExtras().getInt("count");
		infoPaneStatus = intent.getExtras().getInt("infopanevisibility", Data.PREFS_imagedefaultpanestatus);
		texteNote = (TextView) findViewById(R.id.view_image_text_rate);
		textComment = (TextView) findViewById(R.id.view_image_text_comment);
		textFavoris = (TextView) findViewById(R.id.view_image_text_favorites);
		texteZoomMore = (TextView) findViewById(R.id.view_image_text_zoom_more);
		texteZoomLess = (TextView) findViewById(R.id.view_image_text_zoom_less);

		// When the note or the comment count is 0, the layout's own text stays in place.
		if (img.getNote() > 0)
			texteNote.setText(getString(R.string.image_note_result, img.getNote()));

		if (img.getNbComments() > 0)
			textComment.setText(getString(R.string.image_comment_result, img.getNbComments()));

		// Underlining marks state that belongs to the user: the favorite label when the image is
		// already a favorite, and the note when the user has voted.
		if (user != null) {
			if (user.isInFavorite(img.getId())) {
				SpannableString content = new SpannableString(
						getString(R.string.image_favorite));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				textFavoris.setText(content);
			}
			if (img.getVote() > 0) {
				SpannableString content = new SpannableString(getString(
						R.string.image_note_result, img.getNote()));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				texteNote.setText(content);
			}
		}

		texteNote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (user == null) {
					Toast.makeText(ViewImageActivity.this, 
							R.string.toast_login_required, Toast.LENGTH_SHORT).show();
					startLoginActivity();
				} else {
					showDialog(DIALOG_NOTE);
				}
			}
		});

		textComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (user == null) {
					Toast.makeText(ViewImageActivity.this, 
							R.string.toast_login_required, Toast.LENGTH_SHORT).show();
					startLoginActivity();
				} else {
					showDialog(DIALOG_COMMENT);
				}
			}
		});

		textFavoris.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (user == null) {
					Toast.makeText(ViewImageActivity.this, 
							R.string.toast_login_required, Toast.LENGTH_SHORT).show();
					startLoginActivity();
				} else {
					final ProgressDialog loadingFavoris = ProgressDialog.show(v.getContext(),
							ViewImageActivity.this.getString(R.string.please_wait),
							ViewImageActivity.this.getString(R.string.image_favoris_loading), 
									true);
					// The current membership decides between remove and add. Toasts and label
					// changes are posted to the UI thread, while the local User is changed and
					// saved to preferences on this worker thread.
					new Thread() {
						public void run() {
							if (user.isInFavorite(img.getId())) {
								if (api.favorisRemove(img.getId(),
										user.getUserId(), user.getUserKey())) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(ViewImageActivity.this,
													R.string.toast_favoris_deleted,
													Toast.LENGTH_SHORT).show();
											textFavoris.setText(R.string.image_favorite);
										}
									});
									// updateUser writes the changed favorites back to the "user"
									// preference, so the next updateUserPrefs sees them.
									user.removeFavoris(img.getId());
									updateUser();
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													ViewImageActivity.this,
													R.string.toast_error,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							} else {
								if (api.favorisAdd(img.getId(),
										user.getUserId(), user.getUserKey())) {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(ViewImageActivity.this,
													R.string.toast_favoris_added,
													Toast.LENGTH_SHORT).show();
											SpannableString content = new SpannableString(
													getString(R.string.image_favorite));
											content.setSpan(new UnderlineSpan(),
													0, content.length(), 0);
											textFavoris.setText(content);
										}
									});
									user.addFavoris(img.getId());
									updateUser();
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											Toast.makeText(
													ViewImageActivity.this,
													R.string.toast_error,
													Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
							loadingFavoris.dismiss();
						}
					}.start();
				}
			}
		});

		// Steps of 0.5 capped at the maximum; for example scale 2.8 with a maximum of 3 gives 3.3,
		// which is over the cap, so the zoom goes to 3.
		texteZoomMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (image.getScale() + 0.5f <= image.getMaxZoom()) {
					image.zoomTo(image.getScale() + 0.5f);
				} else {
					image.zoomTo(image.getMaxZoom());
				}
			}
		});

		// Steps of 0.5 with a floor of 1 (the fitted scale); 1.3 would drop to 0.8, so the zoom
		// goes to 1.
		texteZoomLess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (image.getScale() - 0.5f >= 1f) {
					image.zoomTo(image.getScale() - 0.5f);
				} else {
					image.zoomTo(1f);
				}
			}
		});

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		image_url = img.getUrl();

		image = (ImageViewTouch) findViewById(R.id.view_image_image);
		infopane = (RelativeLayout) findViewById(R.id.view_image_infopane);
		infopanemanipulate = (LinearLayout) findViewById(R.id.view_image_infopane_manipulate);
		infopaneactions = (LinearLayout) findViewById(R.id.view_image_infopane_actions);
		image.setActivity(this);
		DateFormat formatter = new SimpleDateFormat("dd MMM yyyy",
				Locale.getDefault());
		// The image date is in seconds since the epoch, turned through a float into milliseconds
		// for Date.
		Date date = new Date((long) (Float.valueOf(img.getDate()) * 1000f));
		TextView infos = (TextView) findViewById(R.id.view_image_infopane_info);
		// With pos 2 and count 20 the text reads "(3/20) " followed by the site and the formatted
		// date; pos is zero-based.
		String texte = (imageCount > 0 ? "(" + (pos + 1) + "/" + imageCount + ") "
				: "")
				+ img.getSite() + " - " + formatter.format(date);
		infos.setText(texte);
		// Applies the pane state received in the intent without a fade, and normalizes any value
		// other than 1 or 2 to hidden.
		setInfoPane(infoPaneStatus, false);

		// Each tap moves to the next pane state: 0 to 1, 1 to 2, and 2 to 3, which setInfoPane
		// treats as hidden and stores as 0.
		image.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (infoPaneStatus > 2) {
					setInfoPane(0, true);
				} else
					setInfoPane(infoPaneStatus + 1, true);
			}
		});

		Bitmap image_bmp = null;
		// Set only after a configuration change; it holds the still-running loader or the bitmap
		// that was already shown.
		ConfigurationEnclosure enclosure = (ConfigurationEnclosure) getLastNonConfigurationInstance();
		if (enclosure != null) {
			loader = enclosure.loader;
			image_bmp = enclosure.bitmap;
		}

		loadImage(image_bmp);

		if (savedInstanceState != null) {
			final float old_scale = savedInstanceState.getFloat("image_scale");
			final float old_center_x = savedInstanceState
					.getFloat("image_center_x");
			final float old_center_y = savedInstanceState
					.getFloat("image_center_y");
			final float old_width = savedInstanceState.getFloat("image_width");

			setInfoPane(savedInstanceState.getInt("infopanevisibility", infoPaneStatus), false);

			// Posted so that it runs after the view is laid out and has its bitmap rect and base
			// scale.
			image.post(new Runnable() {
				@Override
				public void run() {
					try {
						if (old_scale > 0) {
							// The saved value is scale times base scale, an absolute zoom, so
							// dividing by the new base scale turns it back into this view's
							// relative zoom, clamped to between 1 and the maximum. A saved -1
							// means the image was unzoomed.
							float target_scale = old_scale
									/ image.getBaseScale();
							image.zoomTo(Math.min(image.getMaxZoom(),
									Math.max(1f, target_scale)));
						} else {
							image.zoomTo(1f);
						}

						// The center was saved as a fraction of the bitmap rect, for example 0.5
						// and 0.25, so multiplying by the new rect size and scrolling by the
						// difference puts the same spot of the image back in the middle.
						PointF from_pt = image.getViewportCenter();
						RectF now_rect = image.getBitmapRect();
						image.scrollBy(from_pt.x - old_center_x
								* now_rect.width(), from_pt.y - old_center_y
								* now_rect.height());
						image.center(true, true);

						// The ratio of the old displayed width to the new one; it is 1 when
						// rotation did not change the on-screen size.
						float factor = old_width
								/ image.getBitmapRect().width();

						Animation anim;

						// Within 5% of the same size, a short pulse plays: it grows to 1.2 over
						// 250 ms, then shrinks by 1/1.2 over the next 250 ms and ends at the
						// original size.
						if (Math.abs(factor - 1) < 0.05) {
							AnimationSet animset = new AnimationSet(false);

							anim = new ScaleAnimation(1, 1.2f, 1, 1.2f,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
							anim.setInterpolator(new AccelerateInterpolator());
							anim.setDuration(250);
							animset.addAnimation(anim);

							anim = new ScaleAnimation(1, 1f / 1.2f, 1,
									1f / 1.2f, Animation.RELATIVE_TO_SELF,
									0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
							anim.setInterpolator(new DecelerateInterpolator());
							anim.setDuration(250);
							anim.setStartOffset(250);
							animset.addAnimation(anim);

							anim = animset;
						} else {
							// Otherwise the image starts at its old apparent size and springs to
							// the new one; for example an old width of 800 on a new width of 400
							// gives a factor of 2, scaling from 2 down to 1 with overshoot.
							anim = new ScaleAnimation(factor, 1, factor, 1,
									Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
							anim.setInterpolator(new OvershootInterpolator());
							anim.setDuration(500);
						}

						image.clearAnimation();
						image.startAnimation(anim);
					} catch (NullPointerException e) {
						image.post(this);
					}
				}
			});
		}
	}

	/**
	 * Switches the pane between states 1 and 2 only by swapping which row is visible. Fades are
	 * used only when the pane is shown or hidden, and only if animate is set.
	 */
	private void setInfoPane(int p, boolean animate) {
		if (p == 1) {
			infopane.setVisibility(View.VISIBLE);
			if (animate) {
				Animation anim = new AlphaAnimation(0, 1);
				anim.setDuration(300);
				infopane.startAnimation(anim);
			}
			this.infopaneactions.setVisibility(View.VISIBLE);
			this.infopanemanipulate.setVisibility(View.GONE);
			infoPaneStatus = 1;
		} else {
			if (p == 2) {
				this.infopaneactions.setVisibility(View.GONE);
				this.infopanemanipulate.setVisibility(View.VISIBLE);
				infoPaneStatus = 2;
			} else {
				// Drops any fade still running before the fade-out starts.
				infopane.clearAnimation();
				if (animate) {
					Animation anim = new AlphaAnimation(1, 0);
					anim.setDuration(300);
					infopane.startAnimation(anim);
				}
				infopane.setVisibility(View.GONE);
				infoPaneStatus = 0;
			}
		}
	}
	
	/**
	 * Activity calls this once per id through showDialog and then reuses the result, so the note
	 * dialog keeps the preselected item from when it was first built.
	 */
	@Override
	    protected Dialog onCreateDialog(int id) {
	    	Dialog dialog=null;
	    	switch(id) {
	    		case DIALOG_NOTE:
	                final CharSequence[] items = { getString(R.string.note_1), 
	                		getString(R.string.note_2), getString(R.string.note_3), 
	                		getString(R.string.note_4), getString(R.string.note_5)};

	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                builder.setTitle(R.string.image_note);
	                // A vote of 0 gives index -1, which leaves no item checked. The chosen index
	                // plus one is the note, 1 to 5, sent to starClick.
	                builder.setSingleChoiceItems(items, img.getVote()-1, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int item) {
	                        starClick(item+1);
	                        dialog.dismiss();
	                    }
	                });
	                dialog = builder.create();
	    			break;
	    		case DIALOG_COMMENT:
	    			LayoutInflater factory = LayoutInflater.from(this);
	                final View view = factory.inflate(R.layout.view_dialog_comment, null);
	                dialog = new AlertDialog.Builder(ViewImageActivity.this)
	                    .setTitle(R.string.image_infos_dialog_comment_title)
	                    .setView(view)
	                    .setNeutralButton(R.string.validate, new DialogInterface
	                    		.OnClickListener() {
	                        public void onClick(final DialogInterface dialog, 
	                        		int whichButton) {
	                            final TextView text = (TextView) view
	                            		.findViewById(R.id.view_dialog_comment_text);
	                            // An empty comment only shows a toast and sends nothing.
	                            if(text.getText().toString().equals("")) {
	                            	Toast.makeText(ViewImageActivity.this, 
	            							R.string.toast_comment_missing, Toast.
	            							LENGTH_SHORT).show();
	                            }
	                            else {
	                            	final ProgressDialog loadingComment = 
	                            			ProgressDialog.show(ViewImageActivity.this, 
	                    					getString(R.string.please_wait),
	                    					getString(R.string.loading_comment), 
	                    						true);
	    	                        new Thread() {
	    	                                public void run() {
	    	                                    // The result field is initialized while the Runnable
	    	                                    // is being built, so api.addComment runs on this
	    	                                    // worker thread. Only run(), with its toasts and
	    	                                    // dismissals, executes on the main thread through
	    	                                    // handler.
	    	                                    handler.post(new Runnable() {
	    	                                            String result = api.addComment(
	    	                                            		img.getId(), user.getUserId(), 
	    	                                            		user.getUserKey(), text.getText().
	    	                                            			toString());
	    	                                            public void run() {
	    	                                                    // An empty result means the comment was accepted;
	    	                                                    // any other string is the message shown to the user.
	    	                                                    if(result.equals("")) {
	    	                                                    	Toast.makeText(ViewImageActivity.this, 
	    	                                							R.string.toast_comment_added, Toast
	    	                                    							.LENGTH_SHORT).show();
	    	                                                    	dialog.cancel();
	    	                                                    }
	    	                                                    else {
	    	                                                    	Toast.makeText(ViewImageActivity.this, 
	    	                                    							result, Toast.LENGTH_SHORT).show();
	    	                                                    }
	    	                                                    loadingComment.dismiss();
	    	                                            }

	    	                                    });
	    	                                }
	    	                        }.start();
	                            }  

	                        }
	                    })
	                    .setNegativeButton(R.string.cancel, new DialogInterface
	                    		.OnClickListener() {
	                        public void onClick(DialogInterface dialog, 
	                        		int whichButton) {
	                            /* User clicked Cancel */
	                        }
	                    })
	                    .show();

	                break;
			}
			return dialog;
		}
	
	/**
	 * Called when the bitmap is available; it starts the slideshow only if the opener asked for it
	 * with the "diaporama" extra.
	 */
	protected void imageLoad() {
		if (getIntent().getExtras().getBoolean("diaporama")) {
			diaporama = true;
			startDiaporama();
		}
	}

	private void updateUser() {
		SharedPreferences.Editor prefeditor = preferences.edit();
		prefeditor.putString("user", user.toJson());
		prefeditor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the user on each resume, so a login done in LoginActivity takes effect on
		// return.
		updateUserPrefs();
	}

	/**
	 * Does nothing on the first image. Otherwise it returns result code 1 with the current
	 * position, and the caller opens the image before it.
	 */
	public void goToPrevious() {
		if (pos > 0) {
			Intent intent = new Intent();
			intent.putExtra("position", pos);
			intent.putExtra("infopanevisibility", infoPaneStatus);
			setResult(1, intent);
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
	}

	public void goToNext() {
		// With "maxLimit" set there is no next image to request, so this only stops the slideshow
		// and the activity stays open.
		if (getIntent().getExtras().getBoolean("maxLimit")) {
			this.diaporama = false;
		} else {
			Intent intent = new Intent();
			intent.putExtra("position", pos);
			// The slideshow flag travels with result code 2 so the next image can be opened in
			// slideshow mode.
			intent.putExtra("diaporama", diaporama);
			intent.putExtra("infopanevisibility", infoPaneStatus);
			setResult(2, intent);
			finish();
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

	private void starClick(final int star) {
		if (user == null) {
			Toast.makeText(ViewImageActivity.this, 
					R.string.toast_login_required, 
					Toast.LENGTH_SHORT).show();
			startLoginActivity();
		} else {
			final ProgressDialog loadingRate = ProgressDialog.show(
					ViewImageActivity.this,
					ViewImageActivity.this
							.getString(R.string.please_wait),
							ViewImageActivity.this
									.getString(R.string.image_rate_loading), 
									true);
			new Thread() {
				public void run() {
					// The notation call runs on this worker thread; only the handling of its reply
					// is posted to the main thread through handler.
					final String retourNotation = api.notation(
									img.getId(), star,
									user.getUserId(),
									user.getUserKey());
					handler.post(new Runnable() {
						public void run() {
							if (retourNotation != null) {
								// A non-null reply is read as "average-count"; for example "4-12"
								// sets the note to 4 and the notes count to 12, and the label then
								// shows 4.
								String[] str = retourNotation
										.split("-");
								final int moyenne = Integer.valueOf(str[0]);
								img.setNote(moyenne);
								img.setNotes(Integer
										.valueOf(str[1]));
								Toast.makeText(
										ViewImageActivity.this,
										getString(
												R.string.toast_noted, star),
										Toast.LENGTH_SHORT)
										.show();
								texteNote.setText(getString(
										R.string.image_note_result, moyenne));
							} else {
								Toast.makeText(
										ViewImageActivity.this,
										R.string.toast_error,
										Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
					loadingRate.dismiss();
				}
			}.start();
		}
	}

	/**
	 * Posts a single check after the interval from the "timediaporama" preference, in seconds with
	 * a default of "5".
	 */
	private void startDiaporama() {
		timeStart = System.currentTimeMillis();
		infopane.postDelayed(new Runnable() {
			public void run() {
				// The elapsed-time test ignores checks left over from an earlier start. Starting
				// at 0 s, stopping and restarting at 3 s resets timeStart, so the first check at 5
				// s sees 2 s and does nothing, and the second at 8 s advances.
				if (diaporama
						&& System.currentTimeMillis() - timeStart >= Integer
								.valueOf(preferences.getString(
										"timediaporama", "5")) * 1000) {
					goToNext();
				}
			}
		}, (Integer.valueOf(preferences.getString("timediaporama", "5")) * 1000));
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (!isLoaded) {
			menu.findItem(R.id.view_image_menu_infos).setVisible(false);
			menu.findItem(R.id.view_image_menu_diaporama).setVisible(false);
			menu.findItem(R.id.view_image_menu_others).setVisible(false);
		} else {
			menu.findItem(R.id.view_image_menu_infos).setVisible(true);
			menu.findItem(R.id.view_image_menu_others).setVisible(true);
			// Slideshow is offered only inside a list, and its title switches between start and
			// stop.
			if (imageCount > 0) {
				menu.findItem(R.id.view_image_menu_diaporama).setVisible(true);
				if (diaporama) {
					menu.findItem(R.id.view_image_menu_diaporama).setTitle(
							R.string.view_image_menu_diaporama_stop);
				} else {
					menu.findItem(R.id.view_image_menu_diaporama).setTitle(
							R.string.view_image_menu_diaporama);
				}
			} else {
				menu.findItem(R.id.view_image_menu_diaporama)
						.setVisible(false);
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.view_image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled by onMenuItemSelected fall through to the default handling.
		return onMenuItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}

	private boolean onMenuItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.view_image_menu_infos: {
				Intent intentInfos = new Intent(this,
						ViewImageInfosActivity.class);
				intentInfos.putExtra("image", img);
				startActivity(intentInfos);
				break;
			}
			case R.id.view_image_menu_diaporama:
				// Toggling off only clears the flag, so a check that is already posted finds it
				// false and does not advance.
				if (diaporama) {
					diaporama = false;
				} else {
					startDiaporama();
					diaporama = true;
				}
				break;
			case R.id.view_image_menu_share: {
				Intent intentShare = new Intent(android.content.Intent.ACTION_SEND);
				DateFormat formatter = new SimpleDateFormat("dd MMM yyyy",
						Locale.getDefault());
				Date date = new Date((long) (Float.valueOf(img.getDate()) * 1000f));
				try {
					// The cached file is added to the media store, and the returned content URI is
					// shared with read permission. If an IOException is thrown, the intent falls
					// back to sharing the miniature URL as plain text.
					intentShare.putExtra(Intent.EXTRA_STREAM,
							Uri.parse(MediaStore.Images.Media.insertImage(
									getApplicationContext().getContentResolver(),
									filecache.getFile(img.getUrl()).
									getAbsolutePath(),
									img.getSite() + " - "
											+ formatter.format(date), img
											.getSite()
											+ " - "
											+ formatter.format(date))));
					intentShare
							.putExtra(
									Intent.EXTRA_TITLE,
									img.getSite() + " - "
											+ formatter.format(date));
					intentShare.setType(Data.getMimeType(img.getMiniature()));
					intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (IOException e) {
					intentShare.setType("text/plain");
					intentShare.putExtra(Intent.EXTRA_TEXT,
							img.getMiniature());
				}
				startActivity(Intent.createChooser(intentShare,
						this.getText(R.string.view_image_menu_share_chooser_title)));
				break;
			}
			case R.id.view_image_menu_download: {
				Uri uri = Uri.parse(img.getUrl());
				// The "bonjourAndroid" folder on external storage is created if it is missing.
				String filename = uri.getLastPathSegment();

				if (filename == null) {
					filename = Uri.encode(uri.toString());
				}

				File dest = new File(Environment.getExternalStorageDirectory(), "bonjourAndroid/"
						+ filename);
				if (!dest.getParentFile().exists())
					dest.getParentFile().mkdirs();
				// Data.DownloadFile is given a name built from the image date and the URL's
				// extension, which the toast announces.
				filename = img.getDate() + "." + Data.getExt(img.getUrl());
				Data.DownloadFile(img.getUrl(), filename);
				Toast.makeText(
						this,
						String.format(
								this.getString(R.string.view_image_menu_downloading),
								filename), Toast.LENGTH_SHORT).show();
				break;
			}
			case R.id.view_image_menu_set: {
				Intent intentSet = new Intent(Intent.ACTION_ATTACH_DATA);
				try {
					intentSet.setDataAndType(
							Uri.parse("file://"
									+ filecache.getFile(img.getUrl()).getPath()),
							Data.getMimeType(img.getUrl()));
					intentSet.putExtra("mimeType", Data.getMimeType(img.getUrl()));
					startActivity(Intent.createChooser(intentSet,
							this.getText(R.string.view_image_menu_set_chooser_title)));
				} catch (IOException e) {
					break;
				}
				break;
			}
			default:
				return false;
		}
		return true;
	}

	/**
	 * A bitmap passed in is shown at once. Otherwise it tries the disk cache file, and if that
	 * fails it starts or reattaches the loader and tries the memory cache. Whatever it finds, null
	 * included, goes to the view.
	 */
	private void loadImage(Bitmap bitmap) {
		File file = null;
		if (bitmap == null) {
			file = filecache.getFile(image_url);
			if (file.exists()) {
				bitmap = Data.getBitmapFromFile(file);
			}
		}
		if (bitmap == null) {
			// A retained loader is still downloading, so it is reattached to this activity's views
			// instead of being started a second time.
			if (loader == null) {
				if (file == null)
					file = filecache.getFile(image_url);
				loader = new AsyncImageLoader(this, file);
				loader.execute(image_url);
			} else {
				loader.reattach(this);
			}

			BitmapMemCache memcache = BitmapMemCache.getInstance();
			try {
				bitmap = memcache.get(image_url);
			} catch (Exception e) {
				bitmap = null;
			}

			// On a memory miss the cache file is decoded again, and a success is stored in
			// BitmapMemCache under the image URL. Here isLoaded stays false, and the loader marks
			// it when it finishes.
			if (bitmap == null) {
				try {
					bitmap = Data.getBitmapFromFile(filecache.getFile(img.
							getUrl()));
				} catch (NullPointerException npe) {
				}
				if (bitmap != null)
					memcache.put(img.getUrl(), bitmap);
			} else {
				isLoaded = true;
				imageLoad();
			}
			
			// FIT_CENTER is used while the download runs; the loader switches to MATRIX once its
			// bitmap is set.
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			isLoaded = true;
			imageLoad();
		}

		image.setImageBitmapReset(bitmap, true);
	}

	/**
	 * Recycles the shown bitmap unless it is the same object held in BitmapMemCache, which other
	 * screens may still draw. Failures are only logged.
	 */
	@Override
	public void onDestroy() {
		try {
			BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();

			if (drawable != null) {
				Bitmap bitmap = drawable.getBitmap();

				if (bitmap != null) {
					if (BitmapMemCache.getInstance().get(img.
							getUrl()) != bitmap) {
						bitmap.recycle();
					}
				}
			}
		} catch (Exception e) {
			Data.Log.w(e.getMessage());
		}

		image.setImageDrawable(null);

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The loader is always handed over. The shown bitmap is handed over only if the loader is not
	 * running, and it is taken off the view so onDestroy finds no drawable and does not recycle
	 * it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Bitmap bitmap = null;
		if (loader != null && loader.getStatus() != AsyncTask.Status.RUNNING) {
			BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
			if (drawable != null) {
				bitmap = drawable.getBitmap();
				image.setImageDrawable(null);
			}
		}
		return new ConfigurationEnclosure(loader, bitmap);
	}

	/**
	 * Saves the zoom as an absolute scale, or -1 when unzoomed, and the viewport center as
	 * fractions of the bitmap rect. A NullPointerException while the image is not ready skips
	 * these values.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			PointF pt = image.getViewportCenter();
			RectF rect = image.getBitmapRect();
			if (image.getScale() == 1) {
				outState.putFloat("image_scale", -1);
			} else {
				outState.putFloat("image_scale", image.getScale()
						* image.getBaseScale());
			}

			outState.putFloat("image_center_x", pt.x / rect.width());
			outState.putFloat("image_center_y", pt.y / rect.height());
			outState.putFloat("image_width", rect.width());
			outState.putFloat("image_height", rect.height());
			outState.putInt("infopanevisibility", infoPaneStatus);
		} catch (NullPointerException npe) {
		}
		super.onSaveInstanceState(outState);
	}

	public void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	private void updateUserPrefs() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		user = (preferences.getString("user", "").equals("") ? null
				: new User(preferences.getString("user", "")));
		if (user != null) {
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// Back first resets any zoom over 400 ms, then stops a running slideshow, and only
			// after that leaves with result code 3, carrying the updated note and notes count.
			if (image.getScale() != 1.0f) {
				image.zoomTo(1.0f, 400);
				return;
			}
		} catch (NullPointerException npe) {
		}

		if (diaporama) {
			diaporama = false;
			Toast.makeText(getApplicationContext(), 
					R.string.toast_diaporama_stop, Toast.LENGTH_SHORT).show();
		} else {
			// A running download is cancelled, which makes doInBackground delete its partial file.
			if (loader != null
					&& loader.getStatus() == AsyncTask.Status.RUNNING) {
				loader.cancel(true);
			}
			Intent intent = new Intent();
			intent.putExtra("position", pos);
			intent.putExtra("notation", img.getNote());
			intent.putExtra("notes", img.getNotes());
			setResult(3, intent);
			finish();
			overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
		}
	}

	/**
	 * Carries the loader and bitmap from the old activity instance to the new one across a
	 * configuration change.
	 */
	private static class ConfigurationEnclosure {
		public AsyncImageLoader loader;
		public Bitmap bitmap;

		ConfigurationEnclosure(AsyncImageLoader loader, Bitmap bitmap) {
			this.loader = loader;
			this.bitmap = bitmap;
		}
	}

	/**
	 * Downloads a single URL into the given cache file and reports progress on the activity's
	 * indicator. Its result codes pick the toast shown in onPostExecute.
	 */
	private static class AsyncImageLoader extends
			AsyncTask<String, Integer, Integer> {
		private static final int PROGRESS_SETMAX = 1;
		private static final int PROGRESS_SETPROGRESS = 2;
		private static final int PROGRESS_INCREMENTBY = 3;
		private static final int RESULT_SUCCESS = 0;
		private static final int RESULT_FAILED = 1;
		private static final int RESULT_CANCELLED = 2;
		ViewImageActivity activity;
		ImageViewTouch image;
		RelativeLayout progress_indicator;
		TextView progress_message;
		ProgressBar progress_progressbar;
		File file;

		/**
		 * Binds the task to an activity and looks up that activity's image and progress views;
		 * everything after this touches only these references.
		 */
		public void init(ViewImageActivity activity) {
			this.activity = activity;
			image = (ImageViewTouch) activity.findViewById(R.id.view_image_image);
			progress_indicator = (RelativeLayout) activity.findViewById(R.id.view_image_progress_indicator);
			progress_message = (TextView) activity.findViewById(R.id.view_image_progress_message);
			progress_progressbar = (ProgressBar) activity.findViewById(R.id.view_image_progress_progressbar);
		}

		public AsyncImageLoader(ViewImageActivity activity, File file) {
			this.file = file;
			init(activity);
		}

		/**
		 * Copies the bar's max and progress from the old views before rebinding, so the new
		 * activity shows the same percentage.
		 */
		public void reattach(ViewImageActivity activity) {
			int old_max = progress_progressbar.getMax();
			int old_progress = progress_progressbar.getProgress();
			init(activity);
			progress_progressbar.setMax(old_max);
			progress_progressbar.setProgress(old_progress);
			progress_indicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPreExecute() {
			progress_progressbar.setMax(1);
			progress_progressbar.setProgress(0);
			progress_indicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... params) {
			if (params.length != 1)
				return RESULT_FAILED;
			try {
				URL url = new URL(params[0]);
				HttpURLConnection conn = (HttpURLConnection)(url.openConnection());

				// The content length becomes the bar maximum; when the server sends none it is -1,
				// and onProgressUpdate then shows no percentage.
				publishProgress(PROGRESS_SETMAX, conn.getContentLength());

				if (isCancelled())
					return RESULT_SUCCESS;

				InputStream input = conn.getInputStream();
				OutputStream output = new FileOutputStream(file);

				// Copies in 4096-byte chunks, adding each count to the bar. On cancellation the
				// output is closed and the partial file deleted, so the cache never keeps half an
				// image.
				byte[] bytes = new byte[4096];
				int count;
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
			} catch (MalformedURLException e) {
				return RESULT_FAILED;
			} catch (IOException e) {
				// a broken transfer leaves no half image in the cache
				file.delete();
				return RESULT_FAILED;
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			switch (result) {
				case RESULT_SUCCESS: {
					// A file that decodes counts as success. The bitmap is shown with the MATRIX
					// scale type, and the activity is marked loaded, which may start the
					// slideshow.
					Bitmap bitmap = Data.getBitmapFromFile(file);
					if (bitmap != null) {
						image.setImageBitmapReset(bitmap, true);
						image.setScaleType(ImageView.ScaleType.MATRIX);
						activity.isLoaded = true;
						activity.imageLoad();
					} else {
						Toast.makeText(image.getContext(),
								R.string.view_image_download_failed,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				case RESULT_FAILED: {
					Toast.makeText(image.getContext(),
							R.string.view_image_download_failed,
							Toast.LENGTH_SHORT).show();
					break;
				}
				case RESULT_CANCELLED: {
					Toast.makeText(image.getContext(), R.string.view_image_user_canceled,
									Toast.LENGTH_SHORT).show();
					break;
				}
			}

			// Fades the indicator out over 500 ms and hides it once the fade ends.
			Animation anim = new AlphaAnimation(1, 0);
			anim.setDuration(500);
			progress_indicator.startAnimation(anim);
			progress_indicator.postDelayed(new Runnable() {
				@Override
				public void run() {
					progress_indicator.setVisibility(View.GONE);
				}
			}, 500);

			// Clears the reference so later retention and back presses see no pending download.
			activity.loader = null;
		}

		@Override
		protected void onProgressUpdate(final Integer... params) {
			switch (params[0]) {
				case PROGRESS_SETMAX: {
					progress_progressbar.setMax(params[1]);
					break;
				}
				case PROGRESS_SETPROGRESS: {
					progress_progressbar.setProgress(params[1]);
					break;
				}
				case PROGRESS_INCREMENTBY: {
					progress_progressbar.incrementProgressBy(params[1]);
					break;
				}
			}

			// The percentage uses integer division, for example 2048 of 8192 bytes gives 25, shown
			// as "25 %". It is skipped while the maximum is not positive.
			if (progress_progressbar.getMax() > 0) {
				progress_message.setText(String.format("%d %s",
						(progress_progressbar.getProgress() * 100)
								/ progress_progressbar.getMax(), "%"));
			}
		}
	}
}
