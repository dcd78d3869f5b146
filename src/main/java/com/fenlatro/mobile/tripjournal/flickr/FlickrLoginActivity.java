/*
 * Signs the user in to Flickr inside an embedded WebView and stores the resulting account. A
 * worker thread fetches a frob, and a main-thread handler turns it into a write-permission login
 * URL, builds the web view and loads that URL. MyWebClient watches every URL the view starts or is
 * redirected to. When the callback host appears, it parses the frob from the URL and exchanges it
 * for a token on a second thread. The account is then saved as a FLICKR export account and the
 * screen closes. authInterface, progressDialog and loginSucceded are shared between the UI thread
 * and these workers.
 */
package com.fenlatro.mobile.tripjournal.flickr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.aetrion.flickr.Flickr;
import com.aetrion.flickr.REST;
import com.aetrion.flickr.auth.Auth;
import com.aetrion.flickr.auth.AuthInterface;
import com.aetrion.flickr.auth.Permission;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.exporter.Account;
import com.fenlatro.mobile.tripjournal.exporter.AccountStorage;
import com.fenlatro.mobile.tripjournal.exporter.ExportType;
import com.fenlatro.mobile.tripjournallite.R;

import java.net.URL;
import java.text.MessageFormat;

import javax.xml.parsers.ParserConfigurationException;

public class FlickrLoginActivity extends Activity {

    /**
     * Name of the current class used in logging information.
     */
    private static final String TAG = "FlickrLoginActivity";

    /**
     * The page the web view opens: the mobile site unless the frob fetch succeeds and the handler
     * replaces it with the login URL.
     */
    private String urlString;

    /**
     * Set by the token-exchange thread after the account is saved; once true, checkLogin starts no
     * further exchanges for callback URLs.
     */
    private boolean loginSucceded=false;

    private WebView webView;

    /**
     * Every Flickr call on this screen goes through it: the frob fetch, the URL build and the
     * token exchange.
     */
    private AuthInterface authInterface;

    /**
     * Shown while the frob fetch runs and again during the token exchange; each step's handler
     * dismisses it when that step ends.
     */
    private ProgressDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must run before any content view is set, which holds here because
        // setContentView is only called later, in the handler.
        boolean visible = requestWindowFeature(Window.FEATURE_PROGRESS);
        LoggingUtil.d(TAG, "Progress visibile:"+visible);
        getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
        setProgressBarVisibility(true);
        
        // Fallback target kept when the frob cannot be fetched, because message.obj then stays
        // null.
        this.urlString = "http://m.flickr.com";
        try {
            Flickr flickr = new Flickr(getString(R.string.Flickr_export_api_key), getString(R.string.Flickr_export_secret_key), new REST());
            authInterface = flickr.getAuthInterface();
            
            // Created on the main thread in onCreate, so handleMessage runs on the UI thread and
            // may build views; it receives either the frob or a null obj.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    try { 
                        if ( message.obj != null ) {
                            // Requests write access for the user; the frob in this URL ties the
                            // browser login to the later getToken call.
                            URL url = authInterface.buildAuthenticationUrl( Permission.WRITE, (String) message.obj);
                            urlString = url.toExternalForm();
                        }
                    } catch (Exception e) {
                        LoggingUtil.e( TAG, "Could not get the connection URL.", e);
                    }
                    
                    LoggingUtil.d(TAG, "target url: "+ urlString);
                    
                    webView = new WebView( FlickrLoginActivity.this);
                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                    webView.getSettings().setJavaScriptEnabled(true);

                    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                    webView.setLayoutParams(params);
                    
