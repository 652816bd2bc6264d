/*
 * Tests the full-screen image viewer, opened with an image, position 1 of a count of 4, and the
 * info pane showing. The open helper waits for isLoaded, so the download has finished before tests
 * touch the views. The click helper resets toasts, taps a view and idles the main looper, so the
 * returned text belongs to that tap. Results go back through the result code: 2 after a leftward
 * fling or the slideshow, 1 after a rightward fling, and 3 on back.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import fr.talmelix.bonjour.Launcher;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.image.ImageViewTouch;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.Api;
import fr.talmelix.bonjour.utils.FileCache;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The image viewer, opened as a grid opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {

	/**
	 * The third image on the day's first page, fetched anew before each test from the stub.
	 */
	private Image image;

	@Before
	public void start() {
		Wait.until(Launcher.splash()::isFinishing);
		image = Api.getInstance().fetchImagesIndex(1, 0, "", 10, "date", false, false, "", 0).get(2);
	}

	private ViewImageActivity open() {
		// A "pos" of 1 with a "count" of 4 shows as "(2/4)" in the info pane, and
		// infopanevisibility 1 opens the viewer with the actions visible.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImageActivity.class)
				.putExtra("image", image).putExtra("pos", 1).putExtra("count", 4).putExtra("infopanevisibility", 1);
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, intent).setup().get();
		Wait.until(() -> viewer.isLoaded);
		return viewer;
	}

	/**
	 * Stores the stub's login answer for lea as the current user, so the viewer opened afterwards
	 * treats the session as signed in.
	 */
	private static void signIn() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user", Api.getInstance().checkUserLogin("lea@bonjour.test", "bonjour")).commit();
	}

	private static String click(ViewImageActivity viewer, int id) {
		// Resetting first makes a null return mean that the tap showed no toast.
		ShadowToast.reset();
		viewer.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private static Menu menu(ViewImageActivity viewer) {
		// The PopupMenu only supplies an empty Menu; create and then prepare set each item's
		// visibility.
		Menu menu = new PopupMenu(viewer, viewer.findViewById(R.id.view_image_image)).getMenu();
		viewer.onCreateOptionsMenu(menu);
		viewer.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void swipe(View view, float fromX, float toX) {
		// One down event, four equal moves 10 ms apart, then up at 50 ms. From 300 to 20, for
		// example, the moves land at 230, 160, 90 and 20.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int step = 1; step <= 4; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * step / 4, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	@Test
	public void downloadsIntoTheCacheShowsTheInfoAndReturnsTheRating() {
		ViewImageActivity viewer = open();
		// The download is kept in FileCache under the image's URL, and the progress text ends at
		// 100 %.
		assertTrue(FileCache.getInstance().getFile(image.getUrl()).exists());
		assertEquals("100 %", ((TextView) viewer.findViewById(R.id.view_image_progress_message)).getText().toString());
		assertTrue(((TextView) viewer.findViewById(R.id.view_image_infopane_info)).getText().toString()
				.startsWith("(2/4) Bonjour Paysage - "));

		// A second viewer opened with the same intent finds the cached file and is loaded straight
		// after setup, with no wait.
		ViewImageActivity again = Robolectric.buildActivity(ViewImageActivity.class, viewer.getIntent()).setup().get();
		assertTrue(again.isLoaded);
		again.onBackPressed();
		// Back returns code 3, carrying the position and the image's rating as extras.
		assertEquals(3, shadowOf(again).getResultCode());
		assertEquals(1, shadowOf(again).getResultIntent().getIntExtra("position", -1));
		assertEquals(image.getNote(), shadowOf(again).getResultIntent().getIntExtra("notation", -1));
	}

	@Test
	public void aDownloadCutShortLeavesNothingInTheCache() throws IOException {
		// A local server with a backlog of 1 that breaks off partway through the response.
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> { // announces a chunk of 10000 bytes, sends 100, then drops the connection
				try (Socket client = cut.accept()) {
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n2710\r\n".getBytes());
					client.getOutputStream().write(new byte[100]);
				} catch (IOException ignored) {
				}
			}).start();
			// Pointing the image at the local server makes the viewer download from it.
			image.setUrl("http://localhost:" + cut.getLocalPort() + "/cut.png");
			ShadowToast.reset();
			Robolectric.buildActivity(ViewImageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
					ViewImageActivity.class).putExtra("image", image)).setup();
			// A toast marks the failed download, and the partial file must not remain in the
			// cache.
			Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertFalse(FileCache.getInstance().getFile(image.getUrl()).exists());
		}
	}

	@Test
	public void tapsCycleThePaneAndZoomStaysWithinItsBounds() {
		ViewImageActivity viewer = open();
		ImageViewTouch picture = (ImageViewTouch) viewer.findViewById(R.id.view_image_image);
		View actions = viewer.findViewById(R.id.view_image_infopane_actions);
		View zoom = viewer.findViewById(R.id.view_image_infopane_manipulate);
		assertEquals(View.VISIBLE, actions.getVisibility());

		// The first tap on the picture swaps the actions for the zoom controls.
		picture.performClick();
		assertEquals(View.GONE, actions.getVisibility());
		assertEquals(View.VISIBLE, zoom.getVisibility());
		click(viewer, R.id.view_image_text_zoom_more);
		// One zoom step from a scale of 1 gives 1.5.
		assertEquals(1.5f, picture.getScale(), 0.01f);
		// Twenty steps more than reach the limit; the scale stops at getMaxZoom, and twenty steps
		// back stop at 1.
		for (int i = 0; i < 20; i++)
			click(viewer, R.id.view_image_text_zoom_more);
		assertEquals(picture.getMaxZoom(), picture.getScale(), 0.01f);
		for (int i = 0; i < 20; i++)
			click(viewer, R.id.view_image_text_zoom_less);
		assertEquals(1f, picture.getScale(), 0.01f);

		// Two more taps hide the whole pane and then bring it back with the actions, completing
		// the cycle of actions, zoom, then hidden.
		picture.performClick();
		assertEquals(View.GONE, viewer.findViewById(R.id.view_image_infopane).getVisibility());
		picture.performClick();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.view_image_infopane).getVisibility());
		assertEquals(View.VISIBLE, actions.getVisibility());
	}

	@Test
	public void flingsAtScaleOneAskForTheNextOrPreviousImage() {
		ViewImageActivity viewer = open();
		// A leftward swipe at scale 1 finishes the viewer with code 2 and the current position.
		swipe(viewer.findViewById(R.id.view_image_image), 300, 20);
		assertTrue(viewer.isFinishing());
		assertEquals(2, shadowOf(viewer).getResultCode());
		assertEquals(1, shadowOf(viewer).getResultIntent().getIntExtra("position", -1));

		// A fresh viewer is needed because the first one is finishing; a rightward swipe gives
		// code 1.
		ViewImageActivity other = open();
		swipe(other.findViewById(R.id.view_image_image), 20, 300);
		assertEquals(1, shadowOf(other).getResultCode());
	}

	@Test
	public void signedOutActionsAskForTheSignIn() {
		ViewImageActivity viewer = open();
		// Rate, comment and favourites, each tapped while signed out, show the login toast and
		// start LoginActivity.
		for (int action : new int[] { R.id.view_image_text_rate, R.id.view_image_text_comment, R.id.view_image_text_favorites }) {
			assertEquals(viewer.getString(R.string.toast_login_required), click(viewer, action));
			assertEquals(LoginActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void signedInRateCommentAndToggleTheFavourite() {
		signIn();
		ViewImageActivity viewer = open();

		click(viewer, R.id.view_image_text_rate);
		// Picks the first rating choice, which is reported as a note of 1; the rate text then
		// reads image_note_result with 3.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Wait.until(() -> viewer.getString(R.string.toast_noted, 1).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(viewer.getString(R.string.image_note_result, 3),
				((TextView) viewer.findViewById(R.id.view_image_text_rate)).getText().toString());

		click(viewer, R.id.view_image_text_comment);
		AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
		// Posting with empty text only shows the missing-comment toast.
		comment.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(viewer.getString(R.string.toast_comment_missing), ShadowToast.getTextOfLatestToast());
		click(viewer, R.id.view_image_text_comment);
		((EditText) comment.findViewById(R.id.view_dialog_comment_text)).setText("Joli :-)");
		comment.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Wait.until(() -> viewer.getString(R.string.toast_comment_added).equals(ShadowToast.getTextOfLatestToast()));
		// The posted comment is at index 0 of the image's first page of comments.
		assertEquals("Joli :-)", Api.getInstance().fetchCommentsIndex(image.getId(), 1, 10).get(0).getTexte());

		click(viewer, R.id.view_image_text_favorites);
		Wait.until(() -> viewer.getString(R.string.toast_favoris_added).equals(ShadowToast.getTextOfLatestToast()));
		// Favourites are kept in the stored user JSON, so it is read back from the preferences
		// after each toggle.
		User user = new User(PreferenceManager.getDefaultSharedPreferences(viewer).getString("user", ""));
		assertTrue(user.isInFavorite(image.getId()));
		click(viewer, R.id.view_image_text_favorites);
		Wait.until(() -> viewer.getString(R.string.toast_favoris_deleted).equals(ShadowToast.getTextOfLatestToast()));
		user = new User(PreferenceManager.getDefaultSharedPreferences(viewer).getString("user", ""));
		assertFalse(user.isInFavorite(image.getId()));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theMenuOpensDetailsSharesDownloadsSetsAndRunsTheSlideshow() throws Exception {
		Launcher.nativeGraphics();
		// A delay of "1", matched by the one-second sleep and looper advance below, lets the
		// slideshow move on within the test.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("timediaporama", "1").commit();
		ViewImageActivity viewer = open();
		Menu menu = menu(viewer);
		assertTrue(menu.findItem(R.id.view_image_menu_diaporama).isVisible());

		viewer.onOptionsItemSelected(menu.findItem(R.id.view_image_menu_infos));
		Intent infos = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ViewImageInfosActivity.class.getName(), infos.getComponent().getClassName());
		assertEquals(image.getId(), ((Image) infos.getParcelableExtra("image")).getId());

		viewer.onOptionsItemSelected(menu.findItem(R.id.view_image_menu_share));
		// Share and set are wrapped in a chooser, so the inner intent is taken from EXTRA_INTENT.
		Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());

		viewer.onOptionsItemSelected(menu.findItem(R.id.view_image_menu_set));
		Intent set = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, set.getAction());

		viewer.onOptionsItemSelected(menu.findItem(R.id.view_image_menu_download));
		// The download is saved under bonjourAndroid in external storage, named after the image's
		// date with a .png extension.
		File saved = new File(Environment.getExternalStorageDirectory(), "bonjourAndroid/" + image.getDate() + ".png");
		Wait.until(() -> saved.length() > 0);

		viewer.onOptionsItemSelected(menu.findItem(R.id.view_image_menu_diaporama));
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		// The slideshow finishes the viewer with code 2, as a leftward fling does, plus a true
		// diaporama extra.
		assertEquals(2, shadowOf(viewer).getResultCode());
		assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("diaporama", false));
	}
}
