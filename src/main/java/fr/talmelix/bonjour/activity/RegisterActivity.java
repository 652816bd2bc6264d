/*
 * Lets a new user sign up: the four form fields are checked on the device, then the registration
 * request runs on a background thread and its answer is handled back on the UI thread. On success
 * the returned string is stored under the "user" preference, the activity result is set to 1 and
 * the screen closes. The action bar's back item closes the screen without registering.
 */
package fr.talmelix.bonjour.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.talmelix.bonjour.R;
import fr.talmelix.bonjour.utils.Api;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBarItem;

import java.util.regex.Pattern;

public class RegisterActivity extends GDActivity {
	
	/**
	 * Item id given to the back action bar item and matched again in onHandleActionBarItemClick.
	 */
	private static final int ITEM_BACK = 1;
	private Api api;
    private SharedPreferences prefs;
	private Button boutonRegister;
	private EditText fieldEmail, fieldUsername, fieldPassword, fieldPasswordVerif;	

	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        setActionBarContentView(R.layout.view_register);
	        
	        // Api.prepare() is called before Api.getInstance(), the same order
	        // SplashScreenActivity uses.
	        Api.prepare();
			this.api = Api.getInstance();
			
			this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
	        
			this.fieldEmail = (EditText) findViewById(R.id.register_field_email);
			this.fieldUsername = (EditText) findViewById(R.id.register_field_username);
			this.fieldPassword = (EditText) findViewById(R.id.register_field_password);
			this.fieldPasswordVerif = (EditText) findViewById(R.id.register_field_password_ckeck);
			this.boutonRegister = (Button) findViewById(R.id.register_button_submit);
			
			// Selects the email-address keyboard variant; it does not validate the text.
			this.fieldEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			
			this.boutonRegister.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String username = fieldUsername.getText().toString();
					String password = fieldPassword.getText().toString();
					String passwordCheck = fieldPasswordVerif.getText().toString();
					String email = fieldEmail.getText().toString();
					// All four fields must be non-empty before any other check; a blank field
					// shows login_empty_field and nothing else runs.
					if(!email.equals("") && !username.equals("") && !password.equals("") && !passwordCheck.equals("")){
						final Pattern EMAIL_PATTERN = Pattern.compile(".+@.+\\.[a-z]+");
						if(!EMAIL_PATTERN.matcher(email).matches()){
							Toast.makeText(getBaseContext(), R.string.login_invalid_email, Toast.LENGTH_SHORT).show();
						}else{
							// Exact, case-sensitive comparison; "Secret" and "secret" count as
							// different and show register_password_not_match.
							if(password.equals(passwordCheck)){
								// Runs off the UI thread, which gets the answer back; an empty
								// string means failure, anything else is stored as the user.
								new Thread() {
									public void run() {
										final String apiCheck = api.userRegister(username, email, password);
										runOnUiThread(new Runnable() {
											public void run() {
												if(apiCheck.equals("")){
													Toast.makeText(getBaseContext(), R.string.toast_register_error, Toast.LENGTH_SHORT).show();
												}else{
													Toast.makeText(getBaseContext(), R.string.toast_register_success, Toast.LENGTH_SHORT).show();
													// The user is saved before setResult(1) and
													// finish(), so the calling screen can read the
													// "user" preference as soon as it gets the result.
													saveUserPrefs(apiCheck);
													setResult(1);
													finish();
												}
											}
										});
									}
								}.start();
							}else{
								Toast.makeText(getBaseContext(), R.string.register_password_not_match, Toast.LENGTH_SHORT).show();
							}
						}
					}else{
						Toast.makeText(getBaseContext(), R.string.login_empty_field, Toast.LENGTH_SHORT).show();
					}
				}
			});
			
	        initActionBar();
	    }
	 
	 /**
	  * commit() writes synchronously, so the stored user is already on disk when the activity
	  * finishes.
	  */
	 private void saveUserPrefs(String user){
		 SharedPreferences.Editor prefeditor = prefs.edit();
		 prefeditor.putString("user", user);
		 prefeditor.commit();
	 }
	 
	 private void initActionBar() {
		 setTitle(R.string.register_register);

	        
	        // Uses the GoHome item type but gives it the back-arrow drawable; its click only calls
	        // finish().
	        addActionBarItem(ActionBarItem.Type.GoHome, ITEM_BACK).setDrawable(R.drawable.ic_ab_back);
	    }
	 
	 /**
	  * Returns true when the back item was handled; any other item id goes to GDActivity's own
	  * handling.
	  */
	 @Override
	    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
	        
	        switch (item.getItemId()) {
	        case ITEM_BACK:
	        	finish();
	        	return true;
	        	
	        default:
	            return super.onHandleActionBarItemClick(item, position);
	        }

	    }
}
