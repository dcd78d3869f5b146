/*
 * Shows the HTML user guide bundled in the app's assets in a WebView, with JavaScript and built-in
 * zoom turned on. It also logs a screen view through StatisticsLog. The overrides supply
 * BaseActivity with the layout, the book backgrounds and the title.
 */
package com.fenlatro.mobile.tripjournal.menu;

import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournallite.R;

/**
 * User guide view based on the user guide html contained
 * in assets.
 */
public class UserGuideActivity extends BaseActivity {

    /**
     * Logcat tag.
     */
    private static final String TAG = "UserGuideActivity";

    /**
     * Path to the local HTML file in the asset subfolder.
     */
    private static final String USERGUIDE_URL = "file:///android_asset/userguide/index.html";

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {

	    WebView userGuideWebView;	    
	    userGuideWebView = (WebView) findViewById(R.id.user_guide_webview);
        // JavaScript is enabled before loadUrl so the guide's scripts can run on the first load.
        userGuideWebView.getSettings().setJavaScriptEnabled(true);
        userGuideWebView.loadUrl(USERGUIDE_URL);
        // A transparent background keeps the WebView from painting over what lies behind it.
        userGuideWebView.setBackgroundColor(Color.TRANSPARENT);
        userGuideWebView.getSettings().setBuiltInZoomControls(true);
        
        // Screen name is the tag without the "Activity" suffix.
        String screenViewSimpleName = TAG.substring(0, TAG.indexOf("Activity"));
        // With TAG "UserGuideActivity", indexOf("Activity") returns 9, so the logged name is
        // "UserGuide". A TAG without "Activity" would give -1 and make substring throw.
        StatisticsLog.logScreenView(screenViewSimpleName);
	}

	@Override
	protected int[] getBackgrounds() {
	    return new int [] { R.drawable.book_background_left, R.drawable.book_background_right };
	}

	@Override
	protected int getContentViewId() {
		return R.layout.user_guide_webview;
	}

	@Override
	protected int getLayoutId() {
		return R.id.user_guide_layout;
	}

	@Override
	protected NavigationDecorator getNavigationDecorator() {
	    NavigationDecorator.NavigationItem previousItem = new NavigationDecorator.NavigationItem();
	    previousItem.targetIntent = IntentFactory.PREVIOUS_SCREEN_INTENT;
		// The title comes from the User_Guide_title string, and null is passed as the second
		// argument.
		return new NavigationDecorator(getText(R.string.User_Guide_title).toString(), null);
	}
}
