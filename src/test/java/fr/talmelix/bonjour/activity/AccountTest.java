/*
 * Drives LoginActivity and RegisterActivity with Robolectric by filling their EditTexts and
 * clicking the submit buttons, with ApiStub started before each test. Outcomes are read from the
 * latest toast, the stored "user" preference and the activity's result code. submitAndWait polls
 * through Wait for a toast that comes back from a background request. submit only idles the main
 * looper once, which is enough for the field checks. anAnswerWithoutFavouritesStillSignsIn parses
 * User JSON directly, with no activity.
 */
package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import fr.talmelix.bonjour.ApiStub;
import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.Wait;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.Api;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Signing in and registering, against the API stand-in; bad input is refused before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void startApi() {
		ApiStub.start();
	}

	private static SharedPreferences prefs(Activity activity) {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/**
	 * Submits and waits for the request's answer, which every outcome tells in a toast.
	 */
	private static String submitAndWait(Activity activity, int button) {
		// Clearing earlier toasts means a null latest toast shows that no answer has come yet, so
		// the wait below cannot return on a stale one.
		ShadowToast.reset();
		activity.findViewById(button).performClick();
		assertNull(ShadowToast.getTextOfLatestToast()); // the request runs off the main thread
		// Wait.until idles the main looper every 10 ms so the toast posted after the request gets
		// shown, and it fails after 10 seconds.
		Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signInStoresTheUserAndReturnsOne() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		fill(login, R.id.login_field_email, "max@bonjour.test");
		fill(login, R.id.login_field_password, "salut");

		assertEquals(login.getString(R.string.toast_login_success), submitAndWait(login, R.id.login_button_submit));
		assertTrue(login.isFinishing());
		// The expected 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK, which is -1.
		assertEquals(1, shadowOf(login).getResultCode());
		// The user is read back from the "user" preference as the JSON string that User's String
		// constructor parses.
		User user = new User(prefs(login).getString("user", ""));
		assertEquals("max", user.getUserName());
		assertTrue(user.isAdulte());
		// An adult account also sets sitesadultrequired, the flag that PreferencesTest sets to
		// make the adult-sites choice appear.
		assertTrue(prefs(login).getBoolean("sitesadultrequired", false));
	}

	@Test
	public void signInWithAWrongPasswordStoresNothing() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// GalleryTest signs lea in with "bonjour", so "bonsoir" is a wrong password for an
		// existing address.
		fill(login, R.id.login_field_email, "lea@bonjour.test");
		fill(login, R.id.login_field_password, "bonsoir");

		assertEquals(login.getString(R.string.toast_login_error), submitAndWait(login, R.id.login_button_submit));
		assertFalse(login.isFinishing());
		assertFalse(prefs(login).contains("user"));
	}

	@Test
	public void registerCreatesTheUserOnceAndStoresIt() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		// The address holds a plus sign and the username an accent and an ampersand. These
		// characters must come back unchanged, both in the stored user and in a fresh sign-in.
		fill(register, R.id.register_field_email, "zoe+photos@bonjour.test");
		fill(register, R.id.register_field_username, "Zoé & Léo");
		fill(register, R.id.register_field_password, "coucou");
		fill(register, R.id.register_field_password_ckeck, "coucou");

		assertEquals(register.getString(R.string.toast_register_success),
				submitAndWait(register, R.id.register_button_submit));
		assertEquals(1, shadowOf(register).getResultCode());
		assertEquals("Zoé & Léo", new User(prefs(register).getString("user", "")).getUserName());
		// A separate checkUserLogin call shows that the account was created in ApiStub with the
		// given password, not only stored in the preferences.
		assertEquals("Zoé & Léo", new User(Api.getInstance().checkUserLogin("zoe+photos@bonjour.test", "coucou")).getUserName());

		// A second registration with the same address and another username must be refused, and
		// the activity must stay open.
		RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
		fill(again, R.id.register_field_email, "zoe+photos@bonjour.test");
		fill(again, R.id.register_field_username, "zoe2");
		fill(again, R.id.register_field_password, "coucou");
		fill(again, R.id.register_field_password_ckeck, "coucou");
		assertEquals(again.getString(R.string.toast_register_error), submitAndWait(again, R.id.register_button_submit));
		assertFalse(again.isFinishing());
	}

	@Test
	public void anAnswerWithoutFavouritesStillSignsIn() throws JSONException {
		// A "favoris" of null and a missing "favoris" key must both parse. The first goes through
		// the JSONObject constructor and the second through the String one.
		assertEquals(3, new User(new JSONObject("{\"id\":3,\"key\":\"k\",\"username\":\"max\",\"favoris\":null}")).getUserId());
		assertEquals("max", new User("{\"id\":3,\"key\":\"k\",\"username\":\"max\"}").getUserName());
	}

	/**
	 * No wait is done here. The toast checked must be shown before any background request would
	 * answer.
	 */
	private static String submit(Activity activity, int button) {
		activity.findViewById(button).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void fill(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	private static String barTitle(Activity activity) {
		return ((TextView) activity.findViewById(R.id.gd_action_bar_title)).getText().toString();
	}

	@Test
	public void loginRefusesAnEmptyField() {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(login.getString(R.string.login_connection), barTitle(login));

		fill(login, R.id.login_field_email, "lea@bonjour.test");
		// Only the email is filled, so the empty password gives login_empty_field.
		assertEquals(login.getString(R.string.login_empty_field), submit(login, R.id.login_button_submit));
	}

	@Test
	public void registerChecksFieldsEmailAndPasswords() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		assertEquals(register.getString(R.string.register_register), barTitle(register));

		fill(register, R.id.register_field_username, "lea");
		fill(register, R.id.register_field_password, "secret");
		fill(register, R.id.register_field_password_ckeck, "secret");
		// The email is left empty with the other three fields set. Each later step then fixes the
		// previous fault, so that the next check is the one reached.
		assertEquals(register.getString(R.string.login_empty_field), submit(register, R.id.register_button_submit));

		fill(register, R.id.register_field_email, "lea.bonjour.test");
		// An address without "@" is refused as invalid.
		assertEquals(register.getString(R.string.login_invalid_email), submit(register, R.id.register_button_submit));

		fill(register, R.id.register_field_email, "lea@bonjour.test");
		// Passwords that differ only in the case of one letter count as different.
		fill(register, R.id.register_field_password_ckeck, "secreT");
		assertEquals(register.getString(R.string.register_password_not_match),
				submit(register, R.id.register_button_submit));
	}
}
