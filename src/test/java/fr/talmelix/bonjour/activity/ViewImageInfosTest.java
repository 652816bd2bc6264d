/*
 * Tests the screen of an image's details and comments against the stub API: the text fields, the
 * paged comment list, its behaviour while the API is down, and adding a comment with or without a
 * signed-in user. Each test waits for the splash to finish, fetches the day's images directly
 * through Api, and opens the activity with one of them as the "image" extra. Comment pages arrive
 * from a background fetch and reach the adapter later, so list assertions wait with Wait.until.
 * The paging test adds comments to the stub and stops it at the end, so the next start begins
 * again from the seed.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.talmelix.bonjour.ApiStub;
import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.Api;

import greendroid.widget.AsyncImageView;

import java.net.ConnectException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * An image's details and comments.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewImageInfosTest {

	/**
	 * The day's images as the tests use them: index 0 has no comment, rating or description, index
	 * 1 has three comments and a 5/5 rating, and index 5 has one comment by max.
	 */
	private List<Image> today;

	@Before
	public void start() {
		// Waiting for the splash to finish means the sites and defaults are stored before the API
		// is called.
		Wait.until(Launcher.splash()::isFinishing);
		today = Api.getInstance().fetchImagesIndex(1, 0, "", 10, "date", false, false, "", 0);
	}

	private static ViewImageInfosActivity open(Image image) {
		// Builds the activity and runs it up to resume, with the image passed as a parcelable
		// extra.
		return Robolectric.buildActivity(ViewImageInfosActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ViewImageInfosActivity.class).putExtra("image", image)).setup().get();
	}

	private static String text(ViewImageInfosActivity infos, int id) {
		return ((TextView) infos.findViewById(id)).getText().toString();
	}

	private static AlertDialog addComment(ViewImageInfosActivity infos) {
		// Builds the options menu on a throwaway PopupMenu and selects add-comment. Any dialog
		// this opens is the latest one Robolectric recorded, while a sign-in request shows up as a
		// started activity instead.
		Menu menu = new PopupMenu(infos, infos.findViewById(R.id.view_image_infos_listview)).getMenu();
		infos.onCreateOptionsMenu(menu);
		infos.onOptionsItemSelected(menu.findItem(R.id.image_infos_menu_add_comment));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void detailsAndCommentsWithSmileysAndAvatars() {
		Image lake = today.get(1);
		ViewImageInfosActivity infos = open(lake);
		assertEquals("Site : Bonjour Paysage", text(infos, R.id.view_image_infos_site));
		assertEquals("Note : 5/5 (3 votes)", text(infos, R.id.view_image_infos_rank));
		assertEquals("Description : " + lake.getTexte(), text(infos, R.id.view_image_infos_description));

		ListView list = (ListView) infos.findViewById(R.id.view_image_infos_listview);
		// The three comments arrive asynchronously; a child count above zero means at least one
		// row has been laid out.
		Wait.until(() -> list.getCount() == 3 && list.getChildCount() > 0);
		View first = list.getChildAt(0);
		assertTrue(((TextView) first.findViewById(R.id.image_infos_author)).getText().toString().startsWith("Par max le "));
		Spanned comment = (Spanned) ((TextView) first.findViewById(R.id.image_infos_text)).getText();
		assertEquals("Superbe :-)", comment.toString());
		// The ":-)" smiley is drawn as a single ImageSpan, and the underlying text stays
		// unchanged.
		assertEquals(1, comment.getSpans(0, comment.length(), ImageSpan.class).length);
		AsyncImageView avatar = (AsyncImageView) first.findViewById(R.id.image_infos_avatar);
		assertEquals(View.VISIBLE, avatar.getVisibility());
		Wait.until(() -> ((AsyncImageView) list.getChildAt(0).findViewById(R.id.image_infos_avatar)).getDrawable() != null);
		// With only three comments there is no further page, so the more view ends up gone.
		Wait.until(() -> infos.findViewById(R.id.view_image_infos_more).getVisibility() == View.GONE);
	}

	@Test
	public void morePagesReachTheListOnTheMainThreadOnly() throws InterruptedException {
		Image lake = today.get(1);
		User lea = new User(Api.getInstance().checkUserLogin("lea@bonjour.test", "bonjour"));
		try {
			for (int i = 0; i < 12; i++) // 15 comments in all: a page of 10, then 5
				Api.getInstance().addComment(lake.getId(), lea.getUserId(), lea.getUserKey(), "Encore " + i);
			ViewImageInfosActivity infos = open(lake);
			View more = infos.findViewById(R.id.view_image_infos_more);
			// The first page fills the adapter with 10, and more shows because a second page
			// exists.
			Wait.until(() -> infos.adapter.getCount() == 10 && more.getVisibility() == View.VISIBLE);
			Thread.sleep(100); // the first page's task ends, so that the tap starts another
			// Runs anything the first task posted before the tap starts the next fetch.
			ShadowLooper.idleMainLooper();
			more.performClick();
			// The background part ends on the empty third page, which tells the fetcher there is no more.
			for (int wait = 0; infos.fetcher.hasMorePost() && wait < 1000; wait++)
				Thread.sleep(10);
			// The fetcher already knows there are no more pages while the adapter still holds 10:
			// the background part does not add to the adapter itself, and the count only reaches
			// 15 in the wait below.
			assertFalse(infos.fetcher.hasMorePost());
			assertEquals(10, infos.adapter.getCount());
			Wait.until(() -> infos.adapter.getCount() == 15);
		} finally {
			ApiStub.stop(); // the next start begins again from the seed
		}
	}

	@Test
	public void commentsWaitWhileTheApiIsUnreachableThenLoad() throws InterruptedException {
		ApiStub.stop();
		// Clearing the log first means the check below counts only this screen's failures.
		ShadowLog.clear();
		ViewImageInfosActivity infos = open(today.get(1));
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		// In half a second with the API down, the screen logs at most one ConnectException, so
		// failed fetches are not repeated continually.
		assertTrue(ShadowLog.getLogs().stream().filter(log -> log.throwable instanceof ConnectException).count() <= 1);
		ApiStub.start();
		// Once the stub is back, the three comments load without the screen being reopened.
		Wait.until(() -> infos.adapter.getCount() == 3);
	}

	@Test
	public void noCommentNoRatingNoDescription() {
		ViewImageInfosActivity infos = open(today.get(0));
		// An image with no votes shows the not-rated text, and "none" as its description.
		assertEquals(infos.getString(R.string.view_image_infos_rank_not_rated), text(infos, R.id.view_image_infos_rank));
		assertEquals("Description : " + infos.getString(R.string.none), text(infos, R.id.view_image_infos_description));
		Wait.until(() -> infos.findViewById(R.id.view_image_infos_no_comment_found).getVisibility() == View.VISIBLE);
	}

	@Test
	public void commentingAfterSigningInOnAnotherScreen() {
		Image waterfall = today.get(5);
		ViewImageInfosActivity infos = open(waterfall);
		// The user is stored after the screen has opened, as if signed in on another screen;
		// add-comment then opens the dialog directly.
		PreferenceManager.getDefaultSharedPreferences(infos).edit()
				.putString("user", Api.getInstance().checkUserLogin("lea@bonjour.test", "bonjour")).commit();
		AlertDialog dialog = addComment(infos);
		((EditText) dialog.findViewById(R.id.view_dialog_comment_text)).setText("Bravo");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> infos.getString(R.string.toast_comment_added).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentingSignsInFirstThenPosts() {
		Image waterfall = today.get(5);
		ViewImageInfosActivity infos = open(waterfall);
		// When signed out, add-comment starts LoginActivity instead of showing a dialog.
		addComment(infos);
		Intent login = shadowOf(infos).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		PreferenceManager.getDefaultSharedPreferences(infos).edit()
				.putString("user", Api.getInstance().checkUserLogin("lea@bonjour.test", "bonjour")).commit();
		// Result code 1, after the user is stored, makes the screen open the comment dialog by
		// itself.
		shadowOf(infos).receiveResult(login, 1, null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.view_dialog_comment_text)).setText("Vu ce matin B-)");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Wait.until(() -> infos.getString(R.string.toast_comment_added).equals(ShadowToast.getTextOfLatestToast()));
		// The new comment is second on the image's first comment page, after the existing one.
		assertEquals("Vu ce matin B-)", Api.getInstance().fetchCommentsIndex(waterfall.getId(), 1, 10).get(1).getTexte());

		ListView list = (ListView) infos.findViewById(R.id.view_image_infos_listview);
		Wait.until(() -> list.getCount() == 1);
		// A long press on the only comment opens a reply dialog prefilled with "@" and that
		// comment's author.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog reply = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("@max ", ((EditText) reply.findViewById(R.id.view_dialog_comment_text)).getText().toString());
	}
}
