/*
 * Shows one image's site, date, rating and description above a paged list of its comments, with a
 * dialog for posting a new one. The image comes in as a Parcelable extra. The fetcher is given the
 * image id and fills the adapter one page at a time, either when the list scrolls or when the
 * "more" text is tapped. Posting needs a user read from preferences; without one, the login
 * activity is started, and a matching result reloads the user and opens the dialog. The server
 * call runs on a worker thread and its outcome is posted back through the handler.
 */
package fr.talmelix.bonjour.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.adapter.CommentaireAdapter;
import fr.talmelix.bonjour.models.Commentaire;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.Api;
import fr.talmelix.bonjour.utils.CommentaireFetcher;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Cette activite affiche les details d'une image
 * 
 */
public class ViewImageInfosActivity extends GDActivity {
	private TextView textSite;
	private TextView textDate;
	private TextView textNote;
	private TextView textDescription;
	private TextView textNoComment;
	private TextView textMore;

	private ListView listview;
	private Image image;
	private User user;

	CommentaireAdapter adapter;
	CommentaireFetcher fetcher;
	/**
	 * Handed to the adapter at creation; the long-click handler reads the author of the pressed
	 * row from it by position.
	 */
	ArrayList<Commentaire> comments = null;

	// Handler pour renvoyer les resultats vers le thread UI
	private Handler handler = new Handler();

	// Preferences
	private SharedPreferences prefs;

	// API
	private Api api;

