/*
 * Shows a user name and password form, keeps the login button enabled only while both fields hold
 * text, and on click exchanges the credentials for a token on a background thread. The login type
 * comes from the intent extra LOGIN_TYPE and picks which client fetches the token, after which the
 * account is saved with AccountStorage under that type and the activity finishes. Each view change
 * after the network call goes through mHandler, created on the main thread in onCreate, so failure
 * messages and the final finish run on that thread. While a login runs, the inputs are locked and
 * they are unlocked again on either outcome.
 */
package com.fenlatro.mobile.tripjournal.exporter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.picasa.client.GoogleClientLogin;
import com.fenlatro.mobile.tripjournal.videoexporter.youtube.YoutubeClient;
import com.fenlatro.mobile.tripjournallite.R;

import java.io.IOException;

/**
 * Login form used by all plugins.
 *
 */
public class LoginActivity extends Activity {

    /**
     * Intent extra key whose string value must be the name of an ExportType constant.
     */
    public static final String LOGIN_TYPE = "login_type";
    private static final String TAG = "LoginActivity";
    private EditText userName;
    private EditText password;
    private Button loginButton;
    private Button cancelButton;
    private EditText invalidLogin;
    //used for performing updates pretaining to the main thread from another thread
    private Handler mHandler;
    private ProgressBar loginProgressBar;

    private ExportType loginType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        setContentView(R.layout.login);
        // ExportType.valueOf throws NullPointerException if the extra is missing and
        // IllegalArgumentException if it is not a constant name, so the caller must put a valid
        // name under LOGIN_TYPE.
        loginType = ExportType.valueOf(getIntent().getStringExtra(LOGIN_TYPE));
        
