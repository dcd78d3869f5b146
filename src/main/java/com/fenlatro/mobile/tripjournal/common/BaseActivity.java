package com.fenlatro.mobile.tripjournal.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the application's screens: sets the content view, the background, the title and the
 * navigation, then lets the subclass finish its view.
 */
public abstract class BaseActivity extends Activity {

	private static final String TAG = "BaseActivity";

	/**
	 * The extra holding the index of the screen in the navigation.
	 */
	public static final String CURRENT_ACTIVITY_INDEX = "CURRENT_ACTVITY_INDEX";

	/**
	 * The index of this screen in the navigation, from the extra CURRENT_ACTVITY_INDEX (0 when
	 * absent).
	 */
	protected int activityIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityIndex = getIntent().getIntExtra(CURRENT_ACTIVITY_INDEX, 0);

		if (displayFullScreen()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(getContentViewId());

		OrientationDecorator orientationDecorator = getOrientationDecorator();
		if (orientationDecorator != null) {
			orientationDecorator.decorate(this);
		}

		// the screen's fields are set here; the navigation decorator may need them
		finishViewUpdate(savedInstanceState);

		NavigationDecorator navigationDecorator = getNavigationDecorator();
		if (navigationDecorator != null) {
			navigationDecorator.decorate(this, getLayoutId());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		StatisticsLog.logStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		StatisticsLog.logEndSession(this);
	}

	/**
	 * Finishes the view once the content is set.
	 */
	protected abstract void finishViewUpdate(Bundle savedInstanceState);

	/**
	 * The backgrounds of the root layout, portrait first.
	 */
	protected abstract int[] getBackgrounds();

	/**
	 * The layout resource of the screen.
	 */
	protected abstract int getContentViewId();

	/**
	 * The id of the root layout.
	 */
	protected abstract int getLayoutId();

	/**
	 * The title and navigation of the screen, or null for none.
	 */
	protected abstract NavigationDecorator getNavigationDecorator();

	/**
	 * Sets the background for the orientation; null for none.
	 */
	protected OrientationDecorator getOrientationDecorator() {
		return new OrientationDecorator(getBackgrounds(), getLayoutId());
	}

	/**
	 * True for a screen without title and status bar.
	 */
	protected boolean displayFullScreen() {
		return false;
	}

	/**
	 * True when the screen shows its options menu.
	 */
	protected boolean showMenu() {
		return true;
	}

	/**
	 * Finds a view of the screen.
	 */
	protected View findView(int id) {
		return findViewById(id);
	}

	/**
	 * Logs the memory in use, so profiling before and after a cleanup shows what it freed.
	 */
	protected void profileMemory() {
		Runtime runtime = Runtime.getRuntime();
		LoggingUtil.i(TAG, "Heap used: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KB, native heap: "
				+ Debug.getNativeHeapAllocatedSize() / 1024 + " KB");
	}
}
