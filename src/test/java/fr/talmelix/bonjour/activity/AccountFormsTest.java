package fr.talmelix.bonjour.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import fr.talmelix.bonjour.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The sign-in and registration forms refuse bad input before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFormsTest {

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
		assertEquals(login.getString(R.string.login_empty_field), submit(login, R.id.login_button_submit));
	}

	@Test
	public void registerChecksFieldsEmailAndPasswords() {
		RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
		assertEquals(register.getString(R.string.register_register), barTitle(register));

		fill(register, R.id.register_field_username, "lea");
		fill(register, R.id.register_field_password, "secret");
		fill(register, R.id.register_field_password_ckeck, "secret");
		assertEquals(register.getString(R.string.login_empty_field), submit(register, R.id.register_button_submit));

		fill(register, R.id.register_field_email, "lea.bonjour.test");
		assertEquals(register.getString(R.string.login_invalid_email), submit(register, R.id.register_button_submit));

		fill(register, R.id.register_field_email, "lea@bonjour.test");
		fill(register, R.id.register_field_password_ckeck, "secreT");
		assertEquals(register.getString(R.string.register_password_not_match),
				submit(register, R.id.register_button_submit));
	}
}