        //initialize UI controls, modify them if needed
        userName = (EditText) findViewById(R.id.userName_editText);
        password =(EditText) findViewById(R.id.password_editText);
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        invalidLogin = (EditText) findViewById(R.id.invalidLogin_text);
        loginButton = (Button) findViewById(R.id.login_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        loginProgressBar = (ProgressBar) findViewById(R.id.login_progress);
        // Sets the initial button state with the same rule the two text watchers apply on every
        // edit.
        if (("").equals(userName.getText().toString()) || ("").equals(password.getText().toString())) {
        	loginButton.setEnabled(false);
        }
        
        userName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit hides a previous failure message.
				invalidLogin.setVisibility(View.INVISIBLE);
				
				if(!password.getText().toString().equals("") && !userName.getText().toString().equals("")) {
		        	loginButton.setEnabled(true);
		        }
		        else {
		        	loginButton.setEnabled(false);
		        }
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        password.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				invalidLogin.setVisibility(View.INVISIBLE);
				
				if(!userName.getText().toString().equals("") && !password.getText().toString().equals("")) {
		        	loginButton.setEnabled(true);
		        }
		        else {
		        	loginButton.setEnabled(false);
		        }
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
        
        
        
		// The form is locked and the button disabled before the thread starts, so a second tap
		// cannot start a parallel login.
		loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	loginProgressBar.setVisibility(View.VISIBLE);
            	invalidLogin.setVisibility(View.INVISIBLE);
            	setCredentialEditAccess(false);
             	loginButton.setEnabled(false);
            	// Runs login off the main thread because the token requests do network I/O.
            	Thread thread = new Thread(new Runnable() {
    				public void run() {
    					login();	
    				}
    			});
    			thread.start();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    /**
     * Called from the login thread, so all view work is posted to mHandler; it unlocks the inputs
     * but leaves the login button disabled, so the user must edit a field to re-enable it through
     * the text watchers.
     */
    private void handleException(final Exception e, final String loggerMessage, final String uiMessage) {
  	
		mHandler.post(new Runnable() { public void run() { 
    		setCredentialEditAccess(true);
    		//reconfigure the text view for password/username
    		invalidLogin.setBackgroundColor(Color.TRANSPARENT);
    		invalidLogin.setVisibility(View.VISIBLE);
    		invalidLogin.setText(uiMessage);
    		invalidLogin.bringToFront();
    		loginProgressBar.setVisibility(View.INVISIBLE);
    		LoggingUtil.e(TAG, loggerMessage, e);
        } 
    });
	}
    
    /**
     * Runs on the background thread; each failure calls handleException and returns early, so only
     * a successful save reaches the final post that closes the activity. A login type with no case
     * here goes straight to that post and finishes without saving anything.
     */
    private void login() {
        switch (loginType) {
            case PICASA: {
                try {
                    GoogleClientLogin gClientLogin = new GoogleClientLogin();

                    String newUserName = userName.getText().toString();
                    // The token is requested with the name as typed, while the saved account uses
                    // the trimmed name.
                    String token = gClientLogin.getAuthenticationTokenPicasa(newUserName, password.getText().toString());
                    // Remove any leading or trailing periods and whitespace.
                    newUserName = newUserName.replaceAll("^[\\.\\s]*", "").replaceAll("[\\.\\s]*$", "");
                    // By now newUserName has leading and trailing periods and whitespace stripped,
                    // e.g. " .jo.ann. " becomes "jo.ann"; for this type the name fills the first
                    // two constructor arguments.
                    Account newAccount = new Account(newUserName, newUserName, null, token, null, null, null);
                    AccountStorage accountStorage = new AccountStorage(getApplicationContext());
                    accountStorage.save(newAccount, ExportType.PICASA);
                } catch (IOException e) {
                    // IOException is caught first and mapped to the connection message; any other
                    // failure, including a rejected login, maps to the invalid-login message.
                    handleException(e, "Unknown host.", getString(R.string.Internet_connection_problem));
                    return;
                } catch (Exception e) {
                    handleException(e, "Could not get the authentication token.", getString(R.string.Invalid_login_message));
                    return;
                }
                break;
            }

            case YOUTUBE: {
                try {
                    String newUserName = userName.getText().toString();
                    // Unlike the first branch, the name is trimmed before the token request, so
                    // the same trimmed name is both sent and saved.
                    newUserName = newUserName.replaceAll("^[\\.\\s]*", "").replaceAll("[\\.\\s]*$", "");
                    YoutubeClient youtubeUploadClient = new YoutubeClient();
                    String token = youtubeUploadClient.getAuthenticationToken(newUserName, password.getText().toString());
                    // Only the first argument carries the user name here; the second stays null.
                    Account newAccount = new Account(newUserName, null, null, token, null, null, null);
                    AccountStorage accountStorage = new AccountStorage(getApplicationContext());
                    accountStorage.save(newAccount, ExportType.YOUTUBE);
                } catch (IOException e) {
                    // IOException and AuthenticationException each get their own message, and any
                    // other exception falls back to the connection message.
                    handleException(e, "Internet connection problem.", getString(R.string.Internet_connection_problem));
                    return;
                } catch (AuthenticationException e) {
                    handleException(e, "Invalid credentials.", getString(R.string.Invalid_login_message));
                    return;
                } catch (Exception e) {
                    handleException(e, "Internet connection problem.", getString(R.string.Internet_connection_problem));
                    return;
                }
                break;
            }
        }
    	 
         // Reached only on success: clears the progress state and finishes on the main thread.
         mHandler.post(new Runnable() { public void run() { 
        	 	invalidLogin.setVisibility(View.INVISIBLE);
    			loginProgressBar.setVisibility(View.INVISIBLE);
    			setCredentialEditAccess(true);
    		    finish();
           } 
        });
	}
	
	/**
     * Lock/unlock the inputs for editing depending on whether the login process is running or not 
     * @param enable
     * 			- true if the inputs must be enabled, otherwise - false
     */
    private void setCredentialEditAccess(boolean enable){
    	password.setEnabled(enable);
        userName.setEnabled(enable);
        if(!enable){
        	password.setTransformationMethod(new PasswordTransformationMethod());
            // TYPE_NULL makes both fields non-editable by the keyboard while a login runs.
            password.setInputType(InputType.TYPE_NULL);
            userName.setInputType(InputType.TYPE_NULL);
        }else{
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            userName.setInputType(InputType.TYPE_CLASS_TEXT);
            // Changing the input type can replace the transformation method, so the password mask
            // is set again after setInputType to keep the text hidden.
            password.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
    
}
