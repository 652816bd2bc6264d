/*
 * A login form that checks the entered credentials through Api on a worker thread and shows the
 * outcome on the UI thread. On success, the returned user string is stored under "user", which
 * HomeActivity reads to build a User. The activity then returns result 1 and finishes. The
 * register button opens RegisterActivity and closes this screen.
 */
package fr.talmelix.bonjour.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.models.User;
import fr.talmelix.bonjour.utils.Api;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

public class LoginActivity extends GDActivity {

    /**
     * Written by the worker thread and read by the runnable it posts, after the check has
     * returned.
     */
    private String apiCheck = null;
    private EditText fieldPassword;
    private EditText fieldUsername;

    private Button boutonLogin;
    private Button boutonRegister;
    private SharedPreferences prefs;
    /**
     * Created when the activity is built on the UI thread, so posted runnables run there and can
     * touch views and toasts.
     */
    private Handler handler = new Handler();
    private Api api;

    private final static int ITEM_BACK = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.view_login);

        // prepare runs before getInstance so an instance exists to be returned.
        Api.prepare();
        api = Api.getInstance();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        fieldUsername = (EditText) findViewById(R.id.login_field_email);
        fieldPassword = (EditText) findViewById(R.id.login_field_password);
        boutonLogin = (Button) findViewById(R.id.login_button_submit);
        boutonRegister = (Button) findViewById(R.id.login_button_register);

        fieldUsername.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        boutonLogin.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                final String username = fieldUsername.getText().toString();
                final String password = fieldPassword.getText().toString();

                // Check if we have right informations
                if (username.equals("") || password.equals("")) {
                    Toast.makeText(getBaseContext(), R.string.login_empty_field, Toast.LENGTH_SHORT).show();
                } else {
                    // The indeterminate dialog stays up while the check runs and is dismissed by
                    // the worker thread.
                    final ProgressDialog loadingLogin = ProgressDialog.show(LoginActivity.this, getString(R.string.please_wait), getString(R.string.login_loading), true);

                    Thread checkUserThread = new Thread() {

                        public void run() {

                            // The credential check runs off the UI thread.
                            apiCheck = api.checkUserLogin(username, password);

                            handler.post(new Runnable() {

                                public void run() {

                                    // An empty result is treated as a failed login; any other
                                    // string is treated as the user record and saved.
                                    if (apiCheck.equals("")) {
                                        Toast.makeText(getBaseContext(), R.string.toast_login_error, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getBaseContext(), R.string.toast_login_success, Toast.LENGTH_SHORT).show();
                                        saveUserPrefs(apiCheck);

                                        // Result 1 tells the caller that a user is now stored.
                                        setResult(1);
                                        finish();
                                    }
                                }
                            });
                            loadingLogin.dismiss();
                        }
                    };
                    checkUserThread.start();
                }
            }
        });

        boutonRegister.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                finish();
            }
        });

        initActionBar();
    }

    /**
     * Stores the raw user string. If the User reports an adult account, it also sets
     * "sitesadultrequired" to true, which Preferences checks before showing the adult sites
     * checkbox. This method never clears that flag.
     */
    private void saveUserPrefs(String user) {
        User usr = new User(user);
        SharedPreferences.Editor prefeditor = prefs.edit();
        prefeditor.putString("user", user);
        if (usr.isAdulte() && !prefs.getBoolean("sitesadultrequired", false)) {
            prefeditor.putBoolean("sitesadultrequired", true);
        }
        // commit writes synchronously, so the values are stored before finish runs.
        prefeditor.commit();
    }

    private void initActionBar() {
        setTitle(R.string.login_connection);

        addActionBarItem(ActionBarItem.Type.GoHome, ITEM_BACK).setDrawable(R.drawable.ic_ab_back);

    }

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        switch (item.getItemId()) {

            case ITEM_BACK:
                // The back item only closes this screen, with no result set.
                finish();
                break;
            default:
                return super.onHandleActionBarItemClick(item, position);
        }
        return true;
    }
}