                    final MyWebClient myWebClient = new MyWebClient();
                    webView.setWebViewClient(myWebClient);

                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int progress) {
                            LoggingUtil.d(TAG,"Loading progress has been received: "+progress);
                            // WebView reports 0 to 100 while the window progress bar spans 0 to
                            // 10000, so 45 percent becomes 4500.
                            FlickrLoginActivity.this.setProgress(progress * 100);
                        }
                     });

                    FlickrLoginActivity.this.setContentView(webView);

                    // Wiped before loading so that a session left from an earlier login is not
                    // reused to sign in automatically.
                    clearLoginData( webView);
                    
                    webView.loadUrl( urlString);
                    
                    // progressDialog is assigned at the end of onCreate; this message is handled
                    // only after onCreate returns, but onDestroy clears the field again.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            };
        
            // getFrob is a network call, so it runs off the main thread; the message is sent even
            // on failure so the web view is still built.
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    
                    String frob;
                    try {
                        frob = authInterface.getFrob();
                        LoggingUtil.d(TAG, "frob: "+frob);
                        msg.obj = frob;
                    } catch (Exception e) {
                        LoggingUtil.e( TAG, "Could not get the frob.", e);
                    }
                    handler.sendMessage(msg);
                }
            }.start();

            progressDialog = ProgressDialog.show( this, getResources().getString(R.string.progress_dialog_title),
                    getResources().getString(R.string.progress_dialog_message));
            
        } catch (ParserConfigurationException e) {
            LoggingUtil.e(TAG, "Could not get the connection URL.", e);
        }
    }

    /**
     * Removes every cookie held by the app's CookieManager, not only Flickr's, and disables
     * caching for this view; clearCache(false) empties the in-memory cache but leaves disk files.
     */
    private void clearLoginData(WebView webView) {
        // clear cookies
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();      
        cookieManager.removeAllCookie();
        
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // clear form autofill data
        webView.clearFormData();
        // clear history
        webView.clearHistory();
        // clear cache so old content wouldn't be loaded
        webView.clearCache(false);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // webView stays null until the frob handler runs, so the activity can stop before it
        // exists.
        if ( webView != null ) {
            webView.stopLoading();
        }
    }
    
    @Override
    protected void onDestroy() {
        // Clearing the field lets the pending onCreate handler skip dismissing a dialog of a
        // destroyed activity.
        progressDialog  = null;
        super.onDestroy();
    }

    
    /**
     * Web client to handle request to the original target url.
     */
    private class MyWebClient extends WebViewClient {
        
        /**
         * Mutable flag passed into checkLogin so that it and the exchange handler can write a
         * result through a final reference.
         */
        private class BooleanHolder {
           private boolean result; 
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            LoggingUtil.d(TAG, "Page finished: "+ url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(view.getContext(), "The target page can not be loaded! "+description, Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LoggingUtil.d(TAG, "Page started: "+ url);
            
            // Page starts and link overrides both go through checkLogin, so the callback is caught
            // however the redirect arrives.
            final BooleanHolder holder = new BooleanHolder();
            holder.result = false;
            checkLogin(url, holder);
            if (! holder.result ) {
                super.onPageStarted(view, url, favicon);
            }
        }
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final BooleanHolder holder = new BooleanHolder();
            holder.result = false;
            checkLogin(url, holder);
            if (! holder.result ) {
                LoggingUtil.d(TAG, "Should  override: "+ url);
                return super.shouldOverrideUrlLoading(view, url);
            }
            // Returning false lets the WebView load the callback URL itself rather than handing it
            // to another app.
            return false;
        }
        

        /**
         * Starts the token exchange when a URL contains the callback host and loginSucceded is
         * still false; other URLs only reset the holder.
         */
        private void checkLogin(final String url, final BooleanHolder holder) {
            if ( url.contains("www.callback-host.example") ) {
                if ( !loginSucceded) {
                    LoggingUtil.d(TAG,"LOGIN SUCCEDED");
                    String frobPattern = "{0}/www.callback-host.example?frob={1}";
                    if (!url.contains("frob")) {
                        frobPattern = "{0}/www.callback-host.example/_QM_frob_IS_{1}";
                    }
                    
                    // Created on the UI thread inside a WebViewClient callback, so finish() runs
                    // there; message 0 means the account was saved.
                    final Handler handler = new Handler() {
                        
                        @Override
                        public void handleMessage(Message message) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            // 1 is a failed exchange: the screen stays open for another try.
                            if (message.what == 0) {
                                finish();
                                holder.result = true;
                            }
                        }
                    };
                    // parse the frob out of the callback url and exchange it for a token
                    final String frobPattern2 = frobPattern;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                MessageFormat messageFormat = new MessageFormat(frobPattern2);
                                // parse throws when the URL does not fit the pattern, and the
                                // catch below then reports failure with message 1.
                                Object[] data = messageFormat.parse(url);
                                
                                // Network call that trades the one-time frob for a token plus the
                                // user's name and id.
                                Auth auth = authInterface.getToken((String)data[1]);

                                // Only username, id and token are filled; the remaining account
                                // fields are null for Flickr.
                                Account account = new Account(auth.getUser().getUsername(), auth.getUser().getId(), null, auth.getToken(), null, null, null);
                                AccountStorage storage = new AccountStorage(getApplicationContext());
                                // Saved before loginSucceded is set, so a failed save leaves the
                                // flag false and the screen open.
                                storage.save( account, ExportType.FLICKR);
                                
                                LoggingUtil.d(TAG, "Token: "+auth.getToken());
                                loginSucceded = true;

                                handler.sendEmptyMessage(0);
                            } catch (Exception e) {
                                LoggingUtil.e(TAG, "COULD not take the auth token", e);
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }.start();

                    // Shows a dialog for the exchange unless one is already visible, so repeated
                    // callback URLs do not stack dialogs.
                    if ( !progressDialog.isShowing() ) {
                        progressDialog = ProgressDialog.show( FlickrLoginActivity.this, getResources().getString(R.string.progress_dialog_title),
                                getResources().getString(R.string.progress_dialog_message));
                    }
                }
            }
            
            holder.result = false;
        }
    }
}
