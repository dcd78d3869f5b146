/*
 * Logs the user in and out of Facebook and reports whether a login is stored. login creates a new
 * FacebookClient, can open the authorization dialog, and returns without waiting for it. When the
 * dialog completes, a worker thread fetches the user's profile and saves the id and name into the
 * stored Facebook account. A Handler then fires the login success event or rethrows the failure.
 * Logged-in state depends only on whether a stored authentication token exists.
 */
package com.fenlatro.mobile.tripjournal.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.Util;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationException;
import com.fenlatro.mobile.tripjournal.exporter.AuthenticationManager;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournallite.R;

import org.json.JSONObject;

/**
 * Handle the complexity of the Facebook authentication step.
 *
 *
 */
public class FacebookAuthenticationManager implements AuthenticationManager<FacebookClient> {

	/** The responsible class tag. */
        private static final String TAG = "FacebookAuthenticator";
        /** The permissions requested at login. */
        private static final String[] PERMISSIONS = 
                        new String[] { "publish_stream", "read_stream", "offline_access", "user_photos", "user_videos" };
        /** The Facebook client. */
        private FacebookClient client;
        /** The Android application context. */
        private Context context;      
        
	/** {@inheritDoc} */
        @Override
	public FacebookClient login(final Context context, final boolean forceLogin) throws AuthenticationException {
            try {
        
                // Kept in a field because the dialog listener reads the context and client fields
                // later, on another thread. A second login call before that thread runs changes
                // which client it uses.
                this.context = context;
                String applicationId = context.getString(R.string.Facebook_application_id);
                				
                client = new FacebookClient(context);
                if (forceLogin) {
                    // Authorization runs asynchronously, so the client returned below may not be
                    // authorized yet; the result arrives through LoginDialogListener.
                    client.getFacebook().authorize(context, applicationId, PERMISSIONS, new LoginDialogListener());
                } 
                return client;
                
            } catch (Exception e) {
                // Any failure, including one from creating the client, is logged and wrapped in
                // AuthenticationException.
                LoggingUtil.e(TAG, "An error occured when authorizing.", e);
                throw new AuthenticationException(e);
            }
	}
	
	/** {@inheritDoc} */
	@Override
	public void logout(final Context context) {
                // The stored account, and so its token, is deleted before the remote logout
                // starts, so isLoggedIn returns false at once.
                new AccountStorage(context).delete(ExportType.FACEBOOK);
		SessionEvents.onLogoutBegin();
		// Uses a fresh client and not the one from login; logout-finish fires only when the
		// request listener completes.
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(new FacebookClient(context).getFacebook());
		asyncRunner.logout(context, new LogoutRequestListener());
	}

	/** {@inheritDoc} */
	@Override
	public boolean isLoggedIn(final Context context) {
                // Only the token is checked; a stored user id or name alone does not count as
                // logged in.
                return new AccountStorage(context).getAccount(ExportType.FACEBOOK).getAuthenticationToken() != null;
	}
        
	/**
	 * Own implementation of the login dialog listener in order to store the user
	 * account after successful login.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
                @Override
                public void onComplete(final Bundle values) throws Exception {
                    // Created on the thread that runs onComplete and bound to that thread's
                    // Looper, so the callbacks below run there and not on the worker thread.
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(final Message msg) {
                            if (msg.obj != null) {
                                // A failure from the worker thread is rethrown on the handler's
                                // thread, so the success event is never fired for it.
                                throw new RuntimeException((Throwable) msg.obj);
                            }
                            SessionEvents.onLoginSuccess();
                        }

                    };

                    new Thread() {
                        @Override
                        public void run() {
                            Message message = new Message();
                            try {
                                // Runs on a separate thread because this blocking network request
                                // cannot be made on the dialog's callback thread.
                                String response = client.getFacebook().request(context, "me");
                                JSONObject json = Util.parseJson(response);
                                LoggingUtil.d(TAG, "USER: " + response);
                                // Reads the stored account and updates only its user id and name
                                // before saving it again.
                                Account account = (new AccountStorage(context)).getAccount(ExportType.FACEBOOK);
                                account.setUserId(json.getString("id"));
                                account.setUserName(json.getString("name"));

                                (new AccountStorage(context)).save(account, ExportType.FACEBOOK);
                            } catch (Throwable e) {
                                // Catches every Throwable, including errors from parsing or from
                                // missing JSON fields, and passes it to the handler.
                                LoggingUtil.e(TAG, "Technical error occurred at authorization.", e);
                                message.obj = e;
                            }
                            // Sent in both cases; an empty obj means the profile was saved.
                            handler.sendMessage(message);
                        }
                    }.start();
                }

                @Override
                public void onFacebookError(final FacebookError error) {
                    // Facebook errors, dialog errors and cancellation all end as a login error
                    // event.
                    SessionEvents.onLoginError(error.getMessage());
                }

                @Override
                public void onError(final DialogError error) {
                    SessionEvents.onLoginError(error.getMessage());
                }

                @Override
                public void onCancel() {
                    // Cancellation has no error object, so a fixed message is reported.
                    SessionEvents.onLoginError("Action Canceled");
                }
	}
	
	/**
	 * Request listener called at logout.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response) {
			// Fires only when the asynchronous logout request completes; other outcomes depend on
			// the base listener.
			SessionEvents.onLogoutFinish();
		}
	}
}