	/**
	 * Id of the back item in the action bar, matched in onHandleActionBarItemClick.
	 */
	private static final int ITEM_BACK = 1;
	/**
	 * Used both as the request code for the login screen and as the result code that counts as a
	 * successful login.
	 */
	static final int RESULT_LOGIN = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.view_image_infos);

		this.image = getIntent().getParcelableExtra("image");

		Api.prepare();
		api = Api.getInstance();

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		user = (prefs.getString("user", "").equals("")) ? null : new User(
				prefs.getString("user", ""));

		comments = new ArrayList<Commentaire>();

		textSite = (TextView) findViewById(R.id.view_image_infos_site);
		textDate = (TextView) findViewById(R.id.view_image_infos_date);
		textNote = (TextView) findViewById(R.id.view_image_infos_rank);
		textDescription = (TextView) findViewById(R.id.view_image_infos_description);
		textMore = (TextView) findViewById(R.id.view_image_infos_more);
		textNoComment = (TextView) findViewById(R.id.view_image_infos_no_comment_found);
		listview = (ListView) findViewById(R.id.view_image_infos_listview);

		textSite.setText(getString(R.string.view_image_infos_site,
				image.getSite()));

		// The stored date is taken as seconds and multiplied by 1000 into the milliseconds Date
		// expects: 1300000000 becomes 1300000000000.
		textDate.setText(getString(
				R.string.view_image_infos_date,
				DateFormat.getDateInstance(
						DateFormat.MEDIUM).format(
						new Date(1000L * image.getDate()))));

		// A note of 0 shows the "not rated" text; any other value is formatted together with the
		// number of votes.
		textNote.setText(image.getNote() == 0 ? getText(R.string.view_image_infos_rank_not_rated) : getString(
				R.string.view_image_infos_rank, image.getNote(),
				image.getNotes()));

		// An empty description is replaced by the localized "none" string.
		textDescription
				.setText(getString(
						R.string.view_image_infos_description,
						(image.getTexte().equals("") ? getString(R.string.none)
								: image.getTexte())));

		adapter = new CommentaireAdapter(this, comments);
		fetcher = new CommentaireFetcher();
		// The id has to be set before the listener below can start the first fetch.
		fetcher.setImageId(image.getId());

		listview.setAdapter(adapter);

		// The scroll listener loads the first page and switches the "more" and "no comment" views
		// between their states.
		listview.setOnScrollListener(new CommentOnScrollListener(fetcher,
				adapter));

		textMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap asks the fetcher for the next page and adds it to the same adapter.
				fetcher.fetchNextPage(adapter);
			}
		});

		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Connexion requise avant de commenter
				if (user == null) {
					Intent intent = new Intent(ViewImageInfosActivity.this, LoginActivity.class);
					startActivityForResult(intent, RESULT_LOGIN);
					return false;
				}
				// Pre-fills the reply with "@author " so the new comment addresses that comment's
				// writer.
				openDialogComment("@" + comments.get(pos).getUser() + " ");
				return false;
			}
		});
		initActionBar();
	}

	/**
	 * Initialise l'Action Bar
	 */
	private void initActionBar() {
		setTitle(R.string.view_image_infos_ab_title);
		// The GoHome slot is given a back icon and closes this screen through ITEM_BACK.
		addActionBarItem(ActionBarItem.Type.GoHome, ITEM_BACK).setDrawable(
				R.drawable.ic_ab_back);
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case ITEM_BACK:
			finish();
			consumed = true;
			break;
		default:
			consumed = super.onHandleActionBarItemClick(item, position);
		}
		return consumed;
	}

	/**
	 * Menu d'options
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.image_infos_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Gestion des actions effectuees au clic dans le menu options
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled locally fall through to the default handling.
		if (onMenuItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Gestion des actions effectuees au clic dans le menu options
	 */
	private boolean onMenuItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.image_infos_menu_add_comment:
			// Checks the stored preference rather than the user field, and reloads the user from
			// it, since signing in may have happened on another screen.
			if (prefs.getString("user", "").equals("")) {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, RESULT_LOGIN);
			} else {
				user = new User(prefs.getString("user", ""));
				openDialogComment("");
			}
			break;
		default:
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Si login faire apparaitre fenetre ajout de commentaire
		case RESULT_LOGIN:
			switch (resultCode) {
			// Only a result code equal to RESULT_LOGIN reloads the user and opens the dialog;
			// cancelling or any other result does nothing.
			case RESULT_LOGIN:
				prefs = PreferenceManager.getDefaultSharedPreferences(this);
				user = (prefs.getString("user", "").equals("")) ? null
						: new User(prefs.getString("user", ""));

				openDialogComment("");
				break;
			}
			break;
		}
	}

	/**
	 * Ouvre la fenetre d'ajout de commentaire
	 */
	private void openDialogComment(String text) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.view_dialog_comment, null);

		final EditText textedittext = (EditText) view
				.findViewById(R.id.view_dialog_comment_text);
		// An empty prefix leaves the field blank.
		if (!text.equals(""))
			textedittext.setText(text);

		new AlertDialog.Builder(this)
				.setTitle(R.string.image_infos_dialog_comment_title)
				.setView(view)
				.setPositiveButton(R.string.validate,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int whichButton) {
								// Dialog lors du chargement
								final ProgressDialog loadingComment = ProgressDialog
										.show(ViewImageInfosActivity.this,
												getString(R.string.please_wait),
												getString(R.string.loading_comment),
												true);
								// The Runnable's field initializer calls addComment at the moment
								// the Runnable is constructed, which happens on this worker
								// thread. Only run(), which shows the toast and dismisses the
								// dialogs, executes on the UI thread through the handler.
								new Thread() {
									public void run() {
										// Envoi data via handler vers activité
										// d'origine
										handler.post(new Runnable() {
											String result = api.addComment(
													image.getId(),
													user.getUserId(),
													user.getUserKey(),
													textedittext.getText()
															.toString());

											public void run() {
												// An empty result means success; any other string is
												// shown to the user as the server's message.
												if (result.equals("")) {
													Toast.makeText(
															ViewImageInfosActivity.this,
															R.string.toast_comment_added,
															Toast.LENGTH_SHORT)
															.show();
													dialog.cancel();
												} else {
													Toast.makeText(
															ViewImageInfosActivity.this,
															result,
															Toast.LENGTH_SHORT)
															.show();
												}
												// The progress dialog is dismissed whether or not
												// posting succeeded.
												loadingComment.dismiss();
											}
										});
									}
								}.start();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * Listener de chargement des commentaires au defilement
	 */
	private class CommentOnScrollListener implements AbsListView.OnScrollListener {
		CommentaireFetcher fetcher;
		CommentaireAdapter adapter;

		Toast toast_loading;

		public CommentOnScrollListener(CommentaireFetcher f,
				CommentaireAdapter a) {
			fetcher = f;
			adapter = a;

			// Created once and shown again on later scroll events, so repeated loads reuse the
			// same toast.
			toast_loading = Toast.makeText(ViewImageInfosActivity.this,
					R.string.toast_load, Toast.LENGTH_SHORT);
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Four cases. With more pages and an empty list, a fetch starts once the last visible
			// row is within five of the end. With more pages and some rows, "more" is shown. With
			// no more pages and no rows, the empty text is shown. Otherwise "more" is hidden. On
			// the first call, 0 + 0 > 0 - 5 is true, so an empty list fetches straight away.
			if (fetcher.hasMorePost() && adapter.getCount() == 0
					&& firstVisibleItem + visibleItemCount > totalItemCount - 5) {
				toast_loading.show();
				fetcher.fetchNextPage(adapter);
			} else if (fetcher.hasMorePost() && adapter.getCount() > 0) {
				if (textMore.getVisibility() == View.GONE) {
					textMore.setVisibility(View.VISIBLE);
				}
			} else if (!fetcher.hasMorePost() && adapter.getCount() == 0) {
				// The visibility change is posted to the view's own handler rather than applied
				// inside the scroll callback.
				textNoComment.getHandler().post(new Runnable() {
					public void run() {
						textNoComment.setVisibility(View.VISIBLE);
					}
				});
			} else {
				if (textMore.getVisibility() == View.VISIBLE) {
					textMore.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Intentionally empty; all loading decisions are made in onScroll.
		 */
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
}
